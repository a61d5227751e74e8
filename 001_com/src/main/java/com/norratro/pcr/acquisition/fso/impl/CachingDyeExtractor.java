package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.acquisition.fso.NoSuchDyeCalibrationException;
import com.norratro.pcr.dye.Dye;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;

/**
 * {@link DyeExtractor} which allows the extraction of dye
 * levels from FSO readings, given the {@link FSODyeCalibration}s for
 * multiple dyes.
 * <p>
 * Extractors are created as needed and cached.
 * 
 */
public class CachingDyeExtractor implements DyeExtractor {

	/**
	 * Default maximum number of {@link DyeSetExtractor}s
	 */
	public static final int DEFAULT_MAX_EXTRACTORS = 64;

	/**
	 * Calibrations for all dyes which may be extracted
	 */
	private final Prop<CMap<Dye, FSODyeCalibration>> calibrations;

	/**
	 * Cache of {@link DyeSetExtractor}s for recent dye sets
	 */
	private final Map<Set<Dye>, DyeSetExtractor> extractors;

	/**
	 * List of extractors in order they were first accessed,
	 * to allow the oldest to be removed
	 */
	private final List<DyeSetExtractor> extractorList;

	/**
	 * Maximum number of extractors kept
	 */
	private final int maxExtractors;

	/**
	 * Source used to create delegates for each {@link DyeSetExtractor}
	 */
	private final IndexedDyeExtractorSource source;

	/**
	 * Create with given calibrations, keeping up to {@link #DEFAULT_MAX_EXTRACTORS}
	 * 
	 * @param calibrations
	 */
	public CachingDyeExtractor(final Prop<CMap<Dye, FSODyeCalibration>> calibrations) {
		this(calibrations, DEFAULT_MAX_EXTRACTORS, new IndexedDyeExtractorSource() {
			@Override
			public IndexedDyeExtractor create(List<double[]> dyeSpectra, List<double[]> filterSpectra) {
				return new CorrelationMatrixDyeExtractor(dyeSpectra, filterSpectra);
			}
		});
	}

	/**
	 * Create with given calibrations, keeping up to a max number of {@link DyeSetExtractor}s
	 * 
	 * @param calibrations
	 * @param maxExtractors
	 */
	public CachingDyeExtractor(final Prop<CMap<Dye, FSODyeCalibration>> calibrations, int maxExtractors) {
		this(calibrations, maxExtractors, new IndexedDyeExtractorSource() {
			@Override
			public IndexedDyeExtractor create(List<double[]> dyeSpectra, List<double[]> filterSpectra) {
				return new CorrelationMatrixDyeExtractor(dyeSpectra, filterSpectra);
			}
		});
	}

	/**
	 * Create with given calibrations, keeping up to a max number of {@link DyeSetExtractor}s
	 * 
	 * @param calibrations
	 * @param maxExtractors
	 * @param source
	 */
	private CachingDyeExtractor(final Prop<CMap<Dye, FSODyeCalibration>> calibrations, int maxExtractors, final IndexedDyeExtractorSource source) {
		this.calibrations = calibrations;
		extractors = new HashMap<Set<Dye>, DyeSetExtractor>();
		extractorList = new ArrayList<DyeSetExtractor>();
		this.source = source;

		// At least one extractor is always kept, so zero or negative limits still cache the most
		// recent set.
		this.maxExtractors = Math.max(1, maxExtractors);
	}

	@Override
	public double extract(Dye dye, Set<Dye> dyes, double[] values) throws DyeExtractionException {
		// Membership is checked here before any extractor is built, so a bad target never creates
		// or evicts a cache entry.
		if (!dyes.contains(dye)) {
			throw new DyeExtractionException("DyeSetExtractor cannot extract dye, it is not in set (" + dye + ")");
		}
		DyeSetExtractor extractor = extractorFor(dyes);
		return extractor.extract(dye, values);
	}

	/**
	 * Builds and caches an extractor for the set if needed, which may evict the oldest one.
	 */
	public IndexedDyeExtractor getDelegate(Set<Dye> dyes) {
		return extractorFor(dyes).getDelegate();
	}

	/**
	 * Get extractor for given set
	 * 
	 * @param dyes
	 * @return {@link DyeSetExtractor}, possibly cached
	 */
	private DyeSetExtractor extractorFor(Set<Dye> dyes) {
		//Try to get from cache
		DyeSetExtractor extractor = extractors.get(dyes);

		//Generate new extractor if need to
		if (extractor == null) {
			// The new extractor copies the set, so it is keyed by that copy and later changes to
			// the caller's set do not alter the cache key.
			extractor = new DyeSetExtractor(dyes, calibrations.get(), source);
			extractors.put(extractor.dyes(), extractor);
			extractorList.add(extractor);
		}

		//Trim as needed to maxExtractors
		while (extractorList.size() > maxExtractors) {
			DyeSetExtractor old = extractorList.remove(0);
			extractors.remove(old.dyes());
		}

		//Return cached extractor
		return extractor;
	}

	/**
	 * Counts map keys; this matches the list length because both are added and removed together.
	 */
	public int extractorCount() {
		return extractors.keySet().size();
	}

	/**
	 * Both structures must be cleared together or later trimming would remove map keys out of step
	 * with the list.
	 */
	public void clear() {
		extractors.clear();
		extractorList.clear();
	}

	/**
	 * Make a combination of multiple levels of multiple dyes, by linear addition
	 * of channel values, with added random noise
	 * 
	 * @param dyeLevels
	 * @param calibrations
	 * @param rngSeed
	 * @param noiseAmplitude use 0d for no noise
	 * @return
	 */
	public static double[] makeNoisyCombination(Map<Dye, Double> dyeLevels, Map<Dye, FSODyeCalibration> calibrations, long rngSeed, double noiseAmplitude) {
		//Find channel values
		int length = calibrations.values().iterator().next().size().get();
		// Channel count comes from an arbitrary calibration, so all calibrations are assumed to
		// share it; an empty calibration map throws here.
		double[] vals = new double[length];

		//Add in values of each dye
		for (Map.Entry<Dye, Double> e : dyeLevels.entrySet()) {
			Dye dye = e.getKey();
			double level = e.getValue();
			FSODyeCalibration cal = calibrations.get(dye);
			if (cal == null) {
				// Dyes without a calibration contribute nothing rather than failing.
				continue;
			}
			CList<Double> s = cal.spectrum().get();
			for (int i = 0; i < length; i++) {
				vals[i] += s.get(i) * level;
			}
		}

		//Add noise
		Random rng = new Random(rngSeed);
		for (int i = 0; i < vals.length; i++) {
			// Noise is uniform in [0, noiseAmplitude), so it only ever adds; a fixed seed gives
			// repeatable output.
			vals[i] += rng.nextDouble() * noiseAmplitude;
		}
		return vals;
	}

	/**
	 * Check that calibrations exist for the target dye and all dyes in the set
	 * 
	 * @param target
	 * @param dyes
	 * @throws NoSuchDyeCalibrationException if not valid. No state change if valid.
	 */
	public void checkExtraction(Dye target, Set<Dye> dyes) {
		//Check target dye
		CMap<Dye, FSODyeCalibration> map = calibrations.get();
		// Checks the target separately because it need not be a member of the dye set.
		if (!map.containsKey(target)) {
			throw new NoSuchDyeCalibrationException("No calibration for dye " + target.name().get());
		}

		//Check all dyes
		for (Dye dye : dyes) {
			if (!map.containsKey(dye)) {
				throw new NoSuchDyeCalibrationException("No calibration for dye " + dye.name().get());
			}
		}
	}

}
