/*
 * A Page that differs only in reporting "SubPage" from toString.
 */
package org.tornetro.io.tables;

import java.awt.Graphics2D;

class SubPage extends Page
{
	@Override
	public String toString()
	{
		return "SubPage";
	}
	
	public SubPage(Graphics2D g2d)
	{
		super(g2d);
	}
}
