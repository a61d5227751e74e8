/*
 * Checks that a file type with two extensions appends its first extension to a name that ends in
 * neither, and leaves a name alone when it already ends in either of them, whatever its case.
 */
package org.tornetro.io.filetypes.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

public class FileTypeDefaultTest {

	@Test
	public void namingIsEnforcedWithTheFirstExtensionUnlessAnyIsPresent() {
		FileTypeDefault type = new FileTypeDefault(FileTypeDefault.ext("Project", ".ppf"),
				FileTypeDefault.ext("Old project", ".pcr"));

		assertEquals(new File("dir", "run.ppf"), type.enforceNaming(new File("dir", "run")));
		// "run.txt" gets ".ppf" appended rather than having ".txt" replaced, because only the
		// type's own extensions count.
		assertEquals(new File("dir", "run.txt.ppf"), type.enforceNaming(new File("dir", "run.txt")));
		assertEquals(new File("dir", "RUN.PPF"), type.enforceNaming(new File("dir", "RUN.PPF")));
		assertEquals(new File("dir", "run.pcr"), type.enforceNaming(new File("dir", "run.pcr")));
	}
}
