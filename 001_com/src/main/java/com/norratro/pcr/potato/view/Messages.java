/*
 * Looks up localised strings in a UTF-8 resource bundle that is loaded once, when the class
 * initialises; a missing key comes back wrapped in exclamation marks, so "x" gives "!x!".
 */
package com.norratro.pcr.potato.view;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {

  private static final String BUNDLE_NAME = 
      "com.norratro.pcr.potato.view.messages";

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
      .getBundle(BUNDLE_NAME, new UTF8Control());

  private Messages() {
  }

  public static String getString(final String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (final MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
