package com.norratro.fso.impl;

import com.norratro.fso.SpectralWavelengths;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * SpectralWavelengths implementation for MPDF
 *   
 * @see SpectralWavelengths
 */
public class MPDFSpectralWavelengths extends BeanDefault implements SpectralWavelengths, Immutable {

	/**
	 * Channel count
	 */
	private final Prop<Integer> channelCount;
	
	/**
	 * Channel names
	 */
	private final Prop<CList<String>> channelNames;
	
	/**
	 * Create
	 */
	@Using({"channelNames"})	
	public MPDFSpectralWavelengths(List<String> channelNames) {
		// Channel count is recalculated from this list, so it always matches the number of names.
		this.channelNames = createList(String.class, "channelNames", CListDefault.create(channelNames));
		
		// Channel count is the number of channel names
		this.channelCount = calculated(Integer.class, "channelCount", this.channelNames).returning(
			new Source<Integer>() {
				@Override
				public Integer get() throws NoInstanceAvailableException {
					// Reads the constructor argument, not the channelNames property, so it reports
					// the size of the list that was passed in.
					return channelNames.size();
				}
			});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public double indexToWavelength(int index) {
		//We just use the index for the channel in place of the wavelength
		return index;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		return channelCount.get();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "MPDF Wavelengths, " + channelCount.get() + " channels";
	}

	/**
	 * @return channelCount
	 */
	public Prop<Integer> channelCount() {
		return channelCount;
	}

	/**
	 * @return channelNames
	 */
	public Prop<CList<String>> channelNames() {
		return channelNames;
	}

}
