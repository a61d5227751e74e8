package org.tornetro.util;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * General helpers: logging, sleeping, colours, number formatting
 */
public class GeneralUtils
{
	private GeneralUtils()
	{
	}

	/**
	 * @param clazz class that logs
	 * @return logger named after the class
	 */
	public static Logger logger(Class<?> clazz)
	{
		return Logger.getLogger(clazz.getName());
	}

	/**
	 * Send all log records to the console
	 */
	public static void enableConsoleLogging()
	{
		// The empty name is the root logger, so the level and handler set here apply to every
		// logger that has no level of its own.
		Logger root = Logger.getLogger("");
		root.setLevel(Level.ALL);
		// Reuse an existing console handler, because adding a second one would print every record
		// twice.
		for (Handler handler : root.getHandlers())
		{
			if (handler instanceof ConsoleHandler)
			{
				handler.setLevel(Level.ALL);
				return;
			}
		}
		ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(Level.ALL);
		root.addHandler(handler);
	}

	/**
	 * Sleep, returning early (with the interrupt flag kept) if interrupted
	 * 
	 * @param millis time to sleep in milliseconds
	 */
	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// Thread.sleep clears the interrupt flag when it throws, so it is set again here for
			// callers that check it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sleep for at most the given time, e.g. between polls of a condition
	 * 
	 * @param millis longest time to sleep in milliseconds
	 */
	public static void sleepUpTo(long millis)
	{
		// Sleeps the whole time unless interrupted.
		sleep(millis);
	}

	/**
	 * @param a first value
	 * @param b second value
	 * @return negative, zero or positive as a is less than, equal to or greater than b
	 */
	public static int compare(int a, int b)
	{
		return Integer.compare(a, b);
	}

	/**
	 * @param value value
	 * @param min lowest result
	 * @param max highest result
	 * @return value limited to the range min to max
	 */
	public static int limit(int value, int min, int max)
	{
		// If min is greater than max, the result is always min. For example, limit(300, 0, 255)
		// gives 255.
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * @param from file to copy
	 * @param to file to copy to, replaced if it exists
	 * @throws IOException if the copy fails
	 */
	public static void copyFile(File from, File to) throws IOException
	{
		FileUtils.copyFile(from, to);
	}

	/**
	 * @return the user's Documents folder, or the home directory if there is none
	 */
	public static File getDocumentsFolder()
	{
		File documents = new File(FileUtils.homeDir(), "Documents");
		// Also falls back when "Documents" exists but is a plain file.
		return documents.isDirectory() ? documents : FileUtils.homeDir();
	}

	/**
	 * @param items items
	 * @return string forms of the items separated by ", "
	 */
	public static String iterateToString(Iterable<?> items)
	{
		StringBuilder s = new StringBuilder();
		Iterator<?> it = items.iterator();
		while (it.hasNext())
		{
			s.append(it.next());
			// The separator goes only between items, so an empty iterable gives "".
			if (it.hasNext()) s.append(", ");
		}
		return s.toString();
	}

	/**
	 * @param value value
	 * @return value with two decimal places, e.g. "95.00"
	 */
	public static String twoDP(double value)
	{
		// DecimalFormat is not thread-safe, so a new one is made on each call. It uses the default
		// locale, so the decimal separator may be a comma.
		return new DecimalFormat("0.00").format(value);
	}

	/**
	 * @param value value
	 * @return value with three decimal places, e.g. "1.000"
	 */
	public static String threeDP(double value)
	{
		return new DecimalFormat("0.000").format(value);
	}

	/**
	 * @param color colour
	 * @param factor factor for each of red, green and blue
	 * @return colour with its components scaled (limited to 255), alpha kept
	 */
	public static Color scaleColor(Color color, double factor)
	{
		return new Color(scale(color.getRed(), factor), scale(color.getGreen(), factor),
				scale(color.getBlue(), factor), color.getAlpha());
	}

	private static int scale(int component, double factor)
	{
		// For example, 200 with factor 1.5 rounds to 300 and is limited to 255. A negative factor
		// gives 0.
		return limit((int) Math.round(component * factor), 0, 255);
	}

	/**
	 * @param a first colour
	 * @param b second colour
	 * @param amountOfB fraction of b in the blend, 0 giving a and 1 giving b
	 * @return blended colour
	 */
	public static Color blendColors(Color a, Color b, double amountOfB)
	{
		// An amountOfB outside 0 to 1 extrapolates, and limit keeps each component within 0 to
		// 255. For example, red 0 and 200 with 0.25 gives 50.
		double amountOfA = 1 - amountOfB;
		return new Color(
				limit((int) Math.round(a.getRed() * amountOfA + b.getRed() * amountOfB), 0, 255),
				limit((int) Math.round(a.getGreen() * amountOfA + b.getGreen() * amountOfB), 0, 255),
				limit((int) Math.round(a.getBlue() * amountOfA + b.getBlue() * amountOfB), 0, 255),
				limit((int) Math.round(a.getAlpha() * amountOfA + b.getAlpha() * amountOfB), 0, 255));
	}

	/**
	 * @param color colour
	 * @param alpha opacity, 0 to 1
	 * @return the colour with the given opacity
	 */
	public static Color transparentColor(Color color, double alpha)
	{
		// For example, alpha 0.5 gives round(127.5) = 128.
		return new Color(color.getRed(), color.getGreen(), color.getBlue(),
				limit((int) Math.round(alpha * 255), 0, 255));
	}
}
