package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.acquisition.fso.NoSuchDyeCalibrationException;
import com.norratro.pcr.dye.Dye;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;

/**
 * Specific implementation of {@link PerWellDyeExtractor} which extracts
 * using {@link DyeSetExtractor} and caches calculated extractors
 * for reuse based on well index and set of dyes.
 */
public class PerWellCachingDyeExtractor implements PerWellDyeExtractor {
	/** 
	 * Default number of extractors to store in memory before 
	 * removing older ones.
	 */
	public static final int DEFAULT_MAX_EXTRACTORS = 2048;
	
	/** Store extractors by key */
	private final Map<Index, DyeSetExtractor> extractors; 
	
	/** List of indices in order used, so we can keep a limited number of extractors */
	private final List<Index> indexList;
	
	/** Current set of calibrations */
	private final Prop<CMap<Dye, FSODyeCalibration>> calibrations;
	
	/** Maximum number of extractors to store in memory */
	private final int maxExtractors;
	
	/** Where we will find the indexed dye extractor implementation for each extraction */
	private final IndexedDyeExtractorSource source;
	
	/** 
	 * Create with <strong>default</strong> source of {@link IndexedDyeExtractor}s and with the given
	 * maximum number of extractors to maintain in memory.
	 * 
	 * @param calibrations - source for calibrations to use for extraction
	 * @param maxExtractors - maximum number of extractors to maintain
	 */
	public PerWellCachingDyeExtractor(Prop<CMap<Dye, FSODyeCalibration>> calibrations, int maxExtractors) {
		this(calibrations, maxExtractors, new IndexedDyeExtractorSource() {
			@Override
			public IndexedDyeExtractor create(List<double[]> calibrationSpectra,
					List<double[]> controlSpectra) {
				
				return new CorrelationMatrixDyeExtractor(calibrationSpectra, controlSpectra);
			}
		});
	}
	
	/** 
	 * Create with <strong>default</strong> source of {@link IndexedDyeExtractor}s and with the
	 * default maximum number of extractors to maintain in memory.
	 * 
	 * @param calibrations - source for calibrations to use for extraction
	 */
	public PerWellCachingDyeExtractor(Prop<CMap<Dye, FSODyeCalibration>> calibrations) {
		this(calibrations, DEFAULT_MAX_EXTRACTORS, new IndexedDyeExtractorSource() {
			@Override
			public IndexedDyeExtractor create(List<double[]> calibrationSpectra,
					List<double[]> controlSpectra) {
				
				return new CorrelationMatrixDyeExtractor(calibrationSpectra, controlSpectra);
			}
		});
	}

	/** 
	 * Create using specific source of {@link IndexedDyeExtractor}s and with the given
	 * maximum number of extractors to maintain in memory.
	 * 
	 * @param calibrations - source for calibrations to use for extraction
	 * @param maxExtractors - maximum number of extractors to maintain
	 * @param source - source of indexed dye extractors
	 */
	private PerWellCachingDyeExtractor(Prop<CMap<Dye, FSODyeCalibration>> calibrations, int maxExtractors,
			IndexedDyeExtractorSource source) {
		this.calibrations = calibrations;
		this.extractors = new HashMap<Index, DyeSetExtractor>();
		this.indexList = new ArrayList<Index>();
		this.source = source;
		// Values below 1 are raised to 1, so the cache always holds at least the most recently
		// created extractor.
		this.maxExtractors = Math.max(1, maxExtractors);
	}
	
	/**
	 * Create (or retrieve an existing) {@link DyeSetExtractor} for the given
	 * well index and set of dyes, using the {@link Prop} for
	 * calibrations passed to the constructor.  Use the resulting
	 * extractor to extract the dye, and return the result.
	 * 
	 * @param dye - see {@link DyeExtractor#extract(com.norratro.pcr.dye.Dye, double[])}
	 * @return result
	 * @throws DyeExtractionException 
	 */
	@Override
	public double extract(int wellIndex, Dye dye, Set<Dye> dyeSet, double[] intensities) throws DyeExtractionException {
		// Make sure we can extract the requested dye
		if (!dyeSet.contains(dye)) {
			// Checked before any extractor is built, so a request for a dye outside the set never
			// creates or caches an extractor.
			throw new DyeExtractionException(
					"DyeSetExtractor cannot extract dye, it is not in set (" + dye + ")");
		}
		
		return extractorFor(new Index(wellIndex, dyeSet)).extract(dye, intensities);
	}
	
	/**
	 * Obtain the {@link DyeSetExtractor} for this {@link Index}, which
	 * defines the well index and set of dyes to be extracted.
	 * 
	 * @param index
	 * @return extractor
	 */
	private DyeSetExtractor extractorFor(Index index) {
		// See if an extractor is available
		DyeSetExtractor extractor = extractors.get(index);
		// The cache key copies the dye set, so a caller mutating its set afterwards does not
		// corrupt the map; equal sets in any order share one extractor.
		if (extractor == null) {
			// If it didn't exist, create, store and return it
			extractor = new DyeSetExtractor(index.dyes(), calibrations.get(), source, index.wellIndex());
			extractors.put(index, extractor);
			// indexList records creation order, not use order: a cache hit does not move its key,
			// so eviction is first-in first-out rather than least-recently-used.
			indexList.add(index);
		}
		
		// Remove oldest extractors until the cache is within its limit
		while (indexList.size() > maxExtractors) {
			// Removing from the front of an ArrayList shifts every element, so each eviction costs
			// time proportional to maxExtractors.
			Index removeIndex = indexList.remove(0);
			extractors.remove(removeIndex);
		}
		
		// This is the local reference, so the extractor is still returned even if it was the one
		// just evicted (possible only when maxExtractors is 1 and the list held an older key).
		return extractor;
	}
	
	/** 
	 * Return current number of extractors being cached, for diagnostic purposes.
	 * 
	 * @return count
	 */
	public int extractorCount() {
		return extractors.keySet().size();
	}
	
	/** Clear the cache of extractors */
	public void clear() {
		extractors.clear();
		indexList.clear();
	}

	/** 
	 * Given a combination of dyes in concentrations, generates the summed
	 * spectrum with added seeded random noise.
	 * 
	 * @param concentrationsByDye - concentrations for each dye
	 * @param calibrationsByDye - calibrations to be used
	 * @param randomSeed - random seed
	 * @param noiseLevel - level for random noise
	 * @return scaledAverageSpectrum - the scaled Average Spectrum
	 */
	public static double[] makeNoisyCombination(Map<Dye, Double> concentrationsByDye, 
			Map<Dye, FSODyeCalibration> calibrationsByDye, long randomSeed, double noiseLevel){
		double[] scaledSpectrum;
		// The spectrum length comes from an arbitrary first calibration; an empty calibration map
		// throws NoSuchElementException, and every used calibration spectrum must have at least
		// this many entries.
		int length = calibrationsByDye.values().iterator().next().size().get();
		scaledSpectrum = new double[length];
		
		// First make up the scaled, summed spectrum
		for(Map.Entry<Dye, Double> entry : concentrationsByDye.entrySet()) {
			Dye dye = entry.getKey();
			double concentration = entry.getValue();

			// Get spectrum from calib, add to current scaled by concentration
			FSODyeCalibration calib = calibrationsByDye.get(dye);
			// Dyes with no calibration are skipped silently, contributing nothing to the sum.
			if(calib != null) {
				@SuppressWarnings("unchecked")
				CList<Double> medianSpectrum = (CList<Double>) calib.spectrum().get();
				
				for(int i=0; i<length; i++) {
					scaledSpectrum[i] += (medianSpectrum.get(i) * concentration);
				}
			}
		}
		
		// The same seed always yields the same noise, so results are reproducible. The noise is
		// uniform in [0, noiseLevel), so it only adds: with noiseLevel 0.5 each channel gains
		// between 0 and 0.5.
		Random random = new Random(randomSeed);
		for (int i =0; i<length; i++){
			scaledSpectrum[i] += random.nextDouble() * noiseLevel;
		}
		
		return scaledSpectrum;
	}

	/**
	 * Method used to check if all calibrations are available.
	 * Throws a NoSuchDyeCalibrationException if any dye is not in the calibrationMap
	 * 
	 * @param dye  Dye to be extracted
	 * @param dyeSet  Set of Dyes that the Dye needs to be extracted from
	 */
	@SuppressWarnings("unchecked")
	public void checkExtraction(Dye dye, Set<Dye> dyeSet) {
		CMap<Dye,FSODyeCalibration>	calibrationMap = calibrations.get();
		
		// The single dye is checked first, so its missing calibration is reported even if a dye in
		// the set is also missing one.
		if(!calibrationMap.containsKey(dye)){
			throw new NoSuchDyeCalibrationException("No calibration for dye " 
					+ dye.name().get());
		}
		
		for(Dye dyeInSet : dyeSet){
			if(!calibrationMap.containsKey(dyeInSet)){
				throw new NoSuchDyeCalibrationException("No calibration for dye " 
						+ dyeInSet.name().get());
			}
		}
	}

	/**
	 * Class defining a unique index for a {@link DyeSetExtractor}
	 * which can be used for maps or sets
	 */
	public static final class Index {
		private final int wellIndex;
		private final Set<Dye> dyes;
		
		/**
		 * Create with specific well index and set of dyes
		 * @param wellIndex
		 * @param dyes
		 */
		public Index(int wellIndex, Set<Dye> dyes) {
			this.wellIndex = wellIndex;
			// A defensive copy keeps the key's hash stable after construction.
			this.dyes = new HashSet<Dye>(dyes);
		}

		/** @return wellIndex */
		public int wellIndex() {
			return wellIndex;
		}

		/** @return dyes */
		public Set<Dye> dyes() {
			return dyes;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof Index)) {
				return false;
			}
			Index index = (Index) obj;
			return index.dyes.equals(dyes) && index.wellIndex == wellIndex;
		}

		@Override
		public int hashCode() {
			// Combines both fields so that the same dye set in different wells gives different
			// hashes; for example, wells 0 and 1 differ by exactly 1.
			return wellIndex + dyes.hashCode() * 1931;
		}
	}

}
