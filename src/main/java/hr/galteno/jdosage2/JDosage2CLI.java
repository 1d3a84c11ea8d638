/*
 * Runs the command-line tool, which either lists or downloads webcomics. It parses the arguments
 * with Commons CLI. An option group requires exactly one of list or download. Both branches turn
 * the wildcard expressions into webcomic definitions through a WebcomicManager built on the
 * Configuration instance. Listing prints the names sorted. Downloading first copies the ignore
 * flags into that configuration and then hands the comics to the manager. A parse error prints its
 * message and then the usage help.
 */
package hr.galteno.jdosage2;

import freemarker.log.Logger;

import hr.galteno.jdosage2.webcomic.Webcomic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class JDosage2CLI {

	private static final String CLI_LIST = "list";
	private static final String CLI_DOWNLOAD = "download";
	private static final String CLI_IGNORE_MISSING = "ignoremissing";
	private static final String CLI_IGNORE_EXISTING = "ignoreexisting";

	/**
	 * OptionBuilder keeps its settings in static state that each create call consumes, so the
	 * calls for one option must stay together before that option's create.
	 */
	@SuppressWarnings("static-access")
	public static void main(String[] args) throws ClassNotFoundException {

		// Make sure FreeMarker uses SLF4J
		Logger.selectLoggerLibrary(Logger.LIBRARY_SLF4J);

		// Options
		OptionBuilder.withLongOpt(CLI_LIST);
		// Optional values let -l be given bare, which the list branch turns into default patterns.
		OptionBuilder.hasOptionalArgs();
		OptionBuilder.withArgName("webcomic...");
		OptionBuilder
				.withDescription("Lists webcomics with definition files matching wildcard expression");
		Option list = OptionBuilder.create('l');
		OptionBuilder.withLongOpt(CLI_DOWNLOAD);
		// Unlike -l, -d needs at least one expression; without one, parsing fails and the usage
		// help is printed.
		OptionBuilder.hasArgs();
		OptionBuilder.withArgName("webcomic...");
		OptionBuilder
				.withDescription("Downloads webcomics with definition files matching wildcard expression");
		Option download = OptionBuilder.create('d');
		// Generic options
		OptionBuilder.withLongOpt(CLI_IGNORE_EXISTING);
		OptionBuilder
				.withDescription("Don't stop the download when existing comic is found");
		Option ignoreExisting = OptionBuilder.create('e');
		OptionBuilder.withLongOpt(CLI_IGNORE_MISSING);
		OptionBuilder
				.withDescription("Don't stop the download when no comics are found on a page");
		Option ignoreMissing = OptionBuilder.create('m');

		Options options = new Options();
		// The group makes -d and -l mutually exclusive, and setRequired makes one of them
		// mandatory; giving neither or both raises ParseException.
		OptionGroup group = new OptionGroup();
		group.addOption(download);
		group.addOption(list);
		group.setRequired(true);
		options.addOptionGroup(group);
		options.addOption(ignoreExisting);
		options.addOption(ignoreMissing);

		try {
			CommandLine commandLine = new BasicParser().parse(options, args);

			Configuration config = Configuration.getInstance();
			WebcomicManager wcm = new WebcomicManager(config);

			if (commandLine.hasOption(CLI_LIST)) {
				// Wildcard
				String[] webcomicExps = commandLine.getOptionValues(CLI_LIST);
				if (webcomicExps == null || webcomicExps.length == 0) {
					webcomicExps = new String[] { "*", "*/*" };
				}

				// Load webcomic definitions
				Collection<Webcomic> webcomics = wcm.getWebcomics(webcomicExps);

				// Sort by name
				List<Webcomic> sortedWebcomics = new ArrayList<Webcomic>(
						webcomics);
				// String compareTo is case-sensitive, so for example "Zebra" sorts before "apple".
				Collections.sort(sortedWebcomics, new Comparator<Webcomic>() {
					@Override
					public int compare(Webcomic o1, Webcomic o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});

				// List sorted
				for (Webcomic webcomic : sortedWebcomics) {
					System.out.println(webcomic.getName());
				}
			} else if (commandLine.hasOption(CLI_DOWNLOAD)) {
				// The ignore flags are only read in this branch; -e or -m given with -l are
				// accepted but have no effect.
				if (commandLine.hasOption(CLI_IGNORE_EXISTING)) {
					config.setIgnoreExistingComics(true);
				}
				if (commandLine.hasOption(CLI_IGNORE_MISSING)) {
					config.setIgnoreMissingComics(true);
				}

				// Wildcard
				String[] webcomicExps = commandLine
						.getOptionValues(CLI_DOWNLOAD);

				// Load webcomic definitions
				Collection<Webcomic> webcomics = wcm.getWebcomics(webcomicExps);

				// Download comics
				wcm.downloadComics(webcomics);
			}
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			new HelpFormatter().printHelp("JDosage2 webcomic downloader",
					options);
		}
	}

}
