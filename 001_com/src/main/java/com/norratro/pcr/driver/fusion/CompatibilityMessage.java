package com.norratro.pcr.driver.fusion;

import javax.swing.Icon;

import org.tornetro.properties.change.Immutable;

/**
 * A note on the compatibility of fused runs, listed with their phases and problems.
 */
public class CompatibilityMessage implements Immutable
{
	/** Title, shown in bold */
	public final String title;
	
	/** Text, as HTML */
	public final String text;
	
	/** Illustration */
	public final Icon icon;

	/**
	 * The icon is kept as passed, not copied; no argument is checked for null.
	 */
	public CompatibilityMessage(String title, String text, Icon icon)
	{
		this.title = title;
		this.text = text;
		this.icon = icon;
	}
}
