package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.pcr.acquisition.Acquisition;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.dye.Dye;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.util.GeneralUtils;

/**
 * Iterator over an FSOAcquisition adapted to a map from each dye to its level.
 * Requires a {@link PerWellDyeExtractor} in order to extract the correct value
 * for each level from an acquisition and a calibration
 * 
 *
 */
public class FSOAcquisitionMapIterator implements Iterator<Map<Dye, Acquisition>> {

	private static Logger logger = GeneralUtils.logger(FSOAcquisitionIterator.class);
	
	private final Iterator<FSOAcquisition> source;
	private final PerWellDyeExtractor extractor;
	private final Set<Dye> allDyes;
	private final AcquisitionIndex aIndex;
	private final int wellIndex;

	/**
	 * Construct iterator which adapts the given source to contain the levels
	 * of all dyes.
	 * 
	 * @param source source iterator
	 * @param extractor something which extracts dye levels
	 * @param allDyes all dyes which can be extracted
	 * @param aIndex {@link AcquisitionIndex} giving indices of the acquisition
	 *        within the current experiment/scheme/fso. Optional, may be null.
	 */
	public FSOAcquisitionMapIterator(Iterator<FSOAcquisition> source, PerWellDyeExtractor extractor, Set<Dye> allDyes, AcquisitionIndex aIndex) {
		super();
		this.source = source;
		this.extractor = extractor;
		this.allDyes = allDyes;
		this.aIndex = aIndex;
		// -1 means no well index, leaving general calibration spectra in use.
		wellIndex = aIndex == null ? -1 : aIndex.getWellIndex();
	}

	@Override
	public boolean hasNext() {
		return source.hasNext();
	}

	@Override
	public Map<Dye, Acquisition> next() {
		FSOAcquisition fsoAcq = source.next();
		
		Map<Dye, Acquisition> result = new HashMap<Dye, Acquisition>();
		
		// One extraction per dye, each on a fresh copy of the channels from getChannels.
		for (Dye d : allDyes) {
			//Extract level
			double levelDb = 0;
			try {
				levelDb = extractor.extract(wellIndex, d, allDyes, fsoAcq.getChannels());
			} catch (DyeExtractionException e) {
				logger.log(Level.WARNING, "Cannot deconvolute FSO acquisition to dye level", e);
				// One failing dye aborts the whole map for this reading; no partial results are
				// returned.
				throw new NoSuchAcquisitionException(e.getMessage());
			}
			
			result.put(d,  new Acquisition(fsoAcq.getTime(), fsoAcq.getTemp(), fsoAcq.getSetpoint(), levelDb, fsoAcq.getSaturated()));
		}
		//Return adapted acquisitions
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Cannot remove acquisitions");
	}
}
