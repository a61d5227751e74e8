/*
 * Looks up localized strings for this package from one resource bundle, which is loaded once at
 * class initialization through a UTF8Control.
 */
package com.norratro.pcr.view.analysis;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Simple internationalized messages using a standard property bundle
 * 
 * 
 */
public class Messages
{
	private static final String BUNDLE_NAME = "com.norratro.pcr.view.analysis.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = 
		ResourceBundle.getBundle(
			BUNDLE_NAME,
			new UTF8Control());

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
			// A missing key yields the key between exclamation marks, for example
			// "!AnalysisRenderer.error!", so a gap shows in the UI instead of an exception.
			return '!' + key + '!';
		}
	}
}
