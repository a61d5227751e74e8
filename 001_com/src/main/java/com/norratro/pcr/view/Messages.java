/*
 * Loads the "com.norratro.pcr.view.messages" resource bundle once with a UTF-8 control and looks
 * up UI strings by key. A missing key returns a marked fallback string rather than throwing.
 */
package com.norratro.pcr.view;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Static class which provides access to external message strings
 */
public class Messages
{
    private static final String BUNDLE_NAME = "com.norratro.pcr.view.messages";
    /**
     * Loaded during class initialization; if the bundle itself cannot be found, getBundle throws
     * MissingResourceException at that point.
     */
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
        } catch (MissingResourceException e)
        {
            // A missing key comes back wrapped in '!' so the gap shows in the UI, e.g. "foo"
            // becomes "!foo!".
            return '!' + key + '!';
        }
    }
}
