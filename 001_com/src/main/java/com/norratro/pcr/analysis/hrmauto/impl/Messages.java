package com.norratro.pcr.analysis.hrmauto.impl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Provides programmatic access to the messages properties file, i.e. supplies
 * values for external strings based on keys.
 * 
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.norratro.pcr.analysis.hrmauto.impl.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
			BUNDLE_NAME,
			new UTF8Control()
	);

	private Messages() {}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Missing keys come back wrapped in exclamation marks instead of throwing, so absent
			// translations show up visibly in the interface.
			return '!' + key + '!';
		}
	}
}
