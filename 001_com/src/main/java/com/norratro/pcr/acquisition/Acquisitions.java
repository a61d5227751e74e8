package com.norratro.pcr.acquisition;

import com.norratro.pcr.dye.Dye;

import java.util.Map;
import java.util.Set;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * Contains acquisitions from live or finished runs
 *
 */
public interface Acquisitions extends Bean {
	/**
	 * @param dye requested dye
	 * @param dyes set of dyes
	 * @param index index of the acquisitions
	 * @return iterable over acquisitions at requested index
	 * @throws NoSuchAcquisitionException
	 */
	Iterable<Acquisition> contents(Dye dye, Set<Dye> dyes, AcquisitionIndex index)
		throws NoSuchAcquisitionException;

	/**
	 * @param dyes requested dyes
	 * @param index index of the acquisitions
	 * @return iterable over acquisitions at requested index for each of several dyes
	 * @throws NoSuchAcquisitionException
	 */
	Iterable<Map<Dye, Acquisition>> contents(Set<Dye> dyes, AcquisitionIndex index)
		throws NoSuchAcquisitionException;

	/**
	 * Return the response of the given channel for all the acquisitions at the given index
	 */
	Iterable<Acquisition> channelContents(Bean channel, AcquisitionIndex index);
	
	Set<Integer> saturatedWellIndices();

	/**
	 * Path step from an Acquisitions to its channels property, for building property paths. It
	 * calls channels() each time it is applied.
	 */
	static final PathStep<Acquisitions, CList<Bean>> toChannels = new PathStep<Acquisitions, CList<Bean>>() {

		@Override
		public Prop<CList<Bean>> transform(Acquisitions from) {
			return from.channels();
		} 
	};
	
	Prop<CList<Bean>> channels();
}
