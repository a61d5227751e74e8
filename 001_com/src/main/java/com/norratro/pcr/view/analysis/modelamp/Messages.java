package com.norratro.pcr.view.analysis.modelamp;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Gets resources from messages.properties and messages_something.propeties,
 * for different locales. These contain the localised messages for text to be
 * displayed.
 */
public class Messages {
   private static final String BUNDLE_NAME =
         "com.norratro.pcr.view.analysis.modelamp.messages"; //$NON-NLS-1$

   private static final ResourceBundle RESOURCE_BUNDLE =
         ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

   private Messages() {
   }

   /**
    * Looks up a localised message; never throws for a missing key, so callers can pass any key.
    */
   public static String getString(String key) {
      try {
         return RESOURCE_BUNDLE.getString(key);
      } catch (MissingResourceException e) {
         // A missing key shows as the key between exclamation marks, e.g. "!column_target!".
         return '!' + key + '!';
      }
   }
}
