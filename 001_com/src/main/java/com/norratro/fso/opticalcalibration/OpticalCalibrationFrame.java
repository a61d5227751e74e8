/*
 * An editable bean describing one calibration frame: its name, binary image, list of spectral
 * thresholds, and whether it feeds the correction step. The static PathStep constants let generic
 * code navigate from a frame to its image or thresholds property without naming the frame type.
 */
package com.norratro.fso.opticalcalibration;

import com.norratro.imaging.image.BinaryImage;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.info.Named;

public class OpticalCalibrationFrame extends BeanDefault implements Named {

	private final Prop<String> name = editable("name", "Frame");
	
	/**
	 * Casting null to Immutable makes the call resolve to the overload taking an Immutable
	 * default, so a new frame starts with no image.
	 */
	private final Prop<BinaryImage> image = editable(BinaryImage.class, "image", (Immutable) null);
	
	private final Prop<CList<SpectralCalibrationThreshold>> thresholds = 
			editableList(SpectralCalibrationThreshold.class, "thresholds");
	
	/**
	 * Defaults to false, so a new frame is excluded from correction until the flag is set.
	 */
	private final Prop<Boolean> useForCorrection = editable("useForCorrection", false);
	
	/**
	 * Maps a frame to its image property, for use as one step of a property path.
	 */
	public static final PathStep<OpticalCalibrationFrame, BinaryImage> toImage = 
			new PathStep<OpticalCalibrationFrame, BinaryImage>() {

		@Override
		public Prop<BinaryImage> transform(OpticalCalibrationFrame item) {
			return item.image();
		}
	};
	
	public static final PathStep<OpticalCalibrationFrame, CList<SpectralCalibrationThreshold>> toThresholds = 
			new PathStep<OpticalCalibrationFrame, CList<SpectralCalibrationThreshold>>() {
	
		@Override
		public Prop<CList<SpectralCalibrationThreshold>> transform(OpticalCalibrationFrame item) {
			return item.thresholds();
		}
	};
	
	
	@Override
	public Prop<String> name() {
		return name;
	}

	public Prop<BinaryImage> image() {
		return image;
	}

	public Prop<Boolean> useForCorrection() {
		return useForCorrection;
	}

	public Prop<CList<SpectralCalibrationThreshold>> thresholds() {
		return thresholds;
	}

	
}
