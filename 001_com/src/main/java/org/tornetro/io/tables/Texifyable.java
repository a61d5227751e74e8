/*
 * Objects that render themselves as LaTeX text; the LaTeX target uses this text as its icon cache
 * key.
 */
package org.tornetro.io.tables;

public interface Texifyable
{
	public abstract String toLaTeX();
}
