package org.tornetro.io.tables;

/**
 * Lets a value choose its own text in an exported table.
 */
public interface TableExportableValue
{
	/**
	 * Convert the value to a string for
	 * use in an exported table
	 */
	public String toTableString();
}
