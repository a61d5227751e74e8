package org.tornetro.io;

import java.util.Map;

/**
 * Versions of named components (e.g. plugins), stored with saved files.
 */
public interface Versions {
	/**
	 * @return an unmodifiable map from component id to version
	 */
	Map<String, Integer> asMap();
}
