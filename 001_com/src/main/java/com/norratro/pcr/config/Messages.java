package com.norratro.pcr.config;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Access to localised strings in the messages bundle, decoded through UTF8Control.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.norratro.pcr.config.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME,
			new UTF8Control());

    private Messages() {
    }

    /**
     * Get a message with key {@code key}. If not found,
     * a string "!" + key + "!" is returned.
     * 
     * @param key
     *            key of message
     * @return message with key {@code key}
     */
    public static String getString(String key) {
        try {
        	return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
        	// A missing key never throws; it shows up in the user interface as !key!, which makes
        	// it easy to spot.
        	return '!' + key + '!';
        }
    }
}
