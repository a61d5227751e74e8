/*
 * Reads and writes Bean objects as XML elements whose children are the bean's persisted
 * properties, with a bean met again written as a reference to its id. On reading, all properties
 * are collected first, then used to pick and call a constructor annotated with Using, and what is
 * left is set through the bean's property list. An optional DataStreamIODelegate adds a binary
 * side stream, handled by runnables queued on the context.
 */
package org.tornetro.io.rw.common;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.tornetro.bean.Bean;
import org.tornetro.info.PropEditability;
import org.tornetro.io.DataInputStreamAndFormatID;
import org.tornetro.io.ReadContext;
import org.tornetro.io.ReferenceCheck;
import org.tornetro.io.Thunk;
import org.tornetro.io.TypeAlias;
import org.tornetro.io.Using;
import org.tornetro.io.WriteContext;
import org.tornetro.io.rw.DataStreamIODelegate;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.SimpleIO;
import org.tornetro.io.rw.XMLReader;
import org.tornetro.io.rw.XMLWriter;
import org.tornetro.properties.Prop;

public class BeanIO
{

	private static class BeanXMLReader implements XMLReader
	{

		private DataStreamIODelegate delegate = null;

		private BeanXMLReader(DataStreamIODelegate delegate) {
			this.delegate = delegate;
		}

		public Object read(HierarchicalStreamReader reader, ReadContext context) throws IOException
		{
			try {

				// A ref attribute means this bean was already read under that id, so the stored
				// instance is returned and the node's children are not read.
				for (int i = 0; i < reader.getAttributeCount(); i++) {
					if (reader.getAttributeName(i).equals("ref")) {
						return context.getReference(reader.getAttribute(i));
					}
				}

				String id = reader.getAttribute("id");
				String dataID = null;
				if (delegate != null) {
					dataID = reader.getAttribute("data");
				}

				// Collects each child by node name; the constructor and property lookups below
				// expect names of the form p:propertyName.
				Map<String, Object> map = new HashMap<String, Object>();

				while (reader.hasMoreChildren()) {
					reader.moveDown();
					Object obj = context.readProp();
					map.put(reader.getNodeName(), obj);
					reader.moveUp();
				}

				final Thunk<Bean> bean = new Thunk<Bean>();

				Constructor<?> bestConstructor = null;
				int bestOK = Integer.MIN_VALUE;
				Constructor<?> halfConstructor = null;
				int halfBad = Integer.MAX_VALUE;

				// A constructor whose named arguments are all present wins, the most arguments
				// first and the first found on a tie; otherwise the one with the fewest missing
				// names is the fallback. With p:a and p:b read, Using(a) scores 1 and Using(a,b)
				// scores 2, so Using(a,b) is chosen, while Using(a,c) could only be the fallback
				// with one missing name.
				for (Constructor<?> c : context.getType().getDeclaredConstructors()) {

					if (c.isAnnotationPresent(Using.class)) {
						Using u = c.getAnnotation(Using.class);
						String[] args = u.value();

						int ok = 0;
						int bad = 0;
						for (int i = 0; i < args.length; i++) {
							if (map.containsKey("p:" + args[i])) {
								ok++;
							} else {
								bad++;
							}
						}
						if (bad == 0) {
							if (ok > bestOK) {
								bestOK = ok;
								bestConstructor = c;
							}
						} else {
							if (bad < halfBad) {
								halfBad = bad;
								halfConstructor = c;
							}
						}
					}

				}

				Constructor<?> c = null;
				if (bestConstructor != null) {
					c = bestConstructor;
				} else if (halfConstructor != null) {
					c = halfConstructor;
				}

				if (c != null) {
					Using u = c.getAnnotation(Using.class);
					String[] args = u.value();
					Object[] constructorArgs = new Object[args.length];
					for (int i = 0; i < constructorArgs.length; i++) {
						// Removing the values keeps the property loop below from setting them
						// again; a name absent from the map gives a null argument.
						constructorArgs[i] = map.remove("p:" + args[i]);
					}
					c.setAccessible(true);
					bean.set((Bean) c.newInstance(constructorArgs));
				}

				if (bean.get() == null) {
					// With no usable Using constructor, the bean needs a public no-argument
					// constructor.
					bean.set((Bean) context.getType().getConstructor().newInstance());
				}

				// Sets each remaining value whose name matches a property of the bean; unmatched
				// entries are ignored.
				for (Prop p : bean.get().features().getList()) {
					if (map.containsKey("p:" + p.getName().getString())) {
						p.set(map.get("p:" + p.getName().getString()));
					}
				}

				if (delegate != null) {
					final DataInputStreamAndFormatID data = context.createDataStream(
							dataID, dataID.split(":")[0]);
					if (data == null) {
						throw new RuntimeException("Couldn't find data");
					}

					// The binary read is deferred to the context's queue, so the bean returned
					// below may not yet hold that content.
					context.queue(new Runnable() {

						public void run() {
							try {
								delegate.read(bean.get(), data);
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
						}
					});
				}
				// The id is registered only after the children are read and the bean is built.
				context.addReference(id, bean.get());
				return bean.get();
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (SecurityException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}

		}
	}

	private static class BeanXMLWriter implements XMLWriter
	{

		private DataStreamIODelegate delegate = null;

		private BeanXMLWriter(DataStreamIODelegate delegate) {
			this.delegate = delegate;
		}

		public void write(final Object obj, HierarchicalStreamWriter writer, final WriteContext context)
		{
			// The element name comes from the class alias, with a type attribute only when the
			// alias has an optional tag.
			TypeAlias te = context.getAliasFor(obj.getClass());
			writer.startNode(te.getBase());
			if (te.hasOptionalTag())
				writer.addAttribute("type", te.getTypeTag());

			ReferenceCheck rc = context.checkReference(obj);
			// A bean already seen in this write becomes an empty element with a ref attribute,
			// which the reader maps back to the same instance.
			if (rc.isNew()) {
				Bean bean = (Bean) obj;

				Constructor<?>[] cArray = bean.getClass().getDeclaredConstructors();
				// Collects the names listed in any Using constructor, so read-only properties a
				// constructor takes are still written.
				Set<String> excludeSet = new HashSet<String>();
				for (Constructor<?> c : cArray) {
					if (c.isAnnotationPresent(Using.class)) {
						c.setAccessible(true);
						Using u = c.getAnnotation(Using.class);
						excludeSet.addAll(Arrays.asList(u.value()));
					}
				}

				writer.addAttribute("id", rc.getValue());

				final int dataID;
				// The data attribute uses the form delegateName:dataID, and the binary write is
				// queued on the context rather than done inline.
				if (delegate != null) {
					dataID = context.getNextDataId(obj);
					writer.addAttribute("data", delegate.getName() + ":" + dataID);
					context.queue(new Runnable() {

						public void run() {
							DataOutputStream dos = context.createDataStream(delegate.getName() + ":" + dataID, delegate.getMajorVersion(), delegate.getMinorVersion());
							try {
								delegate.write(obj, dos);
								dos.flush();
							} catch (IOException e) {
								throw new RuntimeException(e);
							} finally {
								try {
									dos.flush();
								} catch (IOException e) {
								}
							}
						}
					});
				}

				// A property is written if it is editable or named in a Using constructor, unless
				// it carries Do not persist metadata.
				for (Prop<?> p : bean.features().getList()) {
					if (p
							.getEditability() != PropEditability.READ_ONLY || excludeSet.contains(p.getName().getString()))
					{
						if (!p.features().hasMetadata("Do not persist")) {
							context.write(p);
						}
					}
				}
			} else {
				writer.addAttribute("ref", rc.getValue());
			}

			writer.endNode();
		}
	}

	public static ReaderWriter create()
	{
		// Without a delegate this matches any Bean and writes no data stream.
		return new SimpleIO(Bean.class, new BeanXMLReader(null), new BeanXMLWriter(null));
	}

	public static ReaderWriter create(Class<?> c, DataStreamIODelegate delegate)
	{
		// With a delegate, only c and its subclasses are matched.
		return new SimpleIO(c, new BeanXMLReader(delegate), new BeanXMLWriter(delegate));
	}

}
