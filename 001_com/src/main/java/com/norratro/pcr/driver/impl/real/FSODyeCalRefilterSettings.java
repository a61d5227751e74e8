/*
 * Holds editable filter and dye settings and turns an existing dye calibration into a new one seen
 * through a band filter. The constructor copies the dye's name, description, family and dominant
 * wavelengths from the given calibration, so they start at its values. refilter reads every
 * setting once and builds a filter envelope from two normal-peak integrals placed at the band
 * edges. It can multiply that envelope by the original dye spectrum, and it returns the new
 * calibration, a fresh Dye and the plotting lists in an FSODyeCalRefilterResult.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.fso.SpectralWavelengths;
import com.norratro.maths.function.NormalPeakIntegral;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.impl.DyeDefault;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class FSODyeCalRefilterSettings extends BeanDefault
	{
	
	/** Lower edge of filter envelope wavelengths */
	private final Prop<Double> lowerWavelength;
	
	/** Upper edge of filter envelope wavelengths */
	private final Prop<Double> upperWavelength;
	
	/** Lower edge of filter spread */
	private final Prop<Double> lowerWavelengthSpread;
	
	/** Upper edge of filter spread */
	private final Prop<Double> upperWavelengthSpread;
	
	/** False if filter has no effect on dye spectrum */
	private final Prop<Boolean> filterIncludesDye;
	
	/** Original calibration */
	private final Prop<FSODyeCalibration> cal;
	
	/** Dye name */
	private final Prop<String> name;
	
	/** Dye description */
	private final Prop<String> description;
	
	/** Dye family */
	private final Prop<String> family;
	
	/** Dye ex wavelength*/
	private final Prop<Double> dominantExcitation;
	
	/** Dye emmision wavelength */
	private final Prop<Double> dominantEmission;
			
	public FSODyeCalRefilterSettings(FSODyeCalibration originalCal)
		{
		filterIncludesDye = editable("filterIncludesDye", false);
		
		// Only these band defaults, 520 to 560 with spread 5, and filterIncludesDye false stay in
		// effect after construction. The dye text and wavelength defaults below are overwritten
		// straight away.
		lowerWavelength = editable("lowerWavelength", 520.0);
		upperWavelength = editable("upperWavelength", 560.0);
		lowerWavelengthSpread = editable("lowerWavelengthSpread", 5.0);
		upperWavelengthSpread = editable("upperWavelengthSpread", 5.0);
		
		name = editable("name", "Dye Name");
		description = editable("description", "Dye Description");
		family = editable("family", "");
		dominantExcitation = editable("dominantExcitation", 0.0);
		dominantEmission = editable("dominantEmission", 0.0);
		
		cal = editableBean(FSODyeCalibration.class, "cal", originalCal);
		
		// Each property must already exist before it can be set here. The values come from the dye
		// of the original calibration, so that calibration must have a dye.
		name.set(originalCal.dye().get().name().get());
		description.set(originalCal.dye().get().description().get());
		family.set(originalCal.dye().get().family().get());
		dominantEmission.set(originalCal.dye().get().dominantEmission().get());
		dominantExcitation.set(originalCal.dye().get().dominantExcitation().get());
		}
	
	/**
	 * Generate a new calibration for the given wavelengths based on the specified filter settings
	 */
	public FSODyeCalRefilterResult refilter(SpectralWavelengths wavelengths)
		{	
		// The settings are copied into locals once, so the whole loop uses one consistent set of
		// values. These locals shadow the fields of the same names.
		boolean includeDye = filterIncludesDye().get();
		double lowerWavelength = this.lowerWavelength.get();
		double lowerWavelengthSpread = this.lowerWavelengthSpread.get();
		double upperWavelength = this.upperWavelength.get();
		double upperWavelengthSpread = this.upperWavelengthSpread.get();
		
		// The copied spectrum is indexed by the same i as the wavelengths, so the loop needs
		// wavelengths to map every index below spectrumLength. The copy also goes into the new
		// calibration as its second spectrum.
		List<Double> dyeSpectrum = new ArrayList<Double>(cal.get().spectrum().get());
		int spectrumLength = cal.get().spectrum().get().size();
		
		List<Vec> dyeSpectrumVec = new ArrayList<Vec>(spectrumLength);
		List<Vec> filterSpectrumVec = new ArrayList<Vec>(spectrumLength);
		List<Vec> newCalSpectrumVec = new ArrayList<Vec>(spectrumLength);
		
		// This maximum of the original spectrum scales the plotted dye curve so that its peak is
		// 1. When the dye is included, it also scales the plotted filtered curve.
		double originalDyeMax = Double.NEGATIVE_INFINITY;
		for(int i = 0; i < dyeSpectrum.size(); i++)
			{
			double value = dyeSpectrum.get(i);
			if(value > originalDyeMax)
				{
				originalDyeMax = value;
				}
			}
		
		// The envelope at wavelength w is the product of these two primitives. The upper edge is
		// built with its spread negated, unlike the lower edge.
		NormalPeakIntegral filterLowerIntegral = NormalPeakIntegral.makeUnitAreaIntegral(lowerWavelength, lowerWavelengthSpread);
		NormalPeakIntegral filterUpperIntegral = NormalPeakIntegral.makeUnitAreaIntegral(upperWavelength, -upperWavelengthSpread);
	
		List<Double> newCalSpectrum = new ArrayList<Double>(spectrumLength);
		
		for(int i = 0; i < spectrumLength; i++)
			{
			double w = wavelengths.indexToWavelength(i);
			double filterIntensity = filterLowerIntegral.applyPrimitive(w) * filterUpperIntegral.applyPrimitive(w);
			filterSpectrumVec.add(Vecs.xy(w, filterIntensity));
			double newIntensity = filterIntensity;
			// The stored calibration value is the raw product, while the plotted value is scaled.
			// For example, with filter 0.5, dye value 200 and maximum 400, newCalSpectrum gets 100
			// and the plot point gets 0.25. Without the dye, the filter intensity is used for both
			// and is left unscaled.
			if(includeDye)
				{
				newIntensity = newIntensity * dyeSpectrum.get(i);
				}
			newCalSpectrum.add(newIntensity);
			if(includeDye)
				{
				newCalSpectrumVec.add(Vecs.xy(w, newIntensity / originalDyeMax));
				}
			else
				{
				newCalSpectrumVec.add(Vecs.xy(w, newIntensity));
				}
			dyeSpectrumVec.add(Vecs.xy(w,dyeSpectrum.get(i) / originalDyeMax));
			}
		
		// Create dye
		Dye dye = new DyeDefault(name.get(), description.get(), family.get(), dominantExcitation.get(), dominantEmission.get());
		
		// Create cal
		FSODyeCalibration newCal = new FSODyeCalibration(dye, newCalSpectrum, dyeSpectrum, null);
		
		// The same Dye instance goes into both the calibration and the result. dyeSpectrumVec
		// fills dyeSpectrum, filterSpectrumVec fills filterEnvelopeSpectrum, and newCalSpectrumVec
		// fills filterSpectrum.
		FSODyeCalRefilterResult result = new FSODyeCalRefilterResult(dye, newCal, dyeSpectrumVec, filterSpectrumVec, newCalSpectrumVec);
		
		return result;
		}
	
	public Prop<Double> lowerWavelength() { return lowerWavelength; }
	
	public Prop<Double> upperWavelength() { return upperWavelength; }
	
	public Prop<Double> lowerWavelengthSpread() { return lowerWavelengthSpread; }

	public Prop<Double> upperWavelengthSpread() { return upperWavelengthSpread; }
	
	public Prop<Boolean> filterIncludesDye() { return filterIncludesDye; }
	
	public Prop<String> name() { return name; }
	
	public Prop<String> description() { return description; }
	
	public Prop<String> family() { return family; }
	
	public Prop<Double> dominantExcitation() { return dominantExcitation; }
	
	public Prop<Double> dominantEmission() { return dominantEmission; }
		
	}
