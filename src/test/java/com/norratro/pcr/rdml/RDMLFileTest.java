/*
 * Reads a minimal RDML zip, written here, for its samples, target and run, and checks that target
 * assignments come back unchanged after being encoded as an annotation and decoded again.
 */
package com.norratro.pcr.rdml;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.pcr.wells.TargetAssignment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RDMLFileTest {

	@Test
	void readsSamplesTargetsAndTheRunOfAnRDMLZip(@TempDir Path dir) throws Exception {
		File file = dir.resolve("plate.rdml").toFile();
		// The zip holds only rdml_data.xml, with two samples, one target with a dye, and one
		// experiment with a single run.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("rdml_data.xml"));
			zip.write(("<rdml version=\"1.2\"><sample id=\"S1\"/><sample id=\"S2\"/>"
					+ "<target id=\"T1\"><dyeId id=\"FAM\"/></target>"
					+ "<experiment id=\"E\"><run id=\"RN1\"><react id=\"1\"/></run></experiment></rdml>")
					.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		RDMLFile rdml = new RDMLFile(file);
		assertEquals(2, rdml.getSampleElements().size());
		assertEquals("T1", rdml.getTargetElements().get(0).getAttribute("id"));
		// With a single run in the file, RN1 is the element returned.
		assertEquals("RN1", rdml.selectRunElementDialog("no run").getAttribute("id"));
	}

	@Test
	void standardAssignmentSurvivesItsAnnotation() throws Exception {
		// A standard with a quantity, 250.0, checks that the number survives the round trip as
		// well as the kind.
		TargetAssignment standard = TargetAssignment.standard(250.0);
		assertEquals(standard, RDMLFile.decodeTargetAssignment(RDMLFile.encodeTargetAssignment(standard)));
		// The negative assignment, which carries no quantity, must decode back to an equal value.
		assertEquals(TargetAssignment.negative(),
				RDMLFile.decodeTargetAssignment(RDMLFile.encodeTargetAssignment(TargetAssignment.negative())));
	}
}
