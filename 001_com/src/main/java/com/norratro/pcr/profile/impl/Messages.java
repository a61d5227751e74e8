package com.norratro.pcr.profile.impl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Class to load language strings from bundles.
 */
public class Messages
{

	/**
	 * Name of bundle to load
	 */
	private static final String BUNDLE_NAME = "com.norratro.pcr.profile.impl.messages";

	/**
	 * {@link ResourceBundle} to load messages from
	 */
	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	/**
	 * Private constructor, not instantiable.
	 */
	private Messages()
	{
	}

	/**
	 * Get a translated string.
	 * @param key Unique key defining the message.
	 * @return Translated string, or !key! if one can't be found.
	 */
	public static String getString(String key)
	{
		try
		{
			// The bundle is loaded once, when the class is initialised; a missing bundle fails
			// there, not on each call.
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key yields "!key!" instead of throwing, so untranslated text is visible in
			// the UI. For example, "melt_phase" becomes "!melt_phase!".
			return '!' + key + '!';
		}
	}
}
