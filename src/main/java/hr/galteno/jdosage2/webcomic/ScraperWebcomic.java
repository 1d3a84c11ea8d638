package hr.galteno.jdosage2.webcomic;

import hr.galteno.jdosage2.Configuration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * <p>
 * A webcomic that's scraped from HTML pages.
 * </p>
 * <p>
 * <b>Required</b> settings:
 * </p>
 * <ul>
 * <li><code>firstPage</code> or <code>lastPage</code>: (URL) Page to start
 * from when there's no progress data. If <code>lastPage</code> is set, the
 * progress is reset when the download finishes.</li>
 * <li><code>comic</code>: (Jsoup <code>select()</code> string) Comic image or
 * link element</li>
 * <li><code>nextPage</code>: (Jsoup <code>select()</code> string) If this
 * element is not found then the last page has been reached. If it is found, it
 * should be a link.</li>
 * </ul>
 * <p>
 * <b>Metadata</b>:
 * </p>
 * <ul>
 * <li><code>pageUrl</code>: (String) URL of the currently loaded page</li>
 * <li><code>pageTitle</code>: (String) Webpage title, pulled from the HTML</li>
 * <li><code>imageText</code>: (String) Comic text, pulled from the image
 * element's <code>alt</code> attribute or the link text</li>
 * </ul>
 * <p>
 * <b>Progress</b> keys:
 * </p>
 * <ul>
 * <li><code>page</code>: URL of the next page to download from</li>
 * </ul>
 */
public class ScraperWebcomic extends Webcomic {
    private static final long serialVersionUID = -4488900918904518616L;
    private static final String FIRST_PAGE = "firstPage";
    private static final String LAST_PAGE = "lastPage";
    private static final String COMIC = "comic";
    private static final String NEXT_PAGE = "nextPage";
    private static final String PROGRESS_PAGE = "page";
    private static final String METADATA_PAGE_URL = "pageUrl";
    private static final String METADATA_PAGE_TITLE = "pageTitle";
    private static final String METADATA_IMAGE_TEXT = "imageText";

    /**
     * First page of the webcomic.
     *
     * @return first page
     */
    public String getFirstPage() {
        return StringUtils.trimToNull(getProperty(FIRST_PAGE));
    }

    /**
     * Link to the last page of the webcomic.
     *
     * @return last page
     */
    public String getLastPage() {
        return StringUtils.trimToNull(getProperty(LAST_PAGE));
    }

    /**
     * Get comic tag(s).
     *
     * @return comic tag expression
     */
    public String getComic() {
        return StringUtils.trimToNull(getProperty(COMIC));
    }

    /**
     * Get next page tag expression.
     *
     * @return next page expression
     */
    public String getNextPage() {
        return StringUtils.trimToNull(getProperty(NEXT_PAGE));
    }

    /**
     * Get current page progress.
     *
     * @return current progress page
     */
    private String getCurrentPage() {
        // Progress values are stored untyped, so a non-String value here fails with
        // ClassCastException.
        return StringUtils.trimToNull((String) getProgress().get(PROGRESS_PAGE));
    }

    /**
     * Set current page progress.
     *
     */
    private void setCurrentPage(String currentPage) {
        getProgress().put(PROGRESS_PAGE, currentPage);
    }

    @Override
    public void validate() throws ValidationException {
        super.validate();

        // At least one start page must be set; the error is reported against lastPage even when
        // both are missing.
        if (getFirstPage() == null && getLastPage() == null) {
            throw new ValidationException(LAST_PAGE, LAST_PAGE + " is required");
        }
        // When both are set, only lastPage is checked, since it takes precedence over firstPage
        // when picking the start page.
        if (getLastPage() != null) {
            try {
                new URL(getLastPage());
            } catch (MalformedURLException e) {
                throw new ValidationException(LAST_PAGE, e);
            }
        } else {
            try {
                new URL(getFirstPage());
            } catch (MalformedURLException e) {
                throw new ValidationException(FIRST_PAGE, e);
            }
        }

        if (getComic() == null) {
            throw new ValidationException(COMIC, COMIC + " is required");
        }
        try {
            // Selecting on an empty document checks only that the expression parses; matching is
            // not tested.
            new Document("").select(getComic());
        } catch (Exception e) {
            throw new ValidationException(COMIC, e);
        }

        if (getNextPage() == null) {
            throw new ValidationException(NEXT_PAGE, NEXT_PAGE + " is required");
        }
        try {
            new Document("").select(getNextPage());
        } catch (Exception e) {
            throw new ValidationException(NEXT_PAGE, e);
        }

        // Progress is optional, but when present it must be a parseable URL because downloading
        // resumes from it.
        if (getCurrentPage() != null) {
            try {
                new URL(getCurrentPage());
            } catch (MalformedURLException e) {
                throw new ValidationException(PROGRESS_PAGE, "Progress data is invalid", e);
            }
        }
    }

    @Override
    public boolean downloadNext(Configuration config) throws IOException, WebcomicException {
        // Saved progress wins; otherwise lastPage is preferred over firstPage, matching the check
        // order in validate().
        String pageUrl = ObjectUtils.firstNonNull(getCurrentPage(), getLastPage(), getFirstPage());
        logger.debug("Downloading next {} from {}", getName(), pageUrl);
        try {
            // Validate settings i.e. are the search expressions OK
            validate();

            Map<String, String> metadata = new HashMap<String, String>();
            metadata.put(METADATA_PAGE_URL, decodeUrl(pageUrl));

            // Read the page
            Document document = downloadWebpage(pageUrl, config);

            // Set base URI - Jsoup uses it internally to find the full href of
            // the element
            Elements baseTags = document.select("base[href]");
            // Only the first base tag is used, and it must be applied before any absUrl() call
            // below.
            if (!baseTags.isEmpty()) {
                document.setBaseUri(baseTags.first().absUrl("href"));
            }

            // Get title
            Elements titles = document.select("head title");
            if (!titles.isEmpty()) {
                Element title = titles.first();
                logger.trace("Found title: {}", title);
                metadata.put(METADATA_PAGE_TITLE, decodeHtml(title.ownText()));
            }

            // Get comic first so that the incomplete page can be handled
            Elements comics = document.select(getComic());
            // With ignore-missing, an empty page is only logged and the scraper still moves on to
            // the next page.
            if (comics.isEmpty()) {
                if (!config.isIgnoreMissingComics()) {
                    throw new WebcomicException("No " + getName() + " comics found in " + pageUrl);
                } else {
                    logger.warn("No {} comics found in {}", getName(), pageUrl);
                }
            }

            // Save the comic
            for (Element comic : comics) {
                logger.trace("Found comic: {}", comic);
                String url;
                String text;
                if ("img".equalsIgnoreCase(comic.tagName())) {
                    url = comic.absUrl("src");
                    text = comic.attr("alt");
                } else if ("a".equalsIgnoreCase(comic.tagName())) {
                    url = comic.absUrl("href");
                    text = comic.ownText();
                } else {
                    throw new WebcomicException("Comic " + comic + " is not an image or a link");
                }
                // All comics on a page share one metadata map, so each comic overwrites the
                // previous image text.
                metadata.put(METADATA_IMAGE_TEXT, decodeHtml(text));

                boolean saved = downloadComic(metadata, url, pageUrl, config);
                if (!saved) {
                    // In lastPage mode an already existing file means the known point is reached:
                    // progress is cleared and the run stops, unless ignore-existing is set.
                    if (isResetWhenFinished() && !config.isIgnoreExistingComics()) {
                        logger.trace("Comic file exists, stopping");
                        getProgress().clear();
                        return false;
                    }
                }
            }

            // Find the URL of the next page
            Elements nextPages = document.select(getNextPage());
            // No next link ends the run; progress is kept in firstPage mode so a later run resumes
            // from this page.
            if (nextPages.isEmpty()) {
                logger.trace("Link to next page not found, stopping");
                if (isResetWhenFinished()) {
                    getProgress().clear();
                }
                // Should be no more!
                return false;
            }

            String nextUrl = null;
            // Several matching links are accepted only when they all resolve to the same URL.
            for (Element nextPage : nextPages) {
                if (!"a".equalsIgnoreCase(nextPage.tagName())) {
                    throw new WebcomicException("Next page " + nextPage + " is not a link");
                }

                logger.trace("Found next page link: {}", nextPage);
                String tmpUrl = nextPage.absUrl("href");
                if (nextUrl == null) {
                    nextUrl = tmpUrl;
                } else if (!nextUrl.equals(tmpUrl)) {
                    throw new WebcomicException("More than one next page link found: " + nextPages);
                }
            }
            // A link back to the current page would loop forever, so stop without saving it as
            // progress.
            if (nextUrl.equals(pageUrl)) {
                logger.warn("{} next page url {} is same as the current page", getName(), nextUrl);
                return false;
            }
            setCurrentPage(nextUrl);
            return true;
        } catch (IOException e) {
            // Don't wrap IO errors
            throw e;
        } catch (WebcomicException e) {
            // Don't wrap WebcomicExceptions
            throw e;
        } catch (Exception e) {
            // Other errors are wrapped, naming the saved progress page, which may be null or
            // differ from pageUrl.
            throw new WebcomicException("Error downloading " + getName() + " from " + getCurrentPage(), e);
        }
    }

    /**
     * True only when lastPage is set; the download then starts at the newest page each run and
     * clears progress when it finishes.
     */
    @Override
    protected boolean isResetWhenFinished() {
        // If lastPage is not specified then we're in "start from first page until last" mode
        if (getLastPage() == null) {
            return false;
        }
        // If lastPage is specified then we're in "start after last page continue until last unique" mode
        return true;
    }
}
