/*
 * Looks up localized text and integers for the run views in a resource bundle that is loaded once
 * with UTF8Control. getString tolerates a missing key, but getInt fails on a missing key or a bad
 * value.
 */
package com.norratro.pcr.view.run;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.view.run.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped in exclamation marks, so "foo" shows as "!foo!" on
			// screen instead of throwing.
			return '!' + key + '!';
		}
	}
	
	public static int getInt(String key) {
		try {
			String resource = RESOURCE_BUNDLE.getString(key);
			try {
				// A key that exists but holds non-numeric text hits the inner catch and reports
				// the value it got.
				return Integer.parseInt(resource);
			} catch (NumberFormatException f) {
				throw new RuntimeException("Invalid resource for key '" + key + "', expected an integer but got '" + resource + "'");
			}
		} catch (MissingResourceException e) {
			throw new RuntimeException("Missing resource for key '" + key + "'");
		}
	}
}
