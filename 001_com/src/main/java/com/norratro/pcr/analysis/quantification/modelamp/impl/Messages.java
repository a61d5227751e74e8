/*
 * Looks up localized text for this package from a UTF-8 resource bundle, which is loaded once when
 * the class initializes. A key missing from the bundle does not throw; it comes back wrapped in
 * exclamation marks.
 */
package com.norratro.pcr.analysis.quantification.modelamp.impl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages
{
    private static final String BUNDLE_NAME = "com.norratro.pcr.analysis.quantification.modelamp.impl.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE =
            ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

    private Messages()
    {}

    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            // For example, a missing key "X.name" yields "!X.name!", so the missing key is visible
            // in the UI instead of failing.
            return '!' + key + '!';
        }
    }
}
