/*
 * Looks up localized strings in this package's messages bundle, which is loaded once through
 * UTF8Control. A missing key comes back wrapped in exclamation marks instead of throwing.
 */
package com.norratro.pcr.view.analysis.melt.auto.std;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.view.analysis.melt.auto.std.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
