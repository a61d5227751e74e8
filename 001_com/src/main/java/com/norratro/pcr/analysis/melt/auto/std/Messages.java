/*
 * Looks up localized strings for this package from one resource bundle, loaded once with
 * UTF8Control; a missing key returns the key wrapped in exclamation marks instead of throwing, so
 * key "x.name" gives "!x.name!".
 */
package com.norratro.pcr.analysis.melt.auto.std;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

@SuppressWarnings("nls")
public class Messages
{
    
    private static final String BUNDLE_NAME = "com.norratro.pcr.analysis.melt.auto.std.messages";
    
    private static final ResourceBundle RESOURCE_BUNDLE =
                    ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());
    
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
            return '!' + key + '!';
        }
    }
}
