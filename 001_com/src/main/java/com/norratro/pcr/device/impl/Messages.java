/*
 * Looks up this package's localized strings from a UTF-8 resource bundle, loaded once when the
 * class initializes.
 */
package com.norratro.pcr.device.impl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {

	private static final String BUNDLE_NAME = "com.norratro.pcr.device.impl.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE =
			ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns marked text, such as "!USBUtils.ok!", instead of throwing.
			return '!' + key + '!';
		}
	}
}
