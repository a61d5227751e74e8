/*
 * Collects the per-well results produced for one calibration frame, plus a flag saying whether
 * that frame is used for correction. toResults lets path-based code reach the results list.
 */
package com.norratro.fso.opticalcalibration;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

public class OpticalCalibrationFrameResult extends BeanDefault {

	private final Prop<CList<OpticalCalibrationFrameWellResult>> results;
	
	
	private final Prop<Boolean> useForCorrection;
	
	public OpticalCalibrationFrameResult(boolean useForCorrection) {
		this.results = createList(OpticalCalibrationFrameWellResult.class, "results"); 
		// Tags the results list with the "Do not undo" metadata feature.
		this.results.features().putMetadata("Do not undo");
		// Set from the constructor argument through create, unlike the editable flag on
		// OpticalCalibrationFrame.
		this.useForCorrection = create("useForCorrection", useForCorrection);
	}
	
	
	public Prop<Boolean> useForCorrection() {
		return useForCorrection;
	}
	

	public Prop<CList<OpticalCalibrationFrameWellResult>> results() {
		return results;
	}

	public static final PathStep<OpticalCalibrationFrameResult, CList<OpticalCalibrationFrameWellResult>> toResults = 
		new PathStep<OpticalCalibrationFrameResult, CList<OpticalCalibrationFrameWellResult>>() {
		
		@Override
		public Prop<CList<OpticalCalibrationFrameWellResult>> transform(OpticalCalibrationFrameResult item) {
			return item.results();
		}
	};
		
}
