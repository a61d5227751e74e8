/*
 * Formats one object as the text stored for its single value.
 */
package org.tornetro.io.rw.common;

public interface SingleValueWriter
{
	String write(Object object);
}
