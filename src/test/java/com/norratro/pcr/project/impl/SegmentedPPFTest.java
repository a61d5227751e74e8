/*
 * Writes a SegmentedPPF of two named file segments, checks that the result is recognised as one,
 * and reads it back to compare segment names and contents.
 */
package com.norratro.pcr.project.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SegmentedPPFTest
{
	@Test
	void readsBackTheSegmentsItWrites(@TempDir Path dir) throws IOException
	{
		// A 10000-byte payload filled with 7s, compared byte for byte after reading.
		byte[] big = new byte[10000];
		Arrays.fill(big, (byte) 7);
		File project = Files.write(dir.resolve("a"), "<project/>".getBytes()).toFile();
		File data = Files.write(dir.resolve("b"), big).toFile();
		File ppf = dir.resolve("segmented.ppf").toFile();
		new SegmentedPPF(Arrays.asList(new Segment("project.xml", project), new Segment("data.bin", data)))
				.saveToFile(ppf);

		// The format check on the written file has to pass before it is parsed.
		assertTrue(SegmentedPPF.mightBeSegmentedPPF(ppf));
		SegmentedPPF read = new SegmentedPPF(ppf);
		// Segments come back in the order they were written, project.xml first.
		assertEquals(2, read.getSegments().size());
		assertEquals("project.xml", read.getSegments().get(0).getName());
		// segmentNamed finds a segment by name; its file holds the stored bytes.
		assertArrayEquals(big, Files.readAllBytes(read.segmentNamed("data.bin").getFile().toPath()));
		// Disposed only after its segment files have been read.
		read.dispose();
	}
}
