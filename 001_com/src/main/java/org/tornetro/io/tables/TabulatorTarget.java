/*
 * Receives table content cell by cell, indexed by table and column, with an icon and text, plus
 * notes and table breaks.
 */
package org.tornetro.io.tables;

import javax.swing.Icon;

public interface TabulatorTarget
{
	public abstract void addHeader(int tableIndex, int collIndex, Icon icon,
			String text);

	public abstract void addCell(int tableIndex, int collIndex, Icon icon,
			String text);

	public abstract void newTable();

	public abstract void addNote(int collIndex, String note);
}
