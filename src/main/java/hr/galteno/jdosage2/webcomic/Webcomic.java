package hr.galteno.jdosage2.webcomic;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import hr.galteno.jdosage2.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A webcomic: its settings, loaded from its definition file, and its progress data.
 * </p>
 * <p>
 * <b>Optional</b> settings:
 * </p>
 * <ul>
 * <li><code>fileName</code>: (FreeMarker template) Name of a saved comic file, made from the
 * subclass's metadata and <code>imageName</code>, the last segment of the comic URL's path.
 * Without it, <code>imageName</code>.</li>
 * </ul>
 */
public abstract class Webcomic extends Properties {
    private static final long serialVersionUID = 1868519421520376150L;
    private static final String FILE_NAME = "fileName";
    private static final String METADATA_IMAGE_NAME = "imageName";
    /**
     * One FreeMarker configuration is shared by all webcomics; the version fixes how templates
     * behave.
     */
    private static final freemarker.template.Configuration FREEMARKER = new freemarker.template.Configuration(
            freemarker.template.Configuration.VERSION_2_3_22);

    /**
     * transient because Properties is Serializable. Logs under the subclass's name.
     */
    protected final transient Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Kept apart from the settings, in a file of its own.
     */
    private final Properties progress = new Properties();
    private String name;

    /**
     * Name of the webcomic, its definition file's path without the extension.
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            name of the webcomic
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Progress data, stored between downloads.
     *
     * @return progress
     */
    public Properties getProgress() {
        return progress;
    }

    /**
     * Checks the settings.
     *
     * @throws ValidationException
     *             if a setting is invalid
     */
    public void validate() throws ValidationException {
        // A blank fileName counts as absent. Parsing the template here makes a syntax error show
        // up before any page is downloaded.
        if (getFileName() != null) {
            try {
                getFileNameTemplate();
            } catch (IOException e) {
                throw new ValidationException(FILE_NAME, e);
            }
        }
    }

    /**
     * Downloads the comics of the next page and moves the progress on.
     *
     * @param config
     *            configuration
     * @return true if there's more to download
     * @throws IOException
     *             on network or file errors
     * @throws WebcomicException
     *             on invalid settings or pages
     */
    public abstract boolean downloadNext(Configuration config) throws IOException, WebcomicException;

    /**
     * Whether the progress is cleared when the download finishes.
     *
     * @return true to reset the progress
     */
    protected abstract boolean isResetWhenFinished();

    protected String decodeUrl(String url) throws UnsupportedEncodingException {
        return URLDecoder.decode(url, "UTF-8");
    }

    protected String decodeHtml(String html) {
        return StringEscapeUtils.unescapeHtml4(html);
    }

    /**
     * Downloads and parses a page; its base URI is the page's URL.
     */
    protected Document downloadWebpage(String url, Configuration config) throws IOException {
        return Jsoup.connect(url).get();
    }

    /**
     * Saves a comic to the webcomic's folder in the comic folder, unless its file exists.
     *
     * @return true if saved, false if the file exists
     */
    protected boolean downloadComic(Map<String, String> metadata, String url, String pageUrl, Configuration config)
            throws IOException, TemplateException {
        // A copy, so adding imageName leaves the caller's map unchanged.
        Map<String, String> model = new HashMap<String, String>(metadata);
        // Last path segment, URL-decoded; the query is not part of it. "/img/a%20b.gif" gives "a
        // b.gif". A path ending in "/" gives an empty name.
        String fileName = decodeUrl(StringUtils.substringAfterLast(new URL(url).getPath(), "/"));
        // Put after the metadata, so it replaces a metadata entry of the same name.
        model.put(METADATA_IMAGE_NAME, fileName);
        if (getFileName() != null) {
            StringWriter writer = new StringWriter();
            // "${pageTitle} - ${imageText}.gif" gives, for example, "Comic one - The start &
            // all.gif".
            getFileNameTemplate().process(model, writer);
            fileName = writer.toString();
        }

        File file = new File(new File(config.getComicDir(), getName()), fileName);
        // Checked before the request, so an existing comic costs no download; false lets the
        // caller decide whether to stop.
        if (file.exists()) {
            logger.debug("Comic file {} exists", file);
            return false;
        }
        // Sends the page as referrer and accepts any content type; maxBodySize(0) removes Jsoup's
        // body size limit.
        byte[] comic = Jsoup.connect(url).referrer(pageUrl).ignoreContentType(true).maxBodySize(0).execute()
                .bodyAsBytes();
        // The file name may contain "/", so its parent can be a nested folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), comic);
        logger.info("Saved {}", file);
        return true;
    }

    private String getFileName() {
        return StringUtils.trimToNull(getProperty(FILE_NAME));
    }

    private Template getFileNameTemplate() throws IOException {
        // The template is parsed again on every call.
        return new Template(FILE_NAME, getFileName(), FREEMARKER);
    }
}
