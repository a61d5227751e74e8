package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.pcr.acquisition.Acquisition;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.dye.Dye;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.util.GeneralUtils;

/**
 * Iterator over an FSOAcquisition adapted to contain the level of a given dye.
 * Requires an {@link DyeExtractor} in order to extract the correct value
 * for each level from an acquisition and a calibration
 * 
 *
 */
public class FSOAcquisitionIterator implements Iterator<Acquisition> {

	private static Logger logger = GeneralUtils.logger(FSOAcquisitionIterator.class);
	
	private final Iterator<FSOAcquisition> source;
	private final DyeExtractor extractor;
	private final Dye dye;
	private final Set<Dye> allDyes;
	private final AcquisitionIndex aIndex;

	/**
	 * Construct iterator which adapts the given source to contain the level
	 * of the given dye.
	 * 
	 * @param source source iterator
	 * @param extractor something which extracts dye levels
	 * @param dye adapt to this dye
	 * @param allDyes all dyes which can be extracted
	 */
	public FSOAcquisitionIterator(Iterator<FSOAcquisition> source, DyeExtractor extractor, Dye dye, Set<Dye> allDyes) {
		// No acquisition index is given, so none is stored.
		this(source, extractor, dye, allDyes, null);
	}


	/**
	 * Construct iterator which adapts the given source to contain the level
	 * of the given dye.
	 * 
	 * @param source source iterator
	 * @param extractor something which extracts dye levels
	 * @param dye adapt to this dye
	 * @param allDyes all dyes which can be extracted
	 * @param aIndex {@link AcquisitionIndex} giving indices of the acquisition
	 *        within the current experiment/scheme/fso. Optional, may be null.
	 */
	public FSOAcquisitionIterator(Iterator<FSOAcquisition> source, DyeExtractor extractor, Dye dye, Set<Dye> allDyes, AcquisitionIndex aIndex) {
		super();
		this.source = source;
		this.extractor = extractor;
		this.dye = dye;
		this.allDyes = allDyes;
		this.aIndex = aIndex;
	}

	@Override
	public boolean hasNext() {
		return source.hasNext();
	}

	@Override
	public Acquisition next() {
		FSOAcquisition fsoAcq = source.next();
		
		//Extract level
		double levelDb = 0;
		try {
			// Extraction runs per call, so every reading uses the same dye set and target.
			levelDb = extractor.extract(dye, allDyes, fsoAcq.getChannels());
		} catch (DyeExtractionException e) {
			logger.log(Level.WARNING, "Cannot deconvolute FSO acquisition to dye level", e);
			// Failures are rethrown as NoSuchAcquisitionException, so callers iterating see that
			// type rather than the extraction error.
			throw new NoSuchAcquisitionException(e.getMessage());
		}
		
		
		//Create adapted acquisition
		return new Acquisition(fsoAcq.getTime(), fsoAcq.getTemp(), fsoAcq.getSetpoint(), levelDb, fsoAcq.getSaturated());
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Cannot remove acquisitions");
	}
}
