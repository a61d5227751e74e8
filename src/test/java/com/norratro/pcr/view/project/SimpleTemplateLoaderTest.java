/*
 * Builds a template loader over a filter for the .ptf file type and feeds it files from a
 * temporary folder. It checks that an existing regular file named Cycling.ptf becomes a template
 * whose text is the file's name and whose file is the one passed in. A text file, a directory
 * named old.ptf and a path with nothing behind it each give null.
 */
package com.norratro.pcr.view.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.FileTypeFilter;

class SimpleTemplateLoaderTest
{
	/** As the demo's loader: only existing files of the template type become templates */
	@Test
	void loadsTemplateFilesOnly(@TempDir Path dir) throws IOException
	{
		SimpleTemplateLoader loader = new SimpleTemplateLoader(new FileTypeFilter(
				new FileTypeDefault(FileTypeDefault.ext("Experiment Template File", ".ptf"))));
		// Files.writeString returns the path it wrote, so the template exists with content before
		// the loader is asked about it.
		File template = Files.writeString(dir.resolve("Cycling.ptf"), "x").toFile();
		assertEquals("Cycling.ptf", loader.apply(template).toString());
		assertEquals(template, loader.apply(template).getFile());
		assertNull(loader.apply(Files.writeString(dir.resolve("notes.txt"), "x").toFile()));
		// The directory's name ends in .ptf, yet it still gives null, so matching the extension
		// alone is not enough.
		assertNull(loader.apply(Files.createDirectory(dir.resolve("old.ptf")).toFile()));
		// Nothing is ever written at gone.ptf, so its name matches the type but no file exists
		// there.
		assertNull(loader.apply(dir.resolve("gone.ptf").toFile()));
	}
}
