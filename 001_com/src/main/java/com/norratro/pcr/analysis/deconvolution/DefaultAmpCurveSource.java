/*
 * Produces amplification curves by passing the profile, acquisitions, channel, dyes and end index
 * straight to AnalysisUtils. It ignores any deconvolution data map it is given. Its analysis step
 * does no work and returns a new empty map, and it offers no quality indicator dyes. The class
 * holds no fields, so its methods share no state and can be called in any order.
 */
package com.norratro.pcr.analysis.deconvolution;

import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.profile.Profile;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CMapDefault;
import org.tornetro.vector.Vec;

/**
 * Default way of getting amplification curves from acquisitions
 */
public class DefaultAmpCurveSource extends BeanDefault implements AmplificationCurveSource
{

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// This fixed label is the only text that tells this source apart, since the class holds no
		// fields.
		return "Default deconvolution";
	}

	/* (non-Javadoc)
	 * @see com.norratro.pcr.analysis.deconvolution.AmplificationCurveSource#amplificationCurve(com.norratro.pcr.profile.Profile, com.norratro.pcr.acquisition.Acquisitions, com.norratro.pcr.dye.Dye, java.util.Set, int, org.tornetro.collection.CMap)
	 */
	@Override
	public List<Vec> amplificationCurve(Profile profile, Acquisitions optical,
			Dye channel, Set<Dye> dyes, int endIndex,
			CMap<DeconvolutionDataKey, DeconvolutionDataValue> deconvolutionData) throws NoSuchAcquisitionException {
		// The deconvolutionData argument is never read, so the empty map from analyseOpticalData
		// is enough; any NoSuchAcquisitionException passes through to the caller.
		return AnalysisUtils.amplificationCurve(profile, optical, channel, dyes, endIndex);
	}

	/* (non-Javadoc)
	 * @see com.norratro.pcr.analysis.deconvolution.AmplificationCurveSource#amplificationCurveByTime(com.norratro.pcr.profile.Profile, com.norratro.pcr.acquisition.Acquisitions, com.norratro.pcr.dye.Dye, java.util.Set, int, org.tornetro.collection.CMap)
	 */
	@Override
	public List<Vec> amplificationCurveByTime(Profile profile,
			Acquisitions optical, Dye channel, Set<Dye> dyes, int endIndex,
			CMap<DeconvolutionDataKey, DeconvolutionDataValue> deconvolutionData) throws NoSuchAcquisitionException
	{
		// This is the time-based twin of amplificationCurve, with the same unused map and the same
		// exception passing.
		return AnalysisUtils.amplificationCurveByTime(profile, optical, channel, dyes, endIndex);
	}

	/* (non-Javadoc)
	 * @see com.norratro.pcr.analysis.deconvolution.AmplificationCurveSource#qualityIndicatorDyes()
	 */
	@Override
	public List<Dye> qualityIndicatorDyes()
	{
		// A new list is built on each call, so a caller that adds to it changes nothing here.
		return new LinkedList<Dye>();
	}

	/* (non-Javadoc)
	 * @see com.norratro.pcr.analysis.deconvolution.AmplificationCurveSource#analyseOpticalData(com.norratro.pcr.acquisition.Acquisitions, java.util.Set, com.norratro.pcr.profile.Profile, int, int, com.norratro.pcr.analysis.DetailedAnalysisProgressListener)
	 */
	@Override
	public CMap<DeconvolutionDataKey, DeconvolutionDataValue> analyseOpticalData(
			Acquisitions opticalAcquisitions, Set<Dye> requestedDyes,
			Profile selectedProfile, int startCycle, int endCycle,
			DetailedAnalysisProgressListener progressListenerOrNull)
	{
		// Every argument is unused, including the listener, so no progress is reported and each
		// call yields a fresh empty map.
		return new CMapDefault<DeconvolutionDataKey, DeconvolutionDataValue>();
	}

}
