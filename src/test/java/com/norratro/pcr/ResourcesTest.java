/*
 * Reads every Java source under four module roots once into a map, with comments stripped, and
 * scans the text with regular expressions to find the resources the code asks for. Each test then
 * checks those against the class path. Keys, icons and enum names come from the scanned text,
 * while bundles, images and the services file are read through the class loader. Where a class
 * found in the sources is not on the class path, the reflection checks for it are skipped, so the
 * text checks still run. Counts of what was found are asserted against a floor, so a pattern that
 * stops matching fails instead of passing with nothing checked.
 */
package com.norratro.pcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.tornetro.util.EnumNaming;

/**
 * The resources the program loads: the message bundles against the keys the sources ask for,
 * the icons asked of PCRIcons and Views.getIconFactory(), the images and documents loaded with
 * getResource, and the plugin registration. The sources are read as text, so the test does not
 * depend on the classes that use the resources compiling.
 */
public class ResourcesTest {

	/**
	 * The paths are relative, so the tests must run from the folder holding the four module
	 * directories.
	 */
	private static final List<Path> ROOTS = Stream.of("001_com", "002_modelamp", "003_meltdiff", "004_dualo32")
			.map(p -> Paths.get(p, "src/main/java")).collect(Collectors.toList());

	/**
	 * MULTILINE lets ^ match after each newline, which is why stripComments keeps the newline that
	 * ends a line comment.
	 */
	private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
	/**
	 * Group 1 is the package of an imported Messages class.
	 */
	private static final Pattern MESSAGES_IMPORT = Pattern.compile("^\\s*import\\s+([\\w.]+)\\.Messages\\s*;", Pattern.MULTILINE);
	/**
	 * Group 1 is an optional qualifier with its trailing dot, such as "a.b.", and group 2 is the
	 * method; the match ends just past the opening parenthesis, where argument starts reading.
	 */
	private static final Pattern MESSAGES_CALL = Pattern.compile("((?:\\w+\\.)*)Messages\\s*\\.\\s*(getString|getInt)\\s*\\(");
	/**
	 * The groups are 1 the source of the call, 2 the size constant, 3 the category and 4 the name,
	 * the last two given as literals.
	 */
	private static final Pattern ICON_CALL = Pattern.compile(
			"(PCRIcons|getIconFactory\\(\\))\\s*\\.\\s*get(?:Icon|Image)\\s*\\(\\s*(?:IconFactory\\.)?IconSize\\.(\\w+)\\s*,\\s*\"([^\"]+)\"\\s*,\\s*\"([^\"]+)\"\\s*\\)");
	/**
	 * Matches a string literal, escaped characters included; group 1 is its content as written,
	 * with escapes left in place.
	 */
	private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

	/** Source text (comments removed) by path, for every Java file of the four parts. */
	private static final Map<Path, String> SOURCES = readSources();

	@Test
	public void everyKeyAskedOfAMessagesClassIsInItsBundle() {
		Map<String, Properties> bundles = new HashMap<>();
		List<String> missing = new ArrayList<>();
		int keys = 0;
		for (Map.Entry<Path, String> source : SOURCES.entrySet()) {
			String text = source.getValue();
			String own = match(PACKAGE, text);
			String imported = match(MESSAGES_IMPORT, text);
			Matcher call = MESSAGES_CALL.matcher(text);
			while (call.find()) {
				String qualifier = call.group(1);
				// An explicit qualifier wins, then an imported Messages class, then the file's own
				// package; for example, "a.b." gives "a.b".
				String pkg = !qualifier.isEmpty() ? qualifier.substring(0, qualifier.length() - 1)
						: imported != null ? imported : own;
				String argument = argument(text, call.end());
				// Keys built at run time are checked on their own below.
				if (!LITERAL.matcher(argument).replaceAll("").matches("[\\s\\w.()!=&|<>]*(\\?\\s*:\\s*)?")) {
					continue;
				}
				// Bundles are cached by package, but computeIfAbsent stores nothing for a null
				// result, so a missing bundle is looked up again on each call and every key asked
				// of it is reported missing.
				Properties bundle = bundles.computeIfAbsent(pkg, ResourcesTest::bundle);
				Matcher literal = LITERAL.matcher(argument);
				while (literal.find()) {
					String key = literal.group(1);
					keys++;
					String value = bundle == null ? null : bundle.getProperty(key);
					if (value == null) {
						missing.add(pkg + ": " + key + " (" + source.getKey().getFileName() + ")");
					} else if (call.group(2).equals("getInt") && !value.matches("\\d+")) {
						missing.add(pkg + ": " + key + " is not an int key code: " + value);
					}
				}
			}
		}
		// The floor on the count fails the test if the patterns stop finding calls, rather than
		// letting it pass with nothing checked.
		assertTrue(keys > 800, "only " + keys + " keys found in the sources");
		assertEquals(List.of(), missing);
	}

	@Test
	public void rangeOptionKeysBuiltAtRunTimeAreInTheBundle() {
		// MeltAnalysisViewFactoryAutoStd asks for "MeltAnalysisViewSettingsAutoStd.range_option_" + i
		// for each entry of rangeOptionsListContents.
		String settings = source("com/norratro/pcr/analysis/melt/auto/std/impl/MeltAnalysisViewSettingsAutoStd.java");
		// The first Arrays.asList( after the field's assignment is taken as the list, and its
		// literals, in order, must be the values of range_option_0, 1 and 2.
		String list = settings.substring(settings.indexOf("rangeOptionsListContents ="));
		Matcher literal = LITERAL.matcher(argument(list, list.indexOf("Arrays.asList(") + "Arrays.asList(".length()));
		Properties bundle = bundle("com.norratro.pcr.analysis.melt.auto.std.impl");
		int options = 0;
		while (literal.find()) {
			assertEquals(literal.group(1), bundle.getProperty("MeltAnalysisViewSettingsAutoStd.range_option_" + options++));
		}
		// Fixes the list length at three, so extra or dropped options are caught.
		assertEquals(3, options);
	}

	@Test
	public void everyMessagesClassFindsItsBundle() throws Exception {
		int classes = 0;
		for (Map.Entry<Path, String> source : SOURCES.entrySet()) {
			if (!source.getKey().getFileName().toString().equals("Messages.java")) {
				continue;
			}
			classes++;
			String pkg = match(PACKAGE, source.getValue());
			// The bundle name must be written in the class as the package followed by .messages.
			assertTrue(source.getValue().contains('"' + pkg + ".messages\""), pkg + ".Messages names another bundle");
			Properties bundle = bundle(pkg);
			assertNotNull(bundle, "no bundle for " + pkg);
			Class<?> messages;
			// A Messages class not on the class path skips only the reflection check; its bundle
			// has already been checked to exist.
			try {
				messages = Class.forName(pkg + ".Messages");
			} catch (ClassNotFoundException notBuiltYet) {
				continue;
			}
			// Initialising the class loads the bundle through UTF8Control.
			Method getString = messages.getMethod("getString", String.class);
			for (String key : bundle.stringPropertyNames()) {
				// Reading through the class must give the same value as the file read as UTF-8, so
				// non-ASCII text must come through the class unchanged.
				assertEquals(bundle.getProperty(key), getString.invoke(null, key), pkg + ": " + key);
			}
		}
		assertTrue(classes >= 42, classes + " Messages classes");
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void everyConstantOfAnEnumNamedByEnumNamingHasAName() {
		// Captures the simple name of the enum passed as a class literal; only the first call in
		// each file is used.
		Pattern loadNames = Pattern.compile("EnumNaming\\s*\\.\\s*loadNames\\s*\\(\\s*(\\w+)\\.class");
		List<String> missing = new ArrayList<>();
		int enums = 0;
		for (String text : SOURCES.values()) {
			Matcher m = loadNames.matcher(text);
			if (!m.find()) {
				continue;
			}
			enums++;
			Class type;
			try {
				// The enum is looked up in the file's own package as a top-level class.
				type = Class.forName(match(PACKAGE, text) + "." + m.group(1));
			} catch (ClassNotFoundException notBuiltYet) {
				continue;
			}
			Map<Enum<?>, String> names = EnumNaming.loadNames(type, (Enum[]) type.getEnumConstants());
			for (Object constant : type.getEnumConstants()) {
				if (names.get(constant) == null) {
					missing.add(type.getSimpleName() + "." + ((Enum) constant).name());
				}
			}
		}
		assertTrue(enums >= 27, "only " + enums + " enums named by EnumNaming found in the sources");
		assertEquals(List.of(), missing);
	}

	@Test
	public void everyIconAskedForIsAnImageOfItsSize() throws IOException {
		Map<String, Integer> sizes = Map.of("SMALL", 16, "MEDIUM", 24, "LARGE", 48);
		Set<String> paths = new TreeSet<>();
		for (String text : SOURCES.values()) {
			Matcher call = ICON_CALL.matcher(text);
			while (call.find()) {
				// ResourceIconFactory resolves <size>/<category>/<name>.png beside its class.
				String path = (call.group(1).equals("PCRIcons") ? "com/norratro/pcr/icons/" : "org/tornetro/view/")
						+ call.group(2).toLowerCase() + "/" + call.group(3) + "/" + call.group(4) + ".png";
				// The set collects distinct paths, so the floor below counts icons rather than
				// calls.
				paths.add(path);
				int size = sizes.get(call.group(2));
				BufferedImage image = image(path);
				assertEquals(size, image.getWidth(), call.group());
				assertEquals(size, image.getHeight(), call.group());
			}
		}
		assertTrue(paths.size() > 50, "only " + paths.size() + " icons found in the sources");
	}

	@Test
	public void imagesAndDocumentsLoadedWithGetResourceArePresent() throws IOException {
		image("com/norratro/pcr/potato/view/PecanHeaderImage.png");
		image("com/norratro/pcr/dualo32/about/PluginIcon.png");
		image("com/norratro/pcr/dualo32/about/AboutImage.png");
		image("com/norratro/pcr/view/analysis/quantification/imported-stds-legend.png");
		image("com/norratro/pcr/view/analysis/quantification/internal-stds-legend.png");
		// ISO-8859-1 maps each byte to one char, so the binary PDF becomes text without loss for
		// the marker checks.
		String pdf = new String(bytes("com/norratro/pcr/project/report/report_logo.pdf"), StandardCharsets.ISO_8859_1);
		// The header, a page-tree count of 1 and the end-of-file marker check that the logo is a
		// whole one-page PDF.
		assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Count 1") && pdf.trim().endsWith("%%EOF"));
		assertTrue(new String(bytes("com/norratro/pcr/project/report/report_logo.svg"), StandardCharsets.UTF_8).contains("<svg"));
		assertTrue(new String(bytes("com/norratro/pcr/about/AboutText.txt"), StandardCharsets.UTF_8).contains("PCR"));
	}

	@Test
	public void listedPluginsArePluginsThatServiceLoaderCanMake() throws Exception {
		List<String> listed = new String(bytes("META-INF/services/com.norratro.plugin.Plugin"), StandardCharsets.UTF_8)
				.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
		// The TreeSet removes duplicates, so 22 distinct plugin names are required.
		assertEquals(22, new TreeSet<>(listed).size());
		boolean allBuilt = true;
		for (String name : listed) {
			String simple = name.substring(name.lastIndexOf('.') + 1);
			String text = source(name.replace('.', '/') + ".java");
			// The class must be declared public, list Plugin among what it implements, and have a
			// public no-argument constructor, which ServiceLoader needs to make it.
			assertTrue(Pattern.compile("public class " + simple + "\\s[^{]*implements[^{]*\\bPlugin\\b").matcher(text).find(),
					name + " does not implement Plugin");
			assertTrue(text.contains("public " + simple + "()"), name + " has no public no-argument constructor");
			try {
				// With initialize set to false, this checks only that the class is present,
				// without running its static code.
				Class.forName(name, false, getClass().getClassLoader());
			} catch (ClassNotFoundException notBuiltYet) {
				allBuilt = false;
			}
		}
		// ServiceLoader can list every plugin only when all listed classes are present; its
		// providers' types must then be exactly the listed names.
		if (allBuilt) {
			@SuppressWarnings("unchecked")
			Class<Object> plugin = (Class<Object>) Class.forName("com.norratro.plugin.Plugin");
			// stream() yields providers whose type can be read without making an instance.
			assertEquals(new TreeSet<>(listed), ServiceLoader.load(plugin).stream().map(p -> p.type().getName())
					.collect(Collectors.toCollection(TreeSet::new)));
		}
	}

	private static Map<Path, String> readSources() {
		Map<Path, String> sources = new HashMap<>();
		for (Path root : ROOTS) {
			try (Stream<Path> files = Files.walk(root)) {
				// Keys are relative to their root, so each key reads like a package path ending in
				// the file name, which is the form source looks up.
				for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
					sources.put(root.relativize(file), stripComments(Files.readString(file, StandardCharsets.UTF_8)));
				}
			} catch (IOException e) {
				// Thrown from the static initialiser, this fails the class's set-up and so fails
				// every test in it.
				throw new UncheckedIOException(e);
			}
		}
		return sources;
	}

	private static String source(String relative) {
		String text = SOURCES.get(Paths.get(relative));
		assertNotNull(text, "no source " + relative);
		return text;
	}

	/** Removes comments, keeping string and char literals. */
	private static String stripComments(String s) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A string or char literal is copied whole up to its closing quote, stepping over
			// escaped characters, so comment markers inside it are kept.
			if (c == '"' || c == '\'') {
				int j = i + 1;
				while (j < s.length() && s.charAt(j) != c) {
					j += s.charAt(j) == '\\' ? 2 : 1;
				}
				// Math.min keeps the copy in bounds when the closing quote is missing.
				out.append(s, i, Math.min(j + 1, s.length()));
				i = j;
			} else if (s.startsWith("//", i)) {
				// Stops just before the newline, so the loop's i++ lands on it and it is copied,
				// which keeps line starts for the ^ anchors.
				i = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i) - 1;
			} else if (s.startsWith("/*", i)) {
				i = s.indexOf("*/", i + 2) < 0 ? s.length() : s.indexOf("*/", i + 2) + 1;
				out.append(' ');
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/** The text up to the parenthesis that closes the one opened just before start. */
	private static String argument(String text, int start) {
		// Depth starts at 1 because the opening parenthesis lies just before start.
		int depth = 1;
		int i = start;
		for (; depth > 0; i++) {
			char c = text.charAt(i);
			if (c == '"') {
				// Skips over a string literal, escapes included, so parentheses inside it don't
				// count.
				for (i++; text.charAt(i) != '"'; i++) {
					if (text.charAt(i) == '\\') {
						i++;
					}
				}
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			}
		}
		// i stops one past the closing parenthesis, so ending at i − 1 leaves it out: for
		// getString("a") with start just after the '(', the result is "a" with its quotes.
		return text.substring(start, i - 1);
	}

	private static String match(Pattern pattern, String text) {
		Matcher m = pattern.matcher(text);
		return m.find() ? m.group(1) : null;
	}

	/** The bundle of a package as UTF8Control reads it, or null if there is none. */
	private static Properties bundle(String pkg) {
		// Resolves the package's messages.properties on the class path.
		try (InputStream in = ResourcesTest.class.getClassLoader().getResourceAsStream(pkg.replace('.', '/') + "/messages.properties")) {
			if (in == null) {
				return null;
			}
			Properties properties = new Properties();
			// An explicit UTF-8 reader is used, since Properties.load on a raw stream would read
			// ISO-8859-1.
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			return properties;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static byte[] bytes(String resource) throws IOException {
		URL url = ResourcesTest.class.getClassLoader().getResource(resource);
		if (url == null) {
			// fail throws, so a null URL never reaches openStream.
			fail("missing resource " + resource);
		}
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}

	private static BufferedImage image(String resource) throws IOException {
		// ImageIO.read gives null when no reader knows the format, and the check turns that into a
		// failure naming the resource.
		BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(bytes(resource)));
		assertNotNull(image, resource + " is not an image");
		return image;
	}
}
