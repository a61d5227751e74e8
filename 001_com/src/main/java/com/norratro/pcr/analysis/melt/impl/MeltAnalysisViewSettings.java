package com.norratro.pcr.analysis.melt.impl;

import java.util.Arrays;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.ManualRange;

/**
 * View settings for the melt analysis, defines the plot options
 * 
 */
public class MeltAnalysisViewSettings extends BeanDefault {
	
	/** List of available range options */
	public static final CListDefault<String> rangeOptionsListContents = new CListDefault<String>(
			Arrays.asList("User-specified range", "Range from peak range", 
			"Range from selection"));
	
	/**
	 * Defaults to a 50 to 100 span; the third ManualRange argument is passed as true.
	 */
	private final Prop<ManualRange> manualTmRange = editable(ManualRange.class, "manualTmRange", 
			new ManualRange(50d, 100d, true));
	
	/**
	 * {@link PathStep} to the manual temprature range
	 */
	public static final PathStep<MeltAnalysisViewSettings, ManualRange> toManualTmRange =
			new PathStep<MeltAnalysisViewSettings, ManualRange>(){

		@Override
		public Prop<ManualRange> transform(MeltAnalysisViewSettings from) {
			return from.manualTmRange();
		}
		
	};
	
	
	/**
	 * Default constructor
	 */
	public MeltAnalysisViewSettings() {
		
		
	}

	
	/** 
	 * Get the manual temprature range
	 * @return
	 */
	public Prop<ManualRange> manualTmRange() {
		return manualTmRange;
	}
}
