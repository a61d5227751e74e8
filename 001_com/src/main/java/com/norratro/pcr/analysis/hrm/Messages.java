/*
 * Looks up package text by key from a UTF-8 resource bundle loaded once when the class is first
 * used. A missing key returns the key between exclamation marks instead of throwing.
 */
package com.norratro.pcr.analysis.hrm;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * <p>Messages for use throughout the package</p>
 */
public class Messages
{
    private static final String BUNDLE_NAME = "com.norratro.pcr.analysis.hrm.messages"; //$NON-NLS-1$

	/**
	 * If the bundle cannot be found, getBundle throws during class initialisation, so the first
	 * getString call fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	/**
	 * Private so only the static lookup is used.
	 */
	private Messages()
	{
		
	}

	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// Example: a missing "MeltHRMPlugin.name" returns "!MeltHRMPlugin.name!".
			return '!' + key + '!';
		}
	}

}
