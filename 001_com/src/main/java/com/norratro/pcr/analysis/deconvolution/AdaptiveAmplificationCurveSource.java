package com.norratro.pcr.analysis.deconvolution;

import com.norratro.fso.PerWellDyeSpectrumSource;
import com.norratro.fso.SpectralDeviceRunSettings;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.acquisition.SpectralAcquisitions;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.impl.DyeDefault;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CMapDefault;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Amplification curve source for adaptive deconvolution.
 * 
 * Uses {@link AdaptiveDeconvolution} if it is enabled and the device run settings support it,
 * otherwise falls back to the default amplification curves.
 * Quality indicator curves (residual, integral) are offered as extra dyes.
 */
public class AdaptiveAmplificationCurveSource extends BeanDefault implements AmplificationCurveSource {
	/**
	 * Pseudo-dyes offered through qualityIndicatorDyes. amplificationCurve matches them by
	 * reference (==), so only these exact instances select the residual or integral curves.
	 */
	private static final Dye RESIDUAL_DYE = new DyeDefault("Residual", "Deconvolution residual", "Quality indicator (not a real dye)", 0.0, 0.0);
	private static final Dye INTEGRAL_DYE = new DyeDefault("Integral", "Integral acros all wavelengths", "Quality indicator (not a real dye)", 0.0, 0.0);
	
	final Experiment exp;
	
	/**
	 * If enabled and the device supports it, enable {@link AdaptiveDeconvolution}
	 */
	final boolean enableAdaptiveDeconvolution;
	
	/**
	 * Parameter, see AdaptiveDeconvolution class
	 */
	final double beta;
	
	/**
	 * Parameter, see AdaptiveDeconvolution class
	 */
	final double theta;
	
	/**
	 * Number of steps, see AdaptiveDeconvolution class
	 */
	final int nSteps;
	
	/**
	 * Ignore wavelengths with index smaller than this
	 */
	final int ignoreWavelengthsBelow;

	/**
	 * Initial step size
	 */
	final double initialStepSize;
	
	@Override
	public String toString() {
		return "Adaptive deconvolution";
	}
	
	/**
	 * 
	 * @param exp experiment
	 * @param enableAdaptiveDeconvolution whether or not to use AdaptiveDeconvolution or normal
	 * @param beta see {@link AdaptiveDeconvolution}
	 * @param theta see {@link AdaptiveDeconvolution}
	 * @param nSteps see {@link AdaptiveDeconvolution}
	 * @param ignoreWavelengthsBelow ignore wavelengths with index lower than this
	 * @param initialStepSize initial step size, see {@link AdaptiveDeconvolution}
	 */
	public AdaptiveAmplificationCurveSource(Experiment exp, 
			boolean enableAdaptiveDeconvolution, double beta, double theta,
			int nSteps, int ignoreWavelengthsBelow, double initialStepSize) {
		this.exp = exp;
		this.enableAdaptiveDeconvolution = enableAdaptiveDeconvolution;
		this.beta = beta;
		this.theta = theta;
		this.nSteps = nSteps;
		this.ignoreWavelengthsBelow = ignoreWavelengthsBelow;
		this.initialStepSize = initialStepSize;
	}
	
	/**
	 * @param settings the settings of the device
	 * @return true if the device can run with adaptive deconvolution
	 */
	public static boolean deviceRunSettingsSupportsAdaptiveDeconvolution(DeviceRunSettings settings) {
		if(settings instanceof SpectralDeviceRunSettings) {
			return ((SpectralDeviceRunSettings)settings).supportsAdaptiveDeconvolution();
		}
		return false;
	}
	
	/**
	 * Adaptive deconvolution runs only when the global PCR setting and this source's own flag are
	 * both enabled, the run settings are spectral, and the acquisitions are both spectral and able
	 * to supply per-well dye spectra. In every other case an empty map is returned, and
	 * amplificationCurve then falls back to the default curves.
	 */
	@Override
	public CMap<DeconvolutionDataKey, DeconvolutionDataValue> analyseOpticalData(Acquisitions acquisitions,
			Set<Dye> dyes, Profile profile, int cycle, int referenceCycle, DetailedAnalysisProgressListener detailedAnalysisProgressListener) {
		DeviceRunSettings runSettings = exp.run().get().settings().get();
		if(PCR.settings().enableAdaptiveDeconvolution() && 
				enableAdaptiveDeconvolution &&
				runSettings instanceof SpectralDeviceRunSettings &&
				acquisitions instanceof SpectralAcquisitions &&
				acquisitions instanceof PerWellDyeSpectrumSource
				) {
			SpectralAcquisitions ac = (SpectralAcquisitions) acquisitions;
			// Unlike the checks above, this calls supportsAdaptiveDeconvolution on the settings
			// object, so a spectral device can still refuse.
			if(!deviceRunSettingsSupportsAdaptiveDeconvolution(runSettings)) {
				// If the device does not support non-default, return default
				return new CMapDefault<>();
			}
			{
				Map<Dye, List<Double>> dyeSpectra = new HashMap<>();
				PerWellDyeSpectrumSource source = (PerWellDyeSpectrumSource) acquisitions;
				for(Dye dye : dyes) {
					List<Double> spectrum = source.dyeSpectrum(dye, cycle);
					// If any single dye lacks a spectrum, the whole deconvolution falls back to
					// the default empty result; there is no partial result.
					if(spectrum == null) {
						// Return default deconvolution if we can't get a spectrum
						return new CMapDefault<>();
					}
					dyeSpectra.put(dye, spectrum);
				}
				
				List<double[]> cyclingData = ac.lastCyclingPhaseSpectra(profile, cycle);
				List<List<Vec>> entireCyclingDataFull = new LinkedList<>();
				// The reference cycle is used as the baseline, and only cycles after it are added
				// to the data passed to the deconvolution.
				List<Vec> baseline = extractData(cyclingData, referenceCycle);
				for(int c = referenceCycle+1; c < cyclingData.size()-1; c++) {
					List<Vec> data = extractData(cyclingData, c);
					entireCyclingDataFull.add(data);
				}
				{
					// The last cycle is appended after the loop, so it appears once at the
					// end of the list. For example, with 5 spectra and a reference cycle of 0,
					// cycles 1, 2, 3, 4 are added.
					List<Vec> data = extractData(cyclingData, cyclingData.size()-1);
					entireCyclingDataFull.add(data);
				}
				
				return new AdaptiveDeconvolution(entireCyclingDataFull, baseline, dyeSpectra, beta, theta, nSteps, ignoreWavelengthsBelow, initialStepSize, detailedAnalysisProgressListener);
			}
		} else {
			return new CMapDefault<>();
		}
	}

	@Override
	public List<Vec> amplificationCurve(Profile profile, Acquisitions acquisitions, 
			Dye dye, Set<Dye> dyes, int cycle, CMap<DeconvolutionDataKey, DeconvolutionDataValue> deconvolutionResult) throws NoSuchAcquisitionException {
		// Default curves are used unless the earlier analysis actually produced an
		// AdaptiveDeconvolution; an empty default map fails this test.
		if(	enableAdaptiveDeconvolution &&
				deconvolutionResult instanceof AdaptiveDeconvolution && 
				acquisitions instanceof SpectralAcquisitions) {
			List<double[]> cyclingData = ((SpectralAcquisitions) acquisitions).lastCyclingPhaseSpectra(profile, cycle);
			AdaptiveDeconvolution d = (AdaptiveDeconvolution)deconvolutionResult;
			List<Vec> ret = new LinkedList<>();
			if(dye == RESIDUAL_DYE) {
				for(int i = 0; i < cyclingData.size(); i++) {
					List<Vec> data = extractData(cyclingData, i);
					// Residual and integral points use the 0-based spectrum index as x.
					ret.add(Vecs.xy(i, d.residual(data)));
				}
			} else if(dye == INTEGRAL_DYE) {
				for(int i = 0; i < cyclingData.size(); i++) {
					List<Vec> data = extractData(cyclingData, i);
					double integral = 0;
					for(Vec v : data) {
						integral += v.y();
					}
					ret.add(Vecs.xy(i, integral));
				}
			} else {
				for(int i = 0; i < cyclingData.size(); i++) {
					List<Vec> data = extractData(cyclingData, i);
					// Deconvolved dye points use a 1-based x, one more than the spectrum index.
					// For example, spectrum 0 is plotted at x = 1.
					ret.add(Vecs.xy(i+1, d.deconvolve(data, dye)));
				}
			}
			return ret;
		} else {
			return AnalysisUtils.amplificationCurve(profile, acquisitions, dye, dyes, cycle);
		}
	}
	
	/**
	 * Converts one cycle's spectrum into points: x is the wavelength index and y is the intensity.
	 * For example, {5.0, 7.0} becomes (0,5.0) and (1,7.0). The cycle must be a valid index into
	 * spectrumByCycle.
	 */
	protected List<Vec> extractData(List<double[]> spectrumByCycle, int cycle) {
		List<Vec> ret = new LinkedList<>();
		for(int i = 0; i < spectrumByCycle.get(cycle).length; i++) {
			ret.add(Vecs.xy(i, spectrumByCycle.get(cycle)[i]));
		}
		return ret;
	}

	/**
	 * Time-based curves always use the default method, even when adaptive deconvolution is
	 * enabled.
	 */
	@Override
	public List<Vec> amplificationCurveByTime(Profile profile, Acquisitions acquisitions, Dye dye,
			Set<Dye> dyes, int cycle, CMap<DeconvolutionDataKey, DeconvolutionDataValue> deconvolutionResult) throws NoSuchAcquisitionException {
		return AnalysisUtils.amplificationCurveByTime(profile, acquisitions, dye, dyes, cycle);
	}

	@Override
	public List<Dye> qualityIndicatorDyes() {
		return Arrays.asList(RESIDUAL_DYE, INTEGRAL_DYE);
	}

}
