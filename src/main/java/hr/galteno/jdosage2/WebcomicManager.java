/*
 * Finds webcomic definition files under the configured webcomic folder, keeps those whose name
 * matches a glob expression, and loads each into a ScraperWebcomic together with any stored
 * progress. downloadComics then calls downloadNext repeatedly and writes the progress to disk
 * after each page. Each webcomic's progress file sits in the progress folder at the same relative
 * path as its definition, so getWebcomics must run first for an earlier run's progress to be
 * picked up.
 */
package hr.galteno.jdosage2;

import hr.galteno.jdosage2.webcomic.ScraperWebcomic;
import hr.galteno.jdosage2.webcomic.Webcomic;
import hr.galteno.jdosage2.webcomic.WebcomicException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the webcomic definitions and runs their downloads, keeping each webcomic's progress in
 * the progress folder.
 */
public class WebcomicManager {

	private static final Logger logger = LoggerFactory.getLogger(WebcomicManager.class);
	/**
	 * Shared by definition files and progress files, which keeps their relative paths parallel.
	 */
	private static final String EXTENSION = ".properties";

	private final Configuration config;

	public WebcomicManager(Configuration config) {
		this.config = config;
	}

	/**
	 * Loads the webcomics whose names match any of the wildcard expressions; <code>*</code>
	 * doesn't cross folders.
	 *
	 * @param webcomicExps
	 *            wildcard expressions
	 * @return webcomics, each once
	 */
	public Collection<Webcomic> getWebcomics(String[] webcomicExps) {
		// A missing or unreadable folder yields this empty list instead of an exception.
		List<Webcomic> webcomics = new ArrayList<Webcomic>();
		Path webcomicDir = config.getWebcomicDir().toPath();
		if (!Files.isDirectory(webcomicDir)) {
			logger.error("Webcomic folder {} is missing", webcomicDir.toAbsolutePath());
			return webcomics;
		}
		List<PathMatcher> matchers = new ArrayList<PathMatcher>();
		for (String webcomicExp : webcomicExps) {
			matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + webcomicExp));
		}

		List<Path> files;
		// The try closes the walk; errors raised while streaming arrive as UncheckedIOException.
		try (Stream<Path> walk = Files.walk(webcomicDir)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		} catch (IOException | UncheckedIOException e) {
			logger.error("Can't read webcomic folder {}", webcomicDir, e);
			return webcomics;
		}
		for (Path file : files) {
			// For example webcomics/g/b.properties becomes "g/b.properties" and then the name
			// "g/b"; other files are skipped.
			String relativeFile = webcomicDir.relativize(file).toString();
			if (!relativeFile.endsWith(EXTENSION)) {
				continue;
			}
			String name = StringUtils.removeEnd(relativeFile, EXTENSION);
			for (PathMatcher matcher : matchers) {
				if (matcher.matches(Paths.get(name))) {
					Webcomic webcomic = new ScraperWebcomic();
					// On a platform with '\' separators, "g\b" becomes "g/b", so names look the
					// same everywhere.
					webcomic.setName(name.replace(File.separatorChar, '/'));
					try {
						load(webcomic, file.toFile());
						File progressFile = getProgressFile(webcomic);
						if (progressFile.exists()) {
							// Without a progress file the progress stays empty.
							load(webcomic.getProgress(), progressFile);
						}
						webcomics.add(webcomic);
					} catch (IOException e) {
						logger.error("Can't load webcomic {}", webcomic.getName(), e);
					}
					// Stops at the first matching expression, so a file matched by several
					// expressions is added once.
					break;
				}
			}
		}
		return webcomics;
	}

	/**
	 * Downloads each webcomic page by page, storing its progress after each page and at the end.
	 * An error stops only the webcomic it happens in.
	 *
	 * @param webcomics
	 *            webcomics to download
	 */
	public void downloadComics(Collection<Webcomic> webcomics) {
		for (Webcomic webcomic : webcomics) {
			logger.info("Downloading {}", webcomic.getName());
			try {
				try {
					// Storing after each page lets a later run resume from the last finished page.
					while (webcomic.downloadNext(config)) {
						storeProgress(webcomic);
					}
				} finally {
					// Runs when the loop ends and also when it throws, so changes from the last
					// call are kept.
					storeProgress(webcomic);
				}
			} catch (IOException | WebcomicException e) {
				logger.error("Error downloading {}", webcomic.getName(), e);
			}
		}
	}

	private File getProgressFile(Webcomic webcomic) {
		// For example the name "g/b" gives progress/g/b.properties.
		return new File(config.getProgressDir(), webcomic.getName() + EXTENSION);
	}

	private void load(Properties properties, File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
	}

	private void storeProgress(Webcomic webcomic) throws IOException {
		File progressFile = getProgressFile(webcomic);
		// Creates nested folders for names that contain '/'.
		progressFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(progressFile)) {
			webcomic.getProgress().store(out, webcomic.getName());
		}
	}
}
