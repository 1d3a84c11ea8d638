/*
 * Runs the command-line entry point end to end against a JDK HttpServer on the loopback interface,
 * which serves the files under stubs/site. Before each test, the webcomics, comics and progress
 * folders in the working directory are emptied. The shared Configuration flags are also reset,
 * because the singleton lives on between tests in the same JVM. Standard output and error are
 * captured. Each test writes definitions with define, calls main through run, then checks the
 * saved comic files, the progress files and the captured text.
 */
package hr.galteno.jdosage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the jobs through main in surefire's working directory, downloading from the stub site in
 * stubs/site served on 127.0.0.1.
 */
public class JDosage2CLITest {

	private static HttpServer server;
	private static String site;

	private final PrintStream stdout = System.out;
	private final PrintStream stderr = System.err;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	@BeforeClass
	public static void startSite() throws Exception {
		// Relies on the basedir system property to find the stub pages.
		final Path root = Paths.get(System.getProperty("basedir"), "stubs", "site");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path without its leading '/' is resolved against the stub folder, so
			// /1.html serves stubs/site/1.html.
			byte[] body = Files.readAllBytes(root.resolve(exchange.getRequestURI().getPath().substring(1)));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopSite() {
		server.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		for (String dir : new String[] { "webcomics", "comics", "progress" }) {
			if (Files.exists(Paths.get(dir))) {
				try (Stream<Path> files = Files.walk(Paths.get(dir))) {
					// Reverse order deletes files before their parent folders, because a folder
					// must be empty before it can be deleted.
					files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
				}
			}
		}
		// main only ever sets the flags, once per run of the program
		Configuration.getInstance().setIgnoreExistingComics(false);
		Configuration.getInstance().setIgnoreMissingComics(false);
		// Auto-flush puts output in the buffers before the assertions read them; tests look for
		// log messages in err.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
		System.setErr(stderr);
	}

	@Test
	public void wrongArgumentsPrintReasonAndUsage() throws Exception {
		JDosage2CLI.main(new String[0]);
		assertTrue(out.toString().startsWith("Missing required option"));
		assertTrue(out.toString().contains("usage: JDosage2 webcomic downloader"));
		out.reset();
		// -l and -d belong to one option group, so giving both is rejected.
		JDosage2CLI.main(new String[] { "-l", "-d", "first" });
		assertTrue(out.toString().contains("an option from this group has already been selected"));
		assertTrue(out.toString().contains("usage: JDosage2 webcomic downloader"));
	}

	@Test
	public void listMatchesNamesWithinOneFolder() throws Exception {
		define("g/h/c");
		define("g/b");
		define("a");
		// Without an expression the listing shows "a" and "g/b" but not "g/h/c", in that order.
		assertEquals(String.format("a%ng/b%n"), run("--list"));
		out.reset();
		assertEquals(String.format("g/b%n"), run("-l", "g/*"));
	}

	@Test
	public void firstPageModeSavesEveryComicAndKeepsProgress() throws Exception {
		// Follows a.next from 1.html to 3.html, saving 1.gif to 3.gif and leaving the last page in
		// the progress.
		define("first", "firstPage=" + site + "1.html", "comic=#comic img", "nextPage=a.next");
		run("-d", "first");
		for (String comic : new String[] { "1.gif", "2.gif", "3.gif" }) {
			assertTrue(comic, new File("comics/first", comic).exists());
		}
		assertEquals(site + "3.html", progress("first").getProperty("page"));

		// The second run resumes at 3.html; the file's contents are unchanged, so the existing
		// comic was not fetched again.
		Files.write(Paths.get("comics/first/3.gif"), "kept".getBytes(StandardCharsets.UTF_8));
		run("-d", "first");
		assertEquals("kept", new String(Files.readAllBytes(Paths.get("comics/first/3.gif")), StandardCharsets.UTF_8));
		assertFalse(err.toString(), err.toString().contains("ERROR"));
	}

	@Test
	public void lastPageModeStopsAtExistingComicUnlessIgnored() throws Exception {
		define("last", "lastPage=" + site + "3.html", "comic=#comic img", "nextPage=a.prev");
		new File("comics/last").mkdirs();
		// An empty file is enough, since only the file's existence is checked.
		Files.write(Paths.get("comics/last/2.gif"), new byte[0]);
		// Walking back via a.prev saves 3.gif, stops at the existing 2.gif, and leaves the
		// progress empty.
		run("-d", "last");
		assertTrue(new File("comics/last/3.gif").exists());
		assertFalse(new File("comics/last/1.gif").exists());
		assertTrue(progress("last").isEmpty());

		// With -e the walk goes on past 2.gif and saves 1.gif.
		run("-e", "-d", "last");
		assertTrue(new File("comics/last/1.gif").exists());
		assertTrue(progress("last").isEmpty());
	}

	@Test
	public void pageWithoutComicStopsAtItUnlessIgnored() throws Exception {
		define("missing", "firstPage=" + site + "1.html", "comic=#comic img", "nextPage=a.next");
		new File("progress").mkdirs();
		// Points the progress at a page without a comic, so the run starts there.
		Files.write(Paths.get("progress/missing.properties"), ("page=" + site + "missing.html").getBytes());
		run("-d", "missing");
		assertTrue(err.toString().contains("No missing comics found in " + site + "missing.html"));
		assertFalse(new File("comics/missing").exists());
		assertEquals(site + "missing.html", progress("missing").getProperty("page"));

		// With -m the run goes past the empty page; the folder then holds exactly 3.gif.
		run("-m", "-d", "missing");
		assertEquals(Arrays.asList("3.gif"), Arrays.asList(new File("comics/missing").list()));
		assertEquals(site + "3.html", progress("missing").getProperty("page"));
	}

	@Test
	public void fileNameTemplateNamesTheComic() throws Exception {
		// a.none matches no link, so only the first page is read; its file name comes from the
		// template.
		define("named", "firstPage=" + site + "1.html", "comic=#comic img", "nextPage=a.none",
				"fileName=${pageTitle} - ${imageText}.gif");
		run("-d", "named");
		assertTrue(new File("comics/named/Comic one - The start & all.gif").exists());
	}

	@Test
	public void invalidDefinitionIsLoggedAndOthersStillRun() throws Exception {
		// Three definitions: one lacks comic, one has an unparseable fileName template, and one is
		// valid.
		define("nocomic", "firstPage=" + site + "1.html", "nextPage=a.next");
		define("badname", "firstPage=" + site + "1.html", "comic=#comic img", "nextPage=a.next", "fileName=${");
		define("first", "firstPage=" + site + "3.html", "comic=#comic img", "nextPage=a.next");
		run("-d", "nocomic", "badname", "first");
		assertTrue(err.toString().contains("comic is required"));
		assertTrue(err.toString().contains("Invalid fileName"));
		assertFalse(new File("comics/nocomic").exists());
		assertFalse(new File("comics/badname").exists());
		assertTrue(new File("comics/first/3.gif").exists());
		// The progress file is read here, so it must exist even though that download failed.
		assertNull(progress("nocomic").getProperty("page"));
	}

	/**
	 * Returns everything printed since setUp; tests call out.reset() when they need only later
	 * output.
	 */
	private String run(String... args) throws Exception {
		JDosage2CLI.main(args);
		return out.toString();
	}

	private void define(String name, String... settings) throws Exception {
		Path file = Paths.get("webcomics", name + ".properties");
		Files.createDirectories(file.getParent());
		// ISO-8859-1 matches the encoding Properties.load uses for byte streams.
		Files.write(file, Arrays.asList(settings), StandardCharsets.ISO_8859_1);
	}

	private Properties progress(String name) throws Exception {
		Properties progress = new Properties();
		// Fails if the progress file is missing.
		try (InputStream in = new FileInputStream("progress/" + name + ".properties")) {
			progress.load(in);
		}
		return progress;
	}
}
