/*
 * Looks up temperature-view strings in a resource bundle loaded once through a UTF-8 control, and
 * marks any key the bundle lacks.
 */
package com.norratro.pcr.view.temperature;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages
{
	
	private static final String BUNDLE_NAME =
		"com.norratro.pcr.view.temperature.messages"; //$NON-NLS-1$
	
	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());
	
	private Messages()
	{
	}
	
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
			
		}
		catch(MissingResourceException e)
		{
			// A missing key "abc" comes back as "!abc!" rather than throwing, so untranslated text
			// shows on screen.
			return '!' + key + '!';
			
		}
		
	}
	
}
