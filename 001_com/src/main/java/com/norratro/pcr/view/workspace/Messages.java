package com.norratro.pcr.view.workspace;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Methods for accessing String resources and performing minimalistic internationalisation via a
 * ResourceBundle.
 * 
 */
public class Messages
{

	/** Name of the resource bundle to be used as the source for internationalised Strings */
	private static final String BUNDLE_NAME = "com.norratro.pcr.view.workspace.messages";

	/**
	 * ResourceBundle to lookup strings in for language binding
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME,
			new UTF8Control());

	/**
	 * Private constructor: never instantiated
	 */
	private Messages()
	{
	}

	/**
	 * @param key Key of string to resolve via ResourceBundle
	 * @return String requested, or if string not found, then the key surrounded by '!'.
	 */
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key gives the key wrapped in '!', e.g. "!title!", rather than throwing, so
			// untranslated text shows plainly on screen.
			return '!' + key + '!';
		}
	}
}
