/*
 * Saves a RegionMask in the binary format, loads it back and checks that arrangeFromCorners
 * returns a point moved off the grid to its grid place.
 */
package com.norratro.fso.mask;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class RegionMaskTest {

	@Test
	void aLoadedBinaryMaskArrangesFromItsCorners(@TempDir Path dir) throws Exception {
		// 17 x 2 positions on a grid, one of them moved off it
		RegionMask mask = RegionMask.createMyGo01Mask();
		// Position 5 is moved to the origin, and after arranging from the corners it is expected
		// at (230, 20).
		mask.emissionPositions().get().set(5, Vecs.xy(0, 0));
		File file = dir.resolve("mask.bin").toFile();
		RegionMask.binaryFileSaver().save(mask, file);
		RegionMask loaded = RegionMask.binaryFileLoader().load(file);
		loaded.arrangeFromCorners();
		Vec moved = loaded.emissionPositions().get().get(5);
		assertEquals(230, moved.x(), 1e-9);
		assertEquals(20, moved.y(), 1e-9);
	}
}
