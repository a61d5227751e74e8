package com.norratro.pcr.analysis.cq;

import com.norratro.pcr.analysis.CurveCorrectionMode;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.dye.Dye;

import java.util.List;

import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * Settings for how to calculate Cqs for a single Dye
 *
 * @param <DR> CQDyeResult to use
 */
public interface CQDyeSettings<DR> 
	extends ListAnalysis<Dye, List<Vec>, DR, CQCall>
{
	/**
	 * Perform any settings relevant to this dye for a particular run.
	 * 
	 * @param run To do settings for
	 */
	public void doSettingsForRun(Run run);
	
	/**
	 * Set the curve correction mode
	 * 
	 * @param mode The mode to use
	 */
	public void useCurveCorrectionMode(CurveCorrectionMode mode);
	
	/** The number of early cycles to average over - used to remove background signal. */
	public Prop<Integer> earlyCycleCount();
}
