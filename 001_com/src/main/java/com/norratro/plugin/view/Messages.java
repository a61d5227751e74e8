/*
 * Looks up translated UI strings from a resource bundle read as UTF-8 and loaded once when the
 * class initialises; a missing key yields the key wrapped in exclamation marks, such as !foo!.
 */
package com.norratro.plugin.view;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
    private static final String BUNDLE_NAME = "com.norratro.plugin.view.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME, new UTF8Control());

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
