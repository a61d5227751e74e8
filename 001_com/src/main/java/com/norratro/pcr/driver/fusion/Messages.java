/*
 * Looks up localized strings from one UTF-8 resource bundle, loaded once when the class
 * initialises.
 */
package com.norratro.pcr.driver.fusion;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.driver.fusion.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = 
			ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped as !key! instead of throwing.
			return '!' + key + '!';
		}
	}
}
