package org.tornetro.io;

import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.WriterWrapper;
import com.thoughtworks.xstream.io.naming.NoNameCoder;
import com.thoughtworks.xstream.io.xml.MXParserDriver;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.CMapDefault;
import org.tornetro.collection.impl.CSetDefault;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.common.BeanIO;
import org.tornetro.io.rw.common.EnumIO;
import org.tornetro.io.rw.common.FileIO;
import org.tornetro.io.rw.common.SingleValueIO;
import org.tornetro.io.rw.common.SingleValueReader;
import org.tornetro.io.rw.common.SingleValueWriter;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;

/**
 * Writes object graphs as XML, each object through the {@link ReaderWriter} registered for its
 * class and named by its alias, and reads them back.
 * <p>
 * A file is a zip holding the XML as {@value #XML_ENTRY}, each binary data stream of a
 * {@link org.tornetro.io.rw.DataStreamIODelegate} or {@link org.tornetro.io.rw.StreamIODelegate}
 * as {@value #DATA_PREFIX} followed by its name (its format's major and minor version as the
 * first two ints), and optionally metadata ({@value #METADATA_ENTRY}) and the versions of the
 * writing software ({@value #VERSIONS_ENTRY}) as properties.
 * <p>
 * In the XML, a class without an alias is written as an {@value #OBJECT_NODE} node with its
 * class name in a "type" attribute, null as an empty {@value #NULL_NODE} node, and the node of a
 * converter registered with a version above 0 carries that version in a "version" attribute; a
 * node with a higher version than the converter now registered is refused.
 */
public class IOSystem {

	/** Name of the zip entry holding the XML */
	private static final String XML_ENTRY = "data.xml";
	/** Name of the zip entry holding the metadata */
	private static final String METADATA_ENTRY = "metadata.properties";
	/** Name of the zip entry holding the versions of the writing software */
	private static final String VERSIONS_ENTRY = "versions.properties";
	/** Prefix of the names of the zip entries holding binary data streams */
	private static final String DATA_PREFIX = "data/";

	private static final String NULL_NODE = "null";
	private static final String OBJECT_NODE = "object";
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String VERSION_ATTRIBUTE = "version";
	/**
	 * A prop is written as a node named by this prefix and the prop's name.
	 */
	private static final String PROP_PREFIX = "p:";

	/** A converter with the version it was registered with */
	private static final class Registration {
		/**
		 * Version 0 means no version attribute is written.
		 */
		private final ReaderWriter converter;
		private final int version;

		private Registration(ReaderWriter converter, int version) {
			this.converter = converter;
			this.version = version;
		}
	}

	/**
	 * NoNameCoder writes and reads node names unchanged; the writer in writeXML uses it too, so
	 * names read back as written.
	 */
	private final HierarchicalStreamDriver driver = new MXParserDriver(new NoNameCoder());

	/** Converters, the last registered is asked first */
	private final List<Registration> converters = new CopyOnWriteArrayList<Registration>();
	/**
	 * Several aliases may map to one class; a later alias with the same name replaces the earlier
	 * class for reading.
	 */
	private final Map<String, Class<?>> aliasToClass = new ConcurrentHashMap<String, Class<?>>();
	/** The first alias registered for a class is the one written */
	private final Map<Class<?>, String> classToAlias = new ConcurrentHashMap<Class<?>, String>();
	private final SingleValueIO singleValueIO = new SingleValueIO();

	/**
	 * Create an IO system handling beans, enums, files, lists, sets, maps and the single value
	 * types of {@link SingleValueIO}
	 */
	public IOSystem() {
		// The last converter registered is asked first. CollectionIO therefore comes before
		// BeanIO, and converters registered later by callers come before all of these.
		registerConverter(BeanIO.create());
		registerConverter(EnumIO.create());
		registerConverter(FileIO.create());
		registerConverter(singleValueIO);
		registerConverter(new CollectionIO());

		alias("string", String.class);
		alias("int", Integer.class);
		alias("long", Long.class);
		alias("short", Short.class);
		alias("byte", Byte.class);
		alias("float", Float.class);
		alias("double", Double.class);
		alias("boolean", Boolean.class);
		alias("char", Character.class);
		alias("color", Color.class);
		alias("datetime", DateTime.class);
		alias("file", File.class);
		alias("list", CListDefault.class);
		alias("set", CSetDefault.class);
		alias("map", CMapDefault.class);
	}

	// --------------------------------------------------------------------
	// REGISTRATION
	// --------------------------------------------------------------------

	/**
	 * Register a name for a class. A class may have several names, all of which are read; the
	 * first registered is written.
	 * @param alias name
	 * @param c class
	 */
	public void alias(String alias, Class<?> c) {
		aliasToClass.put(alias, c);
		// put lets a reused alias name read as the newer class, while putIfAbsent keeps the first
		// alias of a class for writing.
		classToAlias.putIfAbsent(c, alias);
	}

	/**
	 * Register each class under its simple name
	 * @param classes classes to register
	 */
	public void process(Class<?>... classes) {
		for (Class<?> c : classes) {
			// Classes with the same simple name in different packages collide; the last one
			// registered is the one read.
			alias(c.getSimpleName(), c);
		}
	}

	/**
	 * Register a converter with version 0
	 * @param converter converter, asked before those registered earlier
	 */
	public void registerConverter(ReaderWriter converter) {
		registerConverter(converter, 0);
	}

	/**
	 * Register a converter
	 * @param converter converter, asked before those registered earlier
	 * @param version version of the converter's format; data written with a higher version is
	 *        refused
	 */
	public void registerConverter(ReaderWriter converter, int version) {
		converters.add(new Registration(converter, version));
	}

	/**
	 * @param c exact class read
	 * @param reader reader of the single value
	 */
	public void registerSingleValueReader(Class<?> c, SingleValueReader reader) {
		singleValueIO.register(c, reader);
	}

	/**
	 * @param c exact class written
	 * @param writer writer of the single value
	 */
	public void registerSingleValueWriter(Class<?> c, SingleValueWriter writer) {
		singleValueIO.register(c, writer);
	}

	private Registration converterFor(Class<?> c, boolean forWriting) {
		// Searching from the end lets later registrations override earlier ones.
		for (int i = converters.size() - 1; i >= 0; i--) {
			Registration r = converters.get(i);
			if (forWriting ? r.converter.canWrite(c) : r.converter.canRead(c)) {
				return r;
			}
		}
		return null;
	}

	private TypeAlias aliasFor(Class<?> c) {
		// Constants of an enum with a body have a subclass of the enum as class
		if (Enum.class.isAssignableFrom(c) && !c.isEnum()) {
			c = c.getSuperclass();
		}
		String alias = classToAlias.get(c);
		// A class without an alias is written as an "object" node with its full class name.
		return alias != null ? new TypeAlias(alias, null) : new TypeAlias(OBJECT_NODE, c.getName());
	}

	private Class<?> typeFor(String node, String typeTag) throws IOException {
		// The type attribute is only used on "object" nodes; on any other node it is ignored.
		if (OBJECT_NODE.equals(node) && typeTag != null) {
			try {
				// The class is loaded without being initialised, through IOSystem's own class
				// loader.
				return Class.forName(typeTag, false, IOSystem.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IOException("Unknown type '" + typeTag + "'", e);
			}
		}
		Class<?> c = aliasToClass.get(node);
		if (c == null) {
			throw new IOException("Unknown type alias '" + node + "'");
		}
		return c;
	}

	// --------------------------------------------------------------------
	// WRITING
	// --------------------------------------------------------------------

	/**
	 * Write an object to a stream as a zip file; the stream is flushed but not closed
	 * @param object object to write
	 * @param out stream to write to
	 * @throws IOException if the object cannot be written
	 */
	public void write(Object object, OutputStream out) throws IOException {
		write(object, out, null, null);
	}

	/**
	 * Write an object to a stream as a zip file; the stream is flushed but not closed
	 * @param object object to write
	 * @param out stream to write to
	 * @param metadata metadata to store beside the object, or null
	 * @param versions versions of the writing software, or null
	 * @throws IOException if the object cannot be written
	 */
	public void write(Object object, OutputStream out, Map<String, String> metadata, Versions versions)
			throws IOException {
		// out is never closed here; finish and flush are enough to complete the zip.
		BufferedOutputStream buffered = new BufferedOutputStream(out);
		final ZipOutputStream zip = new ZipOutputStream(buffered);
		// Closing this stream only flushes, so that Properties.store and converters closing their
		// stream do not close the zip. Bulk writes are forwarded whole, since FilterOutputStream
		// would otherwise write them byte by byte.
		final OutputStream entryStream = new FilterOutputStream(zip) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				zip.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		};
		// The metadata and versions entries precede the XML entry.
		if (metadata != null) {
			zip.putNextEntry(new ZipEntry(METADATA_ENTRY));
			toProperties(metadata).store(entryStream, null);
		}
		if (versions != null) {
			Map<String, String> v = new HashMap<String, String>();
			for (Map.Entry<String, Integer> e : versions.asMap().entrySet()) {
				v.put(e.getKey(), String.valueOf(e.getValue()));
			}
			zip.putNextEntry(new ZipEntry(VERSIONS_ENTRY));
			toProperties(v).store(entryStream, null);
		}
		zip.putNextEntry(new ZipEntry(XML_ENTRY));
		writeXML(object, entryStream, new DataSink() {
			public DataOutputStream create(String name, int majorVersion, int minorVersion) throws IOException {
				// Putting a new entry closes the current one, so data streams must only be created
				// by queued tasks, which run after all the XML is flushed.
				zip.putNextEntry(new ZipEntry(DATA_PREFIX + name));
				// Each data stream writes through the shared entry stream and ends when the next
				// entry is put or the zip is finished.
				DataOutputStream dos = new DataOutputStream(entryStream);
				// The header is the major and then the minor version as ints, which
				// createDataStream in Reading reads back.
				dos.writeInt(majorVersion);
				dos.writeInt(minorVersion);
				return dos;
			}
		});
		zip.finish();
		buffered.flush();
	}

	/**
	 * Write an object as plain XML, which cannot hold binary data streams; the stream is flushed
	 * but not closed
	 * @param object object to write
	 * @param out stream to write to
	 * @throws IOException if the object cannot be written
	 */
	public void writeToXMLStream(Object object, OutputStream out) throws IOException {
		writeXML(object, out, null);
	}

	private void writeXML(Object object, OutputStream out, DataSink sink) throws IOException {
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		// The declaration is written by hand to match the UTF-8 writer.
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		PrettyPrintWriter xml = new PrettyPrintWriter(w, new NoNameCoder());
		Writing writing = new Writing(xml, sink);
		try {
			writing.writeObject(object);
			// The XML must reach its entry in full before a queued task opens a data entry.
			xml.flush();
			writing.runQueue();
		} catch (RuntimeException e) {
			throw failure("Could not write " + object, e);
		}
		// w is flushed but not closed, so out stays open.
		w.flush();
	}

	private static Properties toProperties(Map<String, String> map) {
		Properties p = new Properties();
		for (Map.Entry<String, String> e : map.entrySet()) {
			// Null values are skipped because Properties rejects them.
			if (e.getValue() != null) {
				p.setProperty(e.getKey(), e.getValue());
			}
		}
		return p;
	}

	/** Turns a failure inside a converter or queued task into an IOException */
	private static IOException failure(String message, RuntimeException e) {
		Throwable cause = e;
		String reported = e.getMessage();
		// Runtime and reflection wrappers are unwrapped, so an IOException thrown inside (such as
		// one wrapped by createDataStream) is returned as it was.
		while (cause.getCause() != null
				&& (cause instanceof RuntimeException || cause instanceof InvocationTargetException)) {
			cause = cause.getCause();
			if (cause instanceof InvocationTargetException && cause.getCause() != null) {
				// The reflection wrapper has no message of its own: report what it wraps
				reported = cause.getCause().toString();
			}
		}
		if (cause instanceof IOException) {
			return (IOException) cause;
		}
		return new IOException(message + ": " + reported, e);
	}

	/** Creates binary data streams beside the XML */
	private interface DataSink {
		DataOutputStream create(String name, int majorVersion, int minorVersion) throws IOException;
	}

	/** Adds a version attribute to the first node started */
	private static final class VersionWriter extends WriterWrapper {
		private final int version;
		/**
		 * Only the first node that the converter starts carries the version; nodes nested in it do
		 * not.
		 */
		private boolean written = false;

		private VersionWriter(HierarchicalStreamWriter wrapped, int version) {
			super(wrapped);
			this.version = version;
		}

		@Override
		public void startNode(String name) {
			super.startNode(name);
			addVersion();
		}

		@Override
		@SuppressWarnings("rawtypes")
		public void startNode(String name, Class clazz) {
			super.startNode(name, clazz);
			addVersion();
		}

		private void addVersion() {
			if (!written) {
				written = true;
				addAttribute(VERSION_ATTRIBUTE, Integer.toString(version));
			}
		}
	}

	/**
	 * One write pass: reference ids, data ids and queued tasks are local to it.
	 */
	private final class Writing implements WriteContext {
		private final HierarchicalStreamWriter out;
		private final DataSink sink;
		private final Deque<HierarchicalStreamWriter> current = new ArrayDeque<HierarchicalStreamWriter>();
		private final Map<Object, String> ids = new IdentityHashMap<Object, String>();
		private final Deque<Runnable> queue = new ArrayDeque<Runnable>();
		private int nextDataId = 0;

		private Writing(HierarchicalStreamWriter out, DataSink sink) {
			this.out = out;
			this.sink = sink;
			current.push(out);
		}

		private void writeObject(Object object) {
			if (object == null) {
				out.startNode(NULL_NODE);
				out.endNode();
				return;
			}
			Registration r = converterFor(object.getClass(), true);
			if (r == null) {
				throw new IllegalArgumentException("No converter to write " + object.getClass().getName());
			}
			// The converter writes through the top of current, and so does startTypedNode, so a
			// versioned converter's typed node gets the version attribute.
			current.push(r.version > 0 ? new VersionWriter(out, r.version) : out);
			try {
				r.converter.write(object, current.peek(), this);
			} finally {
				current.pop();
			}
		}

		private void runQueue() {
			while (!queue.isEmpty()) {
				queue.poll().run();
			}
		}

		public void startTypedNode(Object object) {
			TypeAlias alias = aliasFor(object.getClass());
			current.peek().startNode(alias.getBase());
			if (alias.hasOptionalTag()) {
				current.peek().addAttribute(TYPE_ATTRIBUTE, alias.getTypeTag());
			}
		}

		public int startTypedDataNode(Object object) {
			startTypedNode(object);
			return getNextDataId(object);
		}

		public TypeAlias getAliasFor(Class<?> c) {
			return aliasFor(c);
		}

		public ReferenceCheck checkReference(Object object) {
			// The map is by identity: equal but distinct objects get separate ids. Ids are "0",
			// "1", ... in the order objects are first met.
			String id = ids.get(object);
			if (id != null) {
				return new ReferenceCheck(false, id);
			}
			id = Integer.toString(ids.size());
			ids.put(object, id);
			return new ReferenceCheck(true, id);
		}

		public int getNextDataId(Object object) {
			// Data ids count from 0 within each write; object is not used.
			return nextDataId++;
		}

		public void queue(Runnable task) {
			queue.add(task);
		}

		public DataOutputStream createDataStream(String name, int majorVersion, int minorVersion) {
			if (sink == null) {
				throw new IllegalStateException("Binary data '" + name + "' cannot be written to a plain XML stream");
			}
			try {
				return sink.create(name, majorVersion, minorVersion);
			} catch (IOException e) {
				// failure unwraps this back to the IOException.
				throw new RuntimeException(e);
			}
		}

		public void write(Prop<?> prop) {
			// The prop node is always written; a null value leaves it empty, which readProp reads
			// back as null.
			out.startNode(PROP_PREFIX + prop.getName().getString());
			Object value = prop.get();
			if (value != null) {
				writeObject(value);
			}
			out.endNode();
		}
	}

	// --------------------------------------------------------------------
	// READING
	// --------------------------------------------------------------------

	/**
	 * Read an object from a file, using the zip index
	 * @param file file to read
	 * @return the object read
	 * @throws IOException if the file cannot be read
	 */
	public Object read(File file) throws IOException {
		return read(file, true);
	}

	/**
	 * Read an object from a file of a given class
	 * @param <T> the class
	 * @param file file to read
	 * @param c the class
	 * @return the object read
	 * @throws IOException if the file cannot be read or holds another class
	 */
	public <T> T read(File file, Class<T> c) throws IOException {
		Object o = read(file);
		if (!c.isInstance(o)) {
			throw new IOException("File " + file.getName() + " does not contain a " + c.getSimpleName());
		}
		return c.cast(o);
	}

	/**
	 * Read an object from a file
	 * @param file file to read
	 * @param useIndex true to find the entries through the zip's index, false to read the whole
	 *        file in order, which also reads a file whose index is missing
	 * @return the object read
	 * @throws IOException if the file cannot be read
	 */
	public Object read(File file, boolean useIndex) throws IOException {
		if (!useIndex) {
			// This path reads every entry into memory and needs no zip index.
			InputStream in = new FileInputStream(file);
			try {
				return read(in);
			} finally {
				in.close();
			}
		}
		// ZipFile relies on the zip's index at the end of the file.
		final ZipFile zip = new ZipFile(file);
		try {
			ZipEntry xml = zip.getEntry(XML_ENTRY);
			if (xml == null) {
				throw new IOException("File " + file.getName() + " contains no data");
			}
			// Data streams are read from the open zip; readXML runs the queued tasks before
			// returning, so they finish before the zip is closed.
			return readXML(zip.getInputStream(xml), new DataSource() {
				public InputStream open(String name) throws IOException {
					ZipEntry e = zip.getEntry(DATA_PREFIX + name);
					return e == null ? null : zip.getInputStream(e);
				}
			});
		} finally {
			zip.close();
		}
	}

	/**
	 * Read an object from a stream holding a zip file, in order
	 * @param in stream to read, not closed
	 * @return the object read
	 * @throws IOException if the stream cannot be read
	 */
	private Object read(InputStream in) throws IOException {
		final Map<String, byte[]> entries = new HashMap<String, byte[]>();
		ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
		ZipEntry e;
		while ((e = zip.getNextEntry()) != null) {
			// Each entry is read whole into memory; if two entries share a name, the later one
			// wins.
			entries.put(e.getName(), zip.readAllBytes());
		}
		byte[] xml = entries.get(XML_ENTRY);
		if (xml == null) {
			throw new IOException("No data found");
		}
		return readXML(new ByteArrayInputStream(xml), new DataSource() {
			public InputStream open(String name) {
				byte[] data = entries.get(DATA_PREFIX + name);
				return data == null ? null : new ByteArrayInputStream(data);
			}
		});
	}

	/**
	 * Read an object from plain XML
	 * @param in stream to read, not closed
	 * @return the object read
	 * @throws IOException if the stream cannot be read
	 */
	public Object readFromXMLStream(InputStream in) throws IOException {
		return readXML(in, null);
	}

	/**
	 * Reads holding the prop system's lock, so that no task (such as an analysis started by its
	 * object's constructor) reads the objects before their binary data, queued after the XML, is
	 * in place, and listeners hear of the changes once the whole graph is read
	 */
	private Object readXML(InputStream in, DataSource source) throws IOException {
		Reading reading = new Reading(driver.createReader(in), source);
		// The lock is held over both the XML and the queued tasks, and released even on failure.
		Props.acquire();
		try {
			Object object = reading.readObject();
			reading.runQueue();
			return object;
		} catch (RuntimeException e) {
			throw failure("Could not read data", e);
		} finally {
			Props.release();
		}
	}

	/**
	 * Read the metadata stored in a file
	 * @param file file to read
	 * @return the metadata, empty if the file holds none or cannot be read
	 */
	public static Properties readMetadata(File file) {
		Properties p = new Properties();
		try {
			ZipFile zip = new ZipFile(file);
			try {
				ZipEntry e = zip.getEntry(METADATA_ENTRY);
				if (e != null) {
					InputStream in = zip.getInputStream(e);
					p.load(in);
					in.close();
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			// No metadata
		}
		return p;
	}

	/**
	 * Copy an object by writing and reading it
	 * @param <T> class of the object
	 * @param object object to copy
	 * @return the copy
	 */
	@SuppressWarnings("unchecked")
	public <T> T duplicate(T object) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			write(object, out);
			// The copy goes through a full zip in memory, binary data included; failures become
			// RuntimeExceptions.
			return (T) read(new ByteArrayInputStream(out.toByteArray()));
		} catch (IOException e) {
			throw new RuntimeException("Could not duplicate " + object, e);
		}
	}

	/** Finds binary data streams beside the XML */
	private interface DataSource {
		InputStream open(String name) throws IOException;
	}

	/**
	 * One read pass: references and queued tasks are local to it.
	 */
	private final class Reading implements ReadContext {
		private final HierarchicalStreamReader in;
		private final DataSource source;
		private final Deque<Class<?>> types = new ArrayDeque<Class<?>>();
		/**
		 * Keyed by the string ids that checkReference writes.
		 */
		private final Map<String, Object> references = new HashMap<String, Object>();
		private final Deque<Runnable> queue = new ArrayDeque<Runnable>();

		private Reading(HierarchicalStreamReader in, DataSource source) {
			this.in = in;
			this.source = source;
		}

		private Object readObject() throws IOException {
			String node = in.getNodeName();
			if (NULL_NODE.equals(node)) {
				return null;
			}
			Class<?> type = typeFor(node, in.getAttribute(TYPE_ATTRIBUTE));
			Registration r = converterFor(type, false);
			if (r == null) {
				throw new IOException("No converter to read " + type.getName());
			}
			String version = in.getAttribute(VERSION_ATTRIBUTE);
			// A node without a version attribute is always accepted. A version that is not a
			// number throws NumberFormatException, which failure turns into an IOException.
			if (version != null && Integer.parseInt(version) > r.version) {
				throw new IOException("'" + node + "' was written in version " + version
						+ " of its format, newer than the supported version " + r.version
						+ "; it needs a newer version of the software");
			}
			// types lets the converter ask for the class being read; nested reads push their own
			// and pop it afterwards.
			types.push(type);
			try {
				return r.converter.read(in, this);
			} finally {
				types.pop();
			}
		}

		private void runQueue() {
			while (!queue.isEmpty()) {
				queue.poll().run();
			}
		}

		public Class<?> getType() {
			return types.peek();
		}

		public Object readProp() throws IOException {
			// An empty prop node reads as null, the same as a prop written with a null value.
			if (!in.hasMoreChildren()) {
				return null;
			}
			in.moveDown();
			try {
				return readObject();
			} finally {
				in.moveUp();
			}
		}

		public Object getReference(String id) {
			// containsKey tells an id recorded with a null object apart from an unknown id.
			if (!references.containsKey(id)) {
				throw new IllegalStateException("Reference to unknown id " + id);
			}
			return references.get(id);
		}

		public void addReference(String id, Object object) {
			references.put(id, object);
		}

		public void queue(Runnable task) {
			queue.add(task);
		}

		public DataInputStreamAndFormatID createDataStream(String name, String formatName) {
			if (source == null) {
				// Plain XML, or a stream missing from the zip, gives null; converters must cope
				// with that.
				return null;
			}
			try {
				InputStream stream = source.open(name);
				if (stream == null) {
					return null;
				}
				DataInputStream dis = new DataInputStream(new BufferedInputStream(stream));
				int major = dis.readInt();
				int minor = dis.readInt();
				return new DataInputStreamAndFormatID(dis, new DataFormatID(formatName, major, minor));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// --------------------------------------------------------------------
	// COLLECTIONS
	// --------------------------------------------------------------------

	/**
	 * Writes any list, set or map as a node of its elements (a map as "entry" nodes of key and
	 * value), named by the alias of its class where the class has one, and read back as that
	 * class; otherwise named "list", "set" or "map", read back as {@link CListDefault},
	 * {@link CSetDefault} or {@link CMapDefault}
	 */
	private final class CollectionIO implements ReaderWriter {

		public boolean canWrite(Class<?> c) {
			return List.class.isAssignableFrom(c) || Set.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c);
		}

		public boolean canRead(Class<?> c) {
			return canWrite(c);
		}

		public void write(Object o, HierarchicalStreamWriter output, WriteContext context) {
			Writing writing = (Writing) context;
			// Only the exact class is looked up, so a subclass without its own alias is written
			// under the generic name.
			String alias = classToAlias.get(o.getClass());
			if (o instanceof Map) {
				output.startNode(alias != null ? alias : "map");
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					output.startNode("entry");
					writing.writeObject(e.getKey());
					writing.writeObject(e.getValue());
					output.endNode();
				}
			} else {
				// canWrite admits only lists, sets and maps, so any non-list collection here is a
				// set.
				output.startNode(alias != null ? alias : o instanceof List ? "list" : "set");
				for (Object e : (Collection<?>) o) {
					writing.writeObject(e);
				}
			}
			output.endNode();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Object read(HierarchicalStreamReader input, ReadContext context) throws IOException {
			Reading reading = (Reading) context;
			Object created;
			try {
				// The class read needs a public no-argument constructor; the generic names are
				// read back through their aliases as CListDefault, CSetDefault and CMapDefault.
				created = context.getType().getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
			if (created instanceof Map) {
				Map map = (Map) created;
				while (input.hasMoreChildren()) {
					// Layout: an "entry" node holding the key node and then the value node.
					input.moveDown();
					input.moveDown();
					Object key = reading.readObject();
					input.moveUp();
					input.moveDown();
					Object value = reading.readObject();
					input.moveUp();
					input.moveUp();
					// Entries are put in the order written; a repeated key keeps the later value.
					map.put(key, value);
				}
				return map;
			}
			Collection collection = (Collection) created;
			while (input.hasMoreChildren()) {
				input.moveDown();
				collection.add(reading.readObject());
				input.moveUp();
			}
			return collection;
		}
	}
}
