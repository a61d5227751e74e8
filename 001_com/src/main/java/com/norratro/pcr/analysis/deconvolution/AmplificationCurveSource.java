package com.norratro.pcr.analysis.deconvolution;

import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.profile.Profile;

import java.util.List;
import java.util.Set;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CMap;
import org.tornetro.vector.Vec;

/**
 * Describes a way of acquiring amplification curves from fluorescence
 * readings. There are a number of different ways of doing this - this
 * interface is for defining the different ways of obtaining amplification
 * curves.
 * </p>
 * A deconvolution source has a number of functionalities:
 * <ul>
 * 	<li>Analysis of acquisitions into deconvolution data, this will produce intermediate data
 * 	 that can be used to produce amplification curves.</li>
 *  <li>A list of quality indicator dyes (not actual dyes, but values that may be plotted against cycles and are indicators of an experiment's quality).</li>
 * </ul>
 * </p>
 */
public interface AmplificationCurveSource extends Bean
{
	/**
	 * Family name marking quality-indicator pseudo-dyes that are not real dyes.
	 */
	public final static String QUALITY_INDICATOR_DYE_FAMILY = "Quality indicator (not a real dye)";
	/**
	 * @return non-dye quality indicator dyes
	 */
	public List<Dye> qualityIndicatorDyes();
	/**
	 * Analyse the optically acquired data.
	 * </p>
	 * @param opticalAcquisitions
	 * @param dyes
	 * @param profile
	 * @param startIndex
	 * @param endIndex
	 * @param progressListenerOrNull
	 */
	public CMap<DeconvolutionDataKey, DeconvolutionDataValue> analyseOpticalData(
		Acquisitions opticalAcquisitions, Set<Dye> dyes, Profile profile, int startIndex, int endIndex, 
			DetailedAnalysisProgressListener progressListenerOrNull);
	/**
	 * @return amplification curve corresponding to a given channel and the given optical acquisitions
	 */
	public List<Vec> amplificationCurve(
		Profile profile, Acquisitions acquisitions, Dye channel, Set<Dye> dyes, int endIndex, 
			CMap<DeconvolutionDataKey, DeconvolutionDataValue> deconvolutionData) throws NoSuchAcquisitionException;
	/**
	 * @return amplification curve by time corresponding to a given channel and the given optical acquisitions
	 */
	public List<Vec> amplificationCurveByTime(
		Profile profile, Acquisitions acquisitions, Dye channel, Set<Dye> dyes, int endIndex, 
			CMap<DeconvolutionDataKey, DeconvolutionDataValue> deconvolutionData) throws NoSuchAcquisitionException;
}
