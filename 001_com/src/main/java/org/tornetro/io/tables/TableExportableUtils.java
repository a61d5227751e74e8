/*
 * Turns true into a U+2714 check mark, which the LaTeX target replaces with \checkmark.
 */
package org.tornetro.io.tables;

public class TableExportableUtils
{
	public static String booleanAsCheckmark(boolean value)
	{
		return value ? "\u2714" : "";
	}
}
