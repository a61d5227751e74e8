package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.fso.deconv.InvalidDyeException;
import com.norratro.fso.deconv.SpectrumDeconvolutor;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.util.GeneralUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * {@link FSOXYAcquisitionIterator} 
 * returns X,Y pairs deriving from {@link Iterator} of 
 * normal FSO acquisitions
 * 
 */
public class FSOXYAcquisitionIterator implements Iterator<Vec> {

	/**
	 * Determines what to use for the x value
	 *
	 */
	public enum XValueIs {
		/**
		 * X value is time of acquisition
		 */
		TIME,
		/**
		 * X value is temperature of acquisition
		 */
		TEMP
	}
	
	/**
	 * Logger
	 */
	private static Logger logger = GeneralUtils.logger(FSOXYAcquisitionIterator.class);
	
	/**
	 * Source of acquisitions for this iterator
	 */
	private Iterator<FSOAcquisition> source;
	
	/**
	 * {@link SpectrumDeconvolutor} 
	 */
	private SpectrumDeconvolutor deconv;
	
	/**
	 * Index of dye used by deconvolutor for Y value
	 */
	private int index;
	
	/**
	 * What to use for X axis value
	 */
	private FSOXYAcquisitionIterator.XValueIs xValueIs;
	
	
	/**
	 * Create {@link FSOXYAcquisitionIterator}
	 * @param source		an {@link Iterator} of {@link FSOAcquisition} 
	 *                      to use as the source data for this iterator
	 * @param deconv		performs {@link SpectrumDeconvolutor}
	 * @param index			index of dye for Y values
	 * @param xValueIs		what X value should represent
	 */
	public FSOXYAcquisitionIterator(Iterator<FSOAcquisition> source, 
			SpectrumDeconvolutor deconv, int index,
			FSOXYAcquisitionIterator.XValueIs xValueIs) {
		
		this.source = source;
		this.deconv = deconv;
		this.index = index;
		this.xValueIs = xValueIs;
		
	}
	/**
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		return source.hasNext();
	}
	
	/**
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Vec next() {
		FSOAcquisition acquisition = source.next();
		
		double value = 0;
		try {
			// If deconvolution fails, the error is logged and the Y value is 0, so iteration
			// continues and the point is still produced.
			value = deconv.deconvolute(acquisition.getChannels())[index];
		} catch (InvalidDyeException e) {
			logger.log(Level.WARNING,"Cannot deconvolute FSO acquisition to dye level",e);
		}
		
		double x = 0;
		// Any value other than TEMP, including null, uses time.
		if (xValueIs==XValueIs.TEMP) {
			x = acquisition.getTemp();
		} else {
			x = acquisition.getTime();
		}
		
		return Vecs.xy(x, value);

	}

	/**
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		// The source is read-only through this iterator.
		throw new UnsupportedOperationException("Cannot remove acquisitions");
	}

}
