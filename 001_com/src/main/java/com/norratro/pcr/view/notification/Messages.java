/*
 * Looks up localized UI strings in one bundle, loaded once at class initialization through a UTF-8
 * control.
 */
package com.norratro.pcr.view.notification;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.view.notification.messages";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME, new UTF8Control());
	private Messages() {
	}
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns a marker instead of throwing; for example, key x yields !x!,
			// so the gap shows in the UI.
			return '!' + key + '!';
		}
	}
}
