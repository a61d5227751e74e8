package org.tornetro.util;

import java.util.EnumMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Loads display names for the constants of an enum from the messages bundle
 * of the enum's package ({@code <package>/messages.properties}), under the keys
 * {@code <EnumSimpleName>.<CONSTANT>}.
 */
public class EnumNaming
{
	private EnumNaming()
	{
	}

	/**
	 * @param clazz enum class
	 * @param values constants to name
	 * @return names of those constants that have one in the bundle
	 */
	public static <E extends Enum<E>> EnumMap<E, String> loadNames(Class<E> clazz, E[] values)
	{
		EnumMap<E, String> names = new EnumMap<E, String>(clazz);
		String pkg = clazz.getPackage().getName();
		ResourceBundle bundle;
		try
		{
			// Looked up with the enum's class loader, so a bundle beside the enum is found.
			bundle = ResourceBundle.getBundle(pkg + ".messages", java.util.Locale.getDefault(),
					clazz.getClassLoader(), new UTF8Control());
		}
		catch (MissingResourceException e)
		{
			// A missing bundle is logged and gives an empty map rather than an exception.
			GeneralUtils.logger(EnumNaming.class).warning("No names bundle for " + clazz.getName());
			return names;
		}
		for (E value : values)
		{
			// For an enum Color with constant RED the key is "Color.RED"; a nested enum uses only
			// its own simple name.
			String key = clazz.getSimpleName() + "." + value.name();
			// Constants without a key are left out of the map, so callers need their own fallback.
			if (bundle.containsKey(key))
			{
				names.put(value, bundle.getString(key));
			}
		}
		return names;
	}
}
