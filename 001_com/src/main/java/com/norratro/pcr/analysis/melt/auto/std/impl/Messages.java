/*
 * Looks up localised strings in a resource bundle loaded once, when the class initialises, through
 * a UTF-8 control; a missing key comes back wrapped in exclamation marks instead of throwing.
 */
package com.norratro.pcr.analysis.melt.auto.std.impl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages
    {
    private static final String BUNDLE_NAME = "com.norratro.pcr.analysis.melt.auto.std.impl.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME, new UTF8Control());

    private Messages()
        {

        }

    public static String getString(String key)
        {
            try
                {
                    return RESOURCE_BUNDLE.getString(key);
                }
            catch (MissingResourceException e)
                {
                    // For example, a missing key "title" yields "!title!".
                    return '!' + key + '!';
                }
        }
    }
