/*
 * Looks up user-facing text for this package from one resource bundle, which is loaded once and
 * read as UTF-8.
 */
package com.norratro.pcr.view.analysis.hrmauto;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Look up Strings from resource bundles
 *
 */
public class Messages {
	
	private static final String BUNDLE_NAME = "com.norratro.pcr.view.analysis.hrmauto.messages";

	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(BUNDLE_NAME,new UTF8Control());

	private Messages() {}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not throw; it comes back marked, so "title" shows as "!title!".
			return '!' + key + '!';
		}
	}
}
