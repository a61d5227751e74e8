/*
 * Returns a firmware version read once from a resource bundle named after this class and then
 * cached. If the bundle or key is missing, or the value is not an integer, the default of 10 is
 * cached instead.
 */
package com.norratro.real32.firmware;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class FirmwareVersion {
	private static Object versionLock = new Object();
	private static Integer VERSION = null;
	private static Integer DEFAULT_VERSION = 10;
	public static int version() {
		synchronized (versionLock) {
			if (VERSION == null) {
				// Set before the lookup so that any failure below leaves the default cached and
				// later calls never retry.
				VERSION = DEFAULT_VERSION;
				try {
					ResourceBundle bundle = 
							ResourceBundle.getBundle(FirmwareVersion.class.getCanonicalName());
					VERSION = Integer.parseInt(bundle.getString("firmwareVersion"));
					System.out.println("Loaded firmwareVersion " + VERSION);
				} catch (NumberFormatException nfe) {
					System.out.println("Invalid firmwareVersion found");
				} catch (MissingResourceException mre) {
					System.out.println("No firmwareVersion found");
				}
			}
			return VERSION;
		}
	}
}
