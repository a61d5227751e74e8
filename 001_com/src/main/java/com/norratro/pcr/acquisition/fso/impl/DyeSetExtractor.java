package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.PCR;
import com.norratro.pcr.dye.Dye;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.properties.change.Immutable;

/**
 * Immutable object which can extract levels of specific dyes
 * from FSO readings, given {@link FSODyeCalibration}s and
 * a set of specific dyes
 * 
 *
 */
public class DyeSetExtractor implements Immutable {

	//Dyes to be included
	private final Set<Dye> dyes;

	//Track where each dye is located within dyes
	private final Map<Dye, Integer> dyeToIndex;

	//Dye extractor for all specified dyes
	private final IndexedDyeExtractor extractor;
	
	
	/**
	 * Get the delegate used for extraction
	 * 
	 * @return {@link IndexedDyeExtractor}
	 */
	public IndexedDyeExtractor getDelegate() {
		return extractor;
	}

	/**
	 * Create, producing an extractor that can extract
	 * levels of the given dyes, using given calibrations
	 * for each dye, and specified source for deconvolution
	 * 
	 * @param dyes
	 * @param calibrations
	 * @throws IllegalArgumentException if there is no calibration for any of the dyes,
	 *          or any filter/dye spectra are invalid
	 */
	public DyeSetExtractor(Set<Dye> dyes, Map<Dye, FSODyeCalibration> calibrations, IndexedDyeExtractorSource source) {
		this(dyes, calibrations, source, -1);
	}

	/**
	 * Create, producing an extractor that can extract
	 * levels of the given dyes, using given calibrations
	 * for each dye, and specified source for deconvolution
	 * 
	 * @param dyes
	 * @param calibrations
	 * @param source
	 * @param wellIndex index of the well we are trying to deconvolve, so that if per-well
	 *                      deconvolution is enabled and the calibration has a spectrum for
	 *                      this well, we use it. Otherwise the general spectra are used.
	 * @throws IllegalArgumentException if there is no calibration for any of the dyes,
	 *          or any filter/dye spectra are invalid
	 */
	public DyeSetExtractor(Set<Dye> dyes, Map<Dye, FSODyeCalibration> calibrations,	IndexedDyeExtractorSource source, int wellIndex) {
		//Copy and create index from dye to position in dyes set
		this.dyes = new HashSet<Dye>(dyes);
		// This list fixes each dye's index; the filter and spectrum lists below are built in the
		// same order so indices match.
		List<Dye> order = new ArrayList<Dye>(this.dyes);
		dyeToIndex = new HashMap<Dye, Integer>();
		for (int i = 0; i < order.size(); i++) {
			dyeToIndex.put(order.get(i), i);
		}

		//Create filter and dye spectra, with each dye's calibration
		//being used where that dye will be extracted
		LinkedList<double[]> filterSpectra = new LinkedList<double[]>();
		LinkedList<double[]> dyeSpectra = new LinkedList<double[]>();

		for (Dye dye : order) {
			//Find dye calibration, fail if missing
			FSODyeCalibration calibration = calibrations.get(dye);
			if (calibration == null) {
				// Fails before the delegate is created, so no partial extractor exists.
				throw new IllegalArgumentException("Missing calibration for dye " + dye);
			}

			//Add a filter and spectrum for each calibration
			int l = calibration.size().get();
						
			double[] usedFilter = new double[l];
			double[] usedSpectrum = new double[l];
			
			//Use per-well calibrations if enabled and present for this well
			List<Double> filter = calibration.filter().get();
			List<Double> spectrum = calibration.spectrum().get();
			// Falls back to the general spectra when the setting is off, the index is -1, or the
			// calibration has no spectrum for that well.
			if (PCR.settings().enablePerWellDyeDeconvolution() && wellIndex >= 0 && wellIndex < calibration.wellSpectra().size()) {
				filter = calibration.wellSpectra().get(wellIndex).filter().get();
				spectrum = calibration.wellSpectra().get(wellIndex).spectrum().get();
			}

			// Copies calibration.size() values, so per-well lists must be at least that long.
			for (int i = 0; i < calibration.size().get(); i++) {
				usedFilter[i] = filter.get(i);
				usedSpectrum[i] = spectrum.get(i);
			}

			filterSpectra.add(usedFilter);
			dyeSpectra.add(usedSpectrum);
		}

		//create delegate extractor using chosen filter and dye spectra
		extractor = source.create(dyeSpectra, filterSpectra);
	}

	public double extract(Dye target, double[] values) throws DyeExtractionException {
		//Get index of target
		if (!dyes.contains(target)) {
			// The set check guarantees the index lookup below is never null when unboxed.
			throw new DyeExtractionException("DyeSetExtractor cannot extract dye " + target);
		}

		//Extract according to index
		return extractor.extract(dyeToIndex.get(target), values);
	}

	/**
	 * @return set of {@link Dye}s extractable
	 */
	public Set<Dye> dyes() {
		return dyes;
	}
}
