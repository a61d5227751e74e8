/*
 * Round-trips bean graphs through IOSystem and checks what it refuses. system() makes a fresh
 * IOSystem with aliases for Assembly and Part and a BeanIO converter for Samples, whose array goes
 * through a versioned binary delegate. Tests save with IOFileSaver and read back with IOFileLoader
 * or IOSystem.read, and cover shared references, a registered list class, an exception from a
 * constructor, an unknown alias, newer binary and converter versions, and the saver's metadata and
 * filter.
 */
package org.tornetro.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.IOFileLoader;
import org.tornetro.io.filetypes.impl.IOFileSaver;
import org.tornetro.io.rw.DataStreamIODelegate;
import org.tornetro.io.rw.common.BeanIO;
import org.tornetro.properties.Prop;

public class IOSystemTest {

	public static class Part extends BeanDefault {
		final Prop<String> name = editable("name", "");
		final Prop<Integer> count = editable("count", 0);
	}

	/** Its values are stored as binary data beside the XML */
	public static class Samples extends BeanDefault {
		final Prop<String> label = editable("label", "");
		/**
		 * A plain array rather than a prop; the samples delegate below writes and reads it.
		 */
		double[] values = new double[0];
	}

	public static class Assembly extends BeanDefault {
		final Prop<String> title = editable("title", "");
		/**
		 * Casting null picks the overload taking a default value, so main starts empty.
		 */
		final Prop<Part> main = editable(Part.class, "main", (Part) null);
		final Prop<CList<Part>> parts = editableList(Part.class, "parts");
		final Prop<Samples> samples = editable(Samples.class, "samples", (Samples) null);
	}

	/** A list class of its own, registered with the IO system */
	public static class Parts extends CListDefault<Part> {
	}

	/** Takes its parts in its constructor, which refuses more than two */
	public static class Kit extends BeanDefault {
		final Prop<Parts> parts;

		@Using("parts")
		public Kit(Parts parts) {
			// Reading a kit with three parts reaches this check, and the exception's message has
			// to come through to the caller.
			if (parts.size() > 2) {
				throw new IllegalArgumentException("A kit holds at most 2 parts");
			}
			this.parts = editable(Parts.class, "parts", parts);
		}
	}

	private static final FileType TYPE = new FileTypeDefault(FileTypeDefault.ext("Assemblies", ".asm"));

	/** Delegate writing the given minor version and reading minor versions 0 to maxMinor */
	private static DataStreamIODelegate samplesIO(final int minor, final int maxMinor) {
		return new DataStreamIODelegate() {
			public String getName() {
				return "samples";
			}

			public int getMajorVersion() {
				return 1;
			}

			public int getMinorVersion() {
				return minor;
			}

			public Object read(Object to, DataInputStreamAndFormatID data) throws IOException {
				// checkRange refuses any stored format outside samples 1.0 to 1.maxMinor, so a
				// reader built with maxMinor 1 rejects a file written as 1.2.
				DataFormatID.checkRange(data.getFormatID(), new DataFormatID("samples", 1, 0),
						new DataFormatID("samples", 1, maxMinor));
				Samples s = (Samples) to;
				// The layout is an int count followed by that many doubles, in the same order
				// write uses; three values take 4 + 3 × 8 = 28 bytes.
				s.values = new double[data.getStream().readInt()];
				for (int i = 0; i < s.values.length; i++) {
					s.values[i] = data.getStream().readDouble();
				}
				return s;
			}

			public void write(Object what, DataOutputStream data) throws IOException {
				Samples s = (Samples) what;
				data.writeInt(s.values.length);
				for (double v : s.values) {
					data.writeDouble(v);
				}
			}
		};
	}

	/**
	 * minor is the version written and maxMinor the highest read; each call gives a fresh system,
	 * so a test can save with one and read with another.
	 */
	private static IOSystem system(int minor, int maxMinor) {
		IOSystem io = new IOSystem();
		io.alias("Assembly", Assembly.class);
		io.alias("Part", Part.class);
		io.registerConverter(BeanIO.create(Samples.class, samplesIO(minor, maxMinor)));
		return io;
	}

	private static Part part(String name, int count) {
		Part p = new Part();
		p.name.set(name);
		p.count.set(count);
		return p;
	}

	private static Assembly assembly() {
		Assembly a = new Assembly();
		// The title holds <, >, & and quotes, which must be escaped on saving and come back
		// unchanged.
		a.title.set("Rig <1> & \"2\"");
		Part shared = part("shared", 2);
		a.main.set(shared);
		// The same Part is both main and the first of parts, so reading must give back one object
		// in both places.
		a.parts.get().add(shared);
		a.parts.get().add(part("other", 5));
		Samples s = new Samples();
		s.label.set("run");
		// 1e-300 is a very small double, so the values check that the binary path keeps them
		// exactly.
		s.values = new double[] { 1.5, -2.25, 1e-300 };
		a.samples.set(s);
		return a;
	}

	private static File save(IOSystem io, Object o, Path dir) throws IOException {
		File file = new File(dir.toFile(), "a.asm");
		// The saver is typed on Object so any bean can be written with the .asm type.
		new IOFileSaver<Object>(io, TYPE).save(o, file);
		return file;
	}

	private static void assertLikeAssembly(Assembly b) {
		assertEquals("Rig <1> & \"2\"", b.title.get());
		assertEquals(2, b.parts.get().size());
		// assertSame checks identity, so the shared part must not be read back as two copies.
		assertSame(b.main.get(), b.parts.get().get(0));
		assertEquals("shared", b.main.get().name.get());
		assertEquals(Integer.valueOf(2), b.main.get().count.get());
		assertEquals("other", b.parts.get().get(1).name.get());
		assertEquals(Integer.valueOf(5), b.parts.get().get(1).count.get());
		assertEquals("run", b.samples.get().label.get());
		assertArrayEquals(new double[] { 1.5, -2.25, 1e-300 }, b.samples.get().values);
	}

	@Test
	public void beanGraphWithSharedReferenceAndBinaryDataRoundTrips(@TempDir Path dir) throws IOException {
		IOSystem io = system(1, 1);
		File file = save(io, assembly(), dir);

		// The typed loader for the file type reads it first.
		assertLikeAssembly(new IOFileLoader<Assembly>(io, Assembly.class, TYPE).load(file));
		// Reading the zip entries in order, without its index, gives the same
		assertLikeAssembly((Assembly) io.read(file, false));
	}

	@Test
	public void registeredCollectionClassSurvivesSaveAndLoad(@TempDir Path dir) throws IOException {
		IOSystem io = system(1, 1);
		// Kit and Parts are given to process before saving, and the read must give back a Parts
		// rather than another list class.
		io.process(Kit.class, Parts.class);
		// An empty Parts passes the constructor's limit; the part is added afterwards through the
		// prop.
		Kit kit = new Kit(new Parts());
		kit.parts.get().add(part("p", 1));

		Kit read = (Kit) io.read(save(io, kit, dir));
		assertEquals(Parts.class, read.parts.get().getClass());
		assertEquals("p", read.parts.get().get(0).name.get());
	}

	@Test
	public void constructorRefusalIsReportedWithItsMessage(@TempDir Path dir) throws IOException {
		IOSystem io = system(1, 1);
		io.process(Kit.class, Parts.class);
		Kit kit = new Kit(new Parts());
		// Three parts added after construction skip the constructor's check, so the limit is only
		// hit when reading.
		for (int i = 0; i < 3; i++) {
			kit.parts.get().add(part("p" + i, i));
		}
		File file = save(io, kit, dir);

		IOException e = assertThrows(IOException.class, () -> io.read(file));
		// The message must be a fixed prefix followed by the class and text of the exception the
		// constructor threw.
		assertEquals("Could not read data: java.lang.IllegalArgumentException: A kit holds at most 2 parts",
				e.getMessage());
	}

	@Test
	public void unknownAliasIsRefused(@TempDir Path dir) throws IOException {
		File file = save(system(1, 1), part("p", 1), dir);

		// A bare IOSystem has no alias "Part", so the loader fails and the error must name 'Part'
		// in quotes.
		IOException e = assertThrows(IOException.class,
				() -> new IOFileLoader<Part>(new IOSystem(), Part.class, TYPE).load(file));
		assertTrue(e.getMessage().contains("'Part'"), e.getMessage());
	}

	@Test
	public void newerBinaryFormatThanSupportedIsRefused(@TempDir Path dir) throws IOException {
		// The file is written as samples 1.2 but read by a system that allows at most 1.1, and the
		// message must equal mismatchMessage with 1.1 first and 1.2 second.
		File file = save(system(2, 2), assembly(), dir);

		IOException e = assertThrows(IOException.class, () -> system(1, 1).read(file));
		assertEquals(DataFormatID.mismatchMessage(new DataFormatID("samples", 1, 1),
				new DataFormatID("samples", 1, 2)), e.getMessage());
	}

	@Test
	public void newerConverterVersionThanRegisteredIsRefused(@TempDir Path dir) throws IOException {
		IOSystem newer = system(1, 1);
		// The file is written with Part's converter registered at 2, while the older system below
		// registers it at 1.
		newer.registerConverter(BeanIO.create(Part.class, null), 2);
		File file = save(newer, part("p", 1), dir);

		IOSystem older = system(1, 1);
		older.registerConverter(BeanIO.create(Part.class, null), 1);
		IOException e = assertThrows(IOException.class, () -> older.read(file));
		assertTrue(e.getMessage().contains("newer"), e.getMessage());
		// The system that wrote the file still reads it.
		assertEquals("p", ((Part) newer.read(file)).name.get());
	}

	@Test
	public void saverStoresMetadataAndFiltersACopy(@TempDir Path dir) throws IOException {
		IOSystem io = system(1, 1);
		Assembly a = assembly();
		File file = new File(dir.toFile(), "a.asm");
		// The saver gets a metadata function that stores the title under "name" and a filter that
		// sets the title to "filtered"; the two nulls are left as they are.
		new IOFileSaver<Assembly>(io, TYPE, null,
				from -> Collections.singletonMap("name", from.title.get()), null,
				data -> data.title.set("filtered")).save(a, file);

		// The original keeps its title, so the filter worked on a copy.
		assertEquals("Rig <1> & \"2\"", a.title.get());
		assertEquals("filtered", io.read(file, Assembly.class).title.get());
		Map<Object, Object> metadata = IOSystem.readMetadata(file);
		// The metadata says "filtered", so it was taken from the filtered copy, not from a.
		assertEquals(Collections.singletonMap("name", "filtered"), metadata);
	}
}
