/*
 * Writes a properties file holding non-ASCII characters as UTF-8 into a temporary class path
 * folder, then checks that a bundle loaded through UTF8Control gives the value back unchanged.
 */
package org.tornetro.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UTF8ControlTest
{
	@Test
	void readsNonAsciiValueAsUtf8(@TempDir Path dir) throws Exception
	{
		File pkg = dir.resolve("sample").toFile();
		pkg.mkdirs();
		Files.write(new File(pkg, "messages.properties").toPath(),
				"degrees=\u00b0C \u00e9t\u00e9 \u03bc\n".getBytes(StandardCharsets.UTF_8));
		// With a null parent the loader looks only in the temporary folder for the bundle;
		// try-with-resources closes it after the check.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, null))
		{
			ResourceBundle bundle = ResourceBundle.getBundle("sample.messages", Locale.ROOT, loader, new UTF8Control());
			assertEquals("\u00b0C \u00e9t\u00e9 \u03bc", bundle.getString("degrees"));
		}
	}
}
