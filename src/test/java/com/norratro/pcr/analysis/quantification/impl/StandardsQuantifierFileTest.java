/*
 * Saves a standard curve built from four points to a .psf file in a temporary folder and loads it
 * back. The loaded curve must be marked as imported and must keep the efficiency, the quantity at
 * Cq 20, the gradient and the points.
 */
package com.norratro.pcr.analysis.quantification.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * A standard curve saved (.psf) from one quantification and loaded into another
 */
class StandardsQuantifierFileTest
{
	/**
	 * The points lie exactly on Cq = 33.28 - 3.32 × log10 q; for example, 33.28 - 3.32 × 4 = 20.0.
	 * So Cq 20 falls at log10 quantity 4, and the efficiency and gradient come from a perfect
	 * line.
	 */
	@Test
	void standardCurveIsImportedAsSaved(@TempDir Path dir) throws Exception
	{
		// log10 quantity against Cq, 3.32 cycles a decade
		List<Vec> points = List.of(Vecs.xy(2, 26.64), Vecs.xy(3, 23.32), Vecs.xy(4, 20.0), Vecs.xy(5, 16.68));
		StandardsQuantifier saved = StandardsQuantifier.create(points, null);
		File file = new File(dir.toFile(), "curve.psf");
		StandardsQuantifier.fileSaver().save(saved, file);

		StandardsQuantifier read = StandardsQuantifier.fileLoader().load(file);
		assertEquals(StandardsQuantifierSource.IMPORTED, read.source().get());
		assertEquals(saved.efficiency().get(), read.efficiency().get(), 1e-12);
		assertEquals(saved.quantityForCQ20().get(), read.quantityForCQ20().get(), 1e-6);
		assertEquals(saved.gradient().get(), read.gradient().get(), 1e-12);
		assertEquals(points.size(), read.points().get().size());
		// Checks that an individual point's Cq survives the round trip, not just the point count;
		// this is the point at log quantity 3.
		assertEquals(23.32, read.points().get().get(1).y(), 1e-12);
	}
}
