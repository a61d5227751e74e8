package com.norratro.pcr.project.report;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Provides system messages, e.g. for errors, for all of Project
 *
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.norratro.pcr.project.report.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
		BUNDLE_NAME, new UTF8Control());

	private Messages() {}

	/**
	 * Retrieve a message with the given key.
	 * @param key
	 * @return
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key gives the key between '!' marks instead of an exception, so it shows
			// up in the UI.
			return '!' + key + '!';
		}
	}
}
