package com.norratro.pcr.wells;

import com.norratro.pcr.dye.Dye;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * Class representing the samples, targets, and matched/cleaned up data
 * for wells.
 */
public interface SampleData extends Bean
{
	/**
	 * Get the samples
	 * @return Prop
	 */
	public Prop<CList<Sample>> samples(); 
	
	/**
	 * Get the PCR targets
	 * @return Prop
	 */
	public Prop<CList<PCRTarget>> targets();
	
	/**
	 * Get the wells
	 * @return Prop
	 */
	public Prop<CList<Well>> wells();
	
	/**
	 * Get the dyes
	 * @return Prop
	 */
	public Prop<CList<Dye>> dyes();
	
	/**
	 * Get all the controls that we can use, both pre-defined and user-defined.
	 * @return Prop
	 */
	public Prop<CList<TAControl>> controls();

	/**
	 * Update the well count.
	 * @param newWellCount
	 */
	public void updateWellCount(int newWellCount);

	/**
	 * Path step from a SampleData to its samples list property, for building property paths that
	 * follow whichever SampleData is current.
	 */
	public PathStep<SampleData, CList<Sample>> toSamples = new PathStep<SampleData, CList<Sample>>() {
		@Override
		public Prop<CList<Sample>> transform(SampleData parent)
		{
			return parent.samples();
		}
	};
	
	/**
	 * Path step from a SampleData to its targets list property.
	 */
	public PathStep<SampleData, CList<PCRTarget>> toTargets = new PathStep<SampleData, CList<PCRTarget>>() {
		@Override
		public Prop<CList<PCRTarget>> transform(SampleData parent)
		{
			return parent.targets();
		}
	};
	
	/**
	 * Path step from a SampleData to its wells list property.
	 */
	public PathStep<SampleData, CList<Well>> toWells = new PathStep<SampleData, CList<Well>>() {
		@Override
		public Prop<CList<Well>> transform(SampleData parent)
		{
			return parent.wells();
		}
	};
	
	/**
	 * Path step from a SampleData to its dyes list property, which in the default implementation
	 * is calculated from the targets.
	 */
	public PathStep<SampleData, CList<Dye>> toDyes = new PathStep<SampleData, CList<Dye>>() {
		@Override
		public Prop<CList<Dye>> transform(SampleData parent)
		{
			return parent.dyes();
		}
	};
}
