/*
 * Loads properties bundles by reading their text as UTF-8, and leaves every other format to the
 * default ResourceBundle.Control.
 */
package org.tornetro.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * {@link ResourceBundle.Control} that reads properties bundles as UTF-8
 * rather than ISO-8859-1, so that messages files may hold non-ASCII text directly.
 */
public class UTF8Control extends ResourceBundle.Control
{
	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException
	{
		// Only "java.properties" is read here; class-based bundles take the default path.
		if (!"java.properties".equals(format))
		{
			return super.newBundle(baseName, locale, format, loader, reload);
		}
		// For base name "messages" and a French locale this gives "messages_fr.properties"; dots
		// in the base name become slashes.
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream stream = null;
		if (reload)
		{
			// On reload the resource is opened with caches off, so an edited file is read again
			// rather than served from a cache.
			URL url = loader.getResource(resourceName);
			if (url != null)
			{
				URLConnection connection = url.openConnection();
				if (connection != null)
				{
					connection.setUseCaches(false);
					stream = connection.getInputStream();
				}
			}
		}
		else
		{
			stream = loader.getResourceAsStream(resourceName);
		}
		if (stream == null)
		{
			// Null tells ResourceBundle that no bundle exists for this locale, so it goes on to
			// the fallback candidates.
			return null;
		}
		// Closing the reader also closes the stream once the bundle is loaded.
		try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8))
		{
			return new PropertyResourceBundle(reader);
		}
	}
}
