/*
 * Gathers the output of a whole calibration run. It holds channel-to-wavelength and
 * correction-factor point lists with the converter built from them, a second set of corrected
 * lists with its converter, and flat-field and white-light spectra with a flat value. It also
 * holds the first emission channel and a fixed-point flat correction factor. Every value is set
 * once in the constructor; only the fixed-point factor is created as editable.
 */
package com.norratro.fso.opticalcalibration;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

public class OpticalCalibrationResult extends BeanDefault {

	/**
	 * Calibration points mapping channel to wavelength.
	 */
	private final Prop<CList<Vec>> channelToWavelength;
	
	
	private final Prop<CList<Vec>> wavelengthToIntensityCorrectionFactor;
	
	
	/**
	 * Converter built from the uncorrected calibration.
	 */
	private final Prop<ChannelToWavelengthSpectrumConverter> converter;
	
	
	private final Prop<CList<Vec>> channelToWavelengthCorrection;
	
	
	private final Prop<CList<Vec>> wavelengthToIntensityCorrectionFactorCorrection;
	
	
	/**
	 * Converter built from the corrected calibration, paired with the two Correction lists above.
	 */
	private final Prop<ChannelToWavelengthSpectrumConverter> converterCorrected;
	
	
	private final Prop<CList<Vec>> flatWavelengthSpectrum;
	
	
	/**
	 * Filter points applied to the flat wavelength spectrum.
	 */
	private final Prop<CList<Vec>> flatWavelengthFilter;
	
	
	private final Prop<Double> flatValue;
	
	
	private final Prop<CList<Vec>> whiteLightWavelengthSpectrum;

	
	/**
	 * Integer channel index marking where emission begins.
	 */
	private final Prop<Integer> firstEmissionChannel;
	
	
	/**
	 * Integer-valued flat correction factor; the only property here that stays editable after
	 * construction.
	 */
	private final Prop<Integer> fixedPointFlatCorrectionFactor;
	
	public OpticalCalibrationResult(
			
			List<Vec> channelToWavelength,
			List<Vec> wavelengthToIntensityCorrectionFactor,
			ChannelToWavelengthSpectrumConverter converter,
			List<Vec> channelToWavelengthCorrection,
			List<Vec> wavelengthToIntensityCorrectionFactorCorrection,
			ChannelToWavelengthSpectrumConverter converterCorrected,
			List<Vec> flatWavelengthSpectrum,
			List<Vec> flatWavelengthFilter,
			double flatValue,
			List<Vec> whiteLightWavelengthSpectrum,
			int firstEmissionChannel,
			int fixedPointFlatCorrectionFactor) {
		this.channelToWavelength = createList(Vec.class, "channelToWavelength", CListDefault.create(channelToWavelength));
		// Registered under the property name channelToIntensityCorrectionFactor, which differs
		// from the field and accessor names, so lookups by name must use that string.
		this.wavelengthToIntensityCorrectionFactor = createList(Vec.class, "channelToIntensityCorrectionFactor", CListDefault.create(wavelengthToIntensityCorrectionFactor));
		this.converter = create(ChannelToWavelengthSpectrumConverter.class, "converter", converter);
		this.channelToWavelengthCorrection = createList(Vec.class, "channelToWavelengthCorrection", CListDefault.create(channelToWavelengthCorrection));
		// Also registered under a channelTo... property name rather than the field's name.
		this.wavelengthToIntensityCorrectionFactorCorrection = createList(Vec.class, "channelToIntensityCorrectionFactorCorrection", CListDefault.create(wavelengthToIntensityCorrectionFactorCorrection));
		this.converterCorrected = create(ChannelToWavelengthSpectrumConverter.class, "converterCorrected", converterCorrected);
		this.flatWavelengthSpectrum = createList(Vec.class, "flatWavelengthSpectrum", CListDefault.create(flatWavelengthSpectrum));
		this.flatWavelengthFilter = createList(Vec.class, "flatWavelengthFilter", CListDefault.create(flatWavelengthFilter));
		// Stored as a single Double, not a list.
		this.flatValue = create("flatValue", flatValue);
		this.whiteLightWavelengthSpectrum = createList(Vec.class, "whiteLightWavelengthSpectrum", CListDefault.create(whiteLightWavelengthSpectrum));
	    this.firstEmissionChannel = create("firstEmissionChannel", firstEmissionChannel);
	    // Created with editable rather than create, so it can be changed after construction.
	    this.fixedPointFlatCorrectionFactor = editable("fixedPointFlatCorrectionFactor", fixedPointFlatCorrectionFactor);
	}
	
	
	public Prop<CList<Vec>> channelToWavelength() {
		return channelToWavelength;
	}


	public Prop<CList<Vec>> wavelengthToIntensityCorrectionFactor() {
		return wavelengthToIntensityCorrectionFactor;
	}


	public Prop<ChannelToWavelengthSpectrumConverter> converter() {
		return converter;
	}


	public Prop<CList<Vec>> channelToWavelengthCorrection() {
		return channelToWavelengthCorrection;
	}


	public Prop<CList<Vec>> wavelengthToIntensityCorrectionFactorCorrection() {
		return wavelengthToIntensityCorrectionFactorCorrection;
	}


	public Prop<ChannelToWavelengthSpectrumConverter> converterCorrected() {
		return converterCorrected;
	}


	public Prop<CList<Vec>> flatWavelengthSpectrum() {
		return flatWavelengthSpectrum;
	}


	public Prop<CList<Vec>> whiteLightWavelengthSpectrum() {
		return whiteLightWavelengthSpectrum;
	}


	public Prop<CList<Vec>> flatWavelengthFilter() {
		return flatWavelengthFilter;
	}


	public Prop<Double> flatValue() {
		return flatValue;
	}


	public Prop<Integer> firstEmissionChannel() {
		return firstEmissionChannel;
	}


	public Prop<Integer> fixedPointFlatCorrectionFactor() {
		return fixedPointFlatCorrectionFactor;
	}
	


}
