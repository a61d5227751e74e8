package org.tornetro.view;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Message accessor
 * 
 */
public class Messages {

	private static final String BUNDLE_NAME = "org.tornetro.view.messages"; //$NON-NLS-1$

	/**
	 * Properties are read through UTF8Control. Loading fails when this class initialises if the
	 * bundle is missing.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	/**
	 * No instances; all lookups go through the static getString.
	 */
	private Messages() {}

	/**
	 * Get string from given key
	 * 
	 * @param key
	 * @return corresponding string
	 */
	public static String getString(String key) {
		try {
			// A null key is not caught here: ResourceBundle.getString throws NullPointerException
			// for it.
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in '!' rather than throwing, so untranslated
			// text stays visible in the UI.
			return '!' + key + '!';
		}
	}
}
