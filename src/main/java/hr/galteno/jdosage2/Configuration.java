package hr.galteno.jdosage2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared settings: the folders from <code>jdosage2.properties</code> in the working directory,
 * when it exists, and the download flags set from the command line.
 */
public class Configuration {

	private static final Logger logger = LoggerFactory.getLogger(Configuration.class);
	private static final String CONFIG_FILE = "jdosage2.properties";
	private static final String WEBCOMIC_DIR = "webcomicDir";
	private static final String COMIC_DIR = "comicDir";
	private static final String PROGRESS_DIR = "progressDir";

	private static Configuration instance;

	private final Properties properties = new Properties();
	/**
	 * Both flags start false and are never read from the file; only their setters change them.
	 */
	private boolean ignoreExistingComics;
	private boolean ignoreMissingComics;

	/**
	 * The shared configuration, loaded on the first call.
	 *
	 * @return configuration
	 */
	public static synchronized Configuration getInstance() {
		// The instance is set before the file is read; the method is synchronized, so no other
		// caller sees it before loading ends.
		if (instance == null) {
			instance = new Configuration();
			File file = new File(CONFIG_FILE);
			// A missing file is not an error: every folder then falls back to its default,
			// relative to the working directory.
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					instance.properties.load(in);
				} catch (IOException e) {
					logger.error("Can't read {}, using the default folders", file, e);
				}
			}
		}
		return instance;
	}

	/**
	 * Folder of the webcomic definition files.
	 *
	 * @return webcomic folder
	 */
	public File getWebcomicDir() {
		// A new File is built on each call, so the folder always follows the loaded properties.
		return new File(properties.getProperty(WEBCOMIC_DIR, "webcomics"));
	}

	/**
	 * Folder the comics are saved to, one folder per webcomic.
	 *
	 * @return comic folder
	 */
	public File getComicDir() {
		return new File(properties.getProperty(COMIC_DIR, "comics"));
	}

	/**
	 * Folder of the webcomics' progress files.
	 *
	 * @return progress folder
	 */
	public File getProgressDir() {
		return new File(properties.getProperty(PROGRESS_DIR, "progress"));
	}

	/**
	 * Whether a download goes on past an existing comic.
	 *
	 * @return true to ignore existing comics
	 */
	public boolean isIgnoreExistingComics() {
		return ignoreExistingComics;
	}

	/**
	 * @param ignoreExistingComics
	 *            true to go on past an existing comic
	 */
	public void setIgnoreExistingComics(boolean ignoreExistingComics) {
		this.ignoreExistingComics = ignoreExistingComics;
	}

	/**
	 * Whether a download goes on past a page without comics.
	 *
	 * @return true to ignore missing comics
	 */
	public boolean isIgnoreMissingComics() {
		return ignoreMissingComics;
	}

	/**
	 * @param ignoreMissingComics
	 *            true to go on past a page without comics
	 */
	public void setIgnoreMissingComics(boolean ignoreMissingComics) {
		this.ignoreMissingComics = ignoreMissingComics;
	}
}
