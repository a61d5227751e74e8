package org.tornetro.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Localised names of props. The name of prop "p" of class C is read from the
 * messages bundle of C's package ({@code <package>/messages.properties}) under
 * the key {@code C.p} (C's simple name), looking through C's superclasses and
 * interfaces in turn; without one, the prop name is turned into words
 * (e.g. "defaultProjectDirectory" gives "Default project directory").
 */
public class PropUtils
{
	private PropUtils()
	{
	}

	/**
	 * @param clazz class holding the prop
	 * @param name name of the prop
	 * @return localised name
	 */
	public static String localisedName(Class<?> clazz, String name)
	{
		String s = lookUp(clazz, name);
		return s != null ? s : words(name);
	}

	/**
	 * @param clazz class holding the setting
	 * @param name name of the setting
	 * @return the localised setting read as a boolean, false if there is none
	 */
	public static boolean localisedBoolean(Class<?> clazz, String name)
	{
		// A missing key gives null, which parseBoolean reads as false.
		return Boolean.parseBoolean(lookUp(clazz, name));
	}

	/** Text for the key in the bundles of clazz and its supertypes, or null */
	private static String lookUp(Class<?> clazz, String name)
	{
		// Also ends the search past an interface, whose superclass is null.
		if (clazz == null || clazz == Object.class) return null;
		if (clazz.getPackage() != null)
		{
			try
			{
				// Classes from the bootstrap loader report a null class loader, so this class's
				// loader is used instead.
				ResourceBundle bundle = ResourceBundle.getBundle(clazz.getPackage().getName() + ".messages",
						java.util.Locale.getDefault(), clazz.getClassLoader() == null
							? PropUtils.class.getClassLoader() : clazz.getClassLoader(), new UTF8Control());
				String key = clazz.getSimpleName() + "." + name;
				if (bundle.containsKey(key)) return bundle.getString(key);
			}
			catch (MissingResourceException e)
			{
				// No bundle for this package: try the supertypes
			}
		}
		// The whole superclass chain, with its interfaces, is searched before this class's own
		// interfaces.
		String s = lookUp(clazz.getSuperclass(), name);
		for (Class<?> i : clazz.getInterfaces())
		{
			// The first hit wins.
			if (s != null) break;
			s = lookUp(i, name);
		}
		return s;
	}

	/** "someName" as "Some name" */
	private static String words(String name)
	{
		StringBuilder s = new StringBuilder();
		// An empty name gives an empty string.
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (i == 0)
			{
				s.append(Character.toUpperCase(c));
			}
			else if (Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1)))
			{
				s.append(' ').append(Character.toLowerCase(c));
			}
			else
			{
				// Underscores become spaces, so "max_value" gives "Max value".
				s.append(c == '_' ? ' ' : c);
			}
		}
		return s.toString();
	}
}
