package com.norratro.pcr.driver.impl.real.view;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * <p>
 * Class to give access to localised resource bundle for driver.impl.real.view
 * package.
 * </p>
 * <p>
 * To access strings use <tt>Messages.getString(key)</tt>
 * </p>
 */
public class Messages
{
    /** Name of localised resource bundle */
    private static final String BUNDLE_NAME = "com.norratro.pcr.driver.impl.real.view.messages"; //$NON-NLS-1$
    
    /** Obtaining ResourceBundle from properties files */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());
    
    /**
     * Construct
     */
    private Messages()
    {
        // Hidden constructor
    }
    
    /**
     * @param key to access
     * @return String from localised resource bundle
     */
    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key comes back wrapped as !key! instead of throwing, so absent
            // translations stay visible in the UI.
            return '!' + key + '!';
        }
    }
}
