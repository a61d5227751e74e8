/*
 * Stores version numbers by name and exposes them through asMap as a read-only snapshot of the map
 * given at construction.
 */
package org.tornetro.io.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.tornetro.io.Versions;

/**
 * {@link Versions} held in a map copied at construction.
 */
public class VersionsDefault implements Versions {

	private final Map<String, Integer> versions;

	public VersionsDefault(Map<String, Integer> versions) {
		// Copying first keeps later changes to the caller's map out, and a null map throws
		// NullPointerException from the HashMap constructor.
		this.versions = Collections.unmodifiableMap(new HashMap<String, Integer>(versions));
	}

	@Override
	public Map<String, Integer> asMap() {
		return versions;
	}
}
