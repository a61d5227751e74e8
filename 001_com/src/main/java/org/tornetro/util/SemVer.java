package org.tornetro.util;

/**
 * Semantic version, major.minor.patch, ordered by major, then minor, then patch
 */
public class SemVer implements Comparable<SemVer>
{
	private final int major;
	private final int minor;
	private final int patch;

	/**
	 * @param major major version
	 * @param minor minor version
	 * @param patch patch version
	 */
	public SemVer(int major, int minor, int patch)
	{
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * Parse a version in the form "X.Y.Z"
	 * 
	 * @param s text to parse
	 * @return version, or null if the text is not in the form "X.Y.Z"
	 */
	public static SemVer parseFrom(String s)
	{
		if (s == null) return null;
		// The -1 limit keeps trailing empty parts: "1.2.3." gives four parts and is rejected
		// rather than read as 1.2.3.
		String[] parts = s.trim().split("\\.", -1);
		if (parts.length != 3) return null;
		try
		{
			int[] values = new int[3];
			for (int i = 0; i < 3; i++)
			{
				values[i] = Integer.parseInt(parts[i]);
				// parseInt accepts a leading minus, so negative parts are turned away here.
				if (values[i] < 0) return null;
			}
			return new SemVer(values[0], values[1], values[2]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	public int compareTo(SemVer o)
	{
		if (major != o.major) return Integer.compare(major, o.major);
		if (minor != o.minor) return Integer.compare(minor, o.minor);
		return Integer.compare(patch, o.patch);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Agrees with compareTo, so equal versions also have equal hash codes.
		return obj instanceof SemVer && compareTo((SemVer) obj) == 0;
	}

	@Override
	public int hashCode()
	{
		// For example 1.2.3 hashes to (1*31 + 2)*31 + 3 = 1026.
		return (major * 31 + minor) * 31 + patch;
	}

	@Override
	public String toString()
	{
		return major + "." + minor + "." + patch;
	}
}
