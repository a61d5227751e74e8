/*
 * Parses one text value into an object of the registered type.
 */
package org.tornetro.io.rw.common;

public interface SingleValueReader
{
	Object read(String value);
}
