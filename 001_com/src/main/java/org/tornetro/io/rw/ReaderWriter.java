/*
 * Combines XML reading and writing with checks of which classes each side handles.
 */
package org.tornetro.io.rw;

public interface ReaderWriter extends XMLReader, XMLWriter {
	boolean canWrite(Class<?> c);
	boolean canRead(Class<?> c);
}
