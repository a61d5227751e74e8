/*
 * Looks up localized strings in a resource bundle that is loaded once, when the class initializes,
 * using the UTF8Control reader.
 */
package com.norratro.pcr.project;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
    private static final String BUNDLE_NAME = "com.norratro.pcr.project.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE =
        ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back as the key in exclamation marks, so "foo" gives "!foo!" and
            // no exception is thrown.
            return '!' + key + '!';
        }
    }
}
