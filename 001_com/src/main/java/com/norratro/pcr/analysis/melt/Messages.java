package com.norratro.pcr.analysis.melt;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Provides access to internationalised messages for this package.
 * 
 */
public class Messages
{

	/** Bundle name */
	private static final String BUNDLE_NAME = "com.norratro.pcr.analysis.melt.messages"; //$NON-NLS-1$
	
	/** To be filled with the resource bundle */
	private static final ResourceBundle RESOURCE_BUNDLE = 
		ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	/**
	 * Prevents instantiation.
	 */
	private Messages()
	{
	}
	
	/** Returns the string with the given key. */
	public static String getString(String key)
	{
		// Lookups go through the bundle built once when this class loads.
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key returns the key wrapped in exclamation marks, for example "!name!" for
			// "name", so a gap shows in the UI and does not throw.
			return '!' + key + '!';
		}
	}
}
