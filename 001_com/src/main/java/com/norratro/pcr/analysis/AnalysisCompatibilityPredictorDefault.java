/*
 * Decides whether an experiment meets a set of requirements recorded through the mustHave setters.
 * The constructor starts with no required phase types and count bounds from 0 to
 * Integer.MAX_VALUE, so nothing is restricted until a setter narrows it. getAnalysisCompatibility
 * checks target count, sample count, the optional constant melt range and then each required phase
 * type across the experiment's unique constant sub-profiles. It returns INCOMPATIBLE at the first
 * failed check and COMPATIBLE otherwise; it never returns IN_DOUBT or UNKNOWN.
 */
package com.norratro.pcr.analysis;

import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.wells.SampleData;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;

/**
 * Basic {@link AnalysisCompatibilityPredictor} which checks simple
 * requirements on {@link PhaseType PhaseTypes}, the melt temperature range
 * and the numbers of samples and targets.
 */
public class AnalysisCompatibilityPredictorDefault extends BeanDefault implements AnalysisCompatibilityPredictor {

	/**
	 * Phase types that every sub-profile must contain; as a TreeSet, adding a type twice keeps it
	 * once and iteration follows the set's ordering.
	 */
	private Set<PhaseType> mustHave;
	
	/**
	 * When true, the melt curves of the profile must span a constant temperature range, as judged
	 * by AnalysisUtils.
	 */
	private boolean mustHaveConstantMeltRange = false;
		
	/**
	 * Inclusive bounds on the number of targets and samples, checked before any profile checks.
	 */
	private int minTargetNumber;
	private int maxTargetNumber;
	private int minSampleNumber;
	private int maxSampleNumber;
	
	public void mustHaveConstantMeltRange(boolean constantMeltRange) {
		mustHaveConstantMeltRange = constantMeltRange;
	}
	
	public void mustHave(PhaseType phaseType) {
		mustHave.add(phaseType);
	}
	
	public void mustHaveSpectralData(boolean spectralData) {
		// TODO: not implemented
	}
	
	public void mustHaveAtLeastNTargets(int numTargets) {
		minTargetNumber = numTargets;
	}
	
	public void mustHaveAtMostNTargets(int numTargets) {
		maxTargetNumber = numTargets;
	}
	
	/**
	 * Sets both bounds to the same value; a later at-least or at-most call changes only one side,
	 * so exactly 2 followed by at most 4 allows 2 to 4 targets.
	 */
	public void mustHaveExactlyNTargets(int numTargets) {
		mustHaveAtLeastNTargets(numTargets);
		mustHaveAtMostNTargets(numTargets);
	}
	
	public void mustHaveAtLeastNSamples(int numSamples) {
		minSampleNumber = numSamples;
	}
	
	public void mustHaveAtMostNSamples(int numSamples) {
		maxSampleNumber = numSamples;
	}
	
	public void mustHaveExactlyNSamples(int numSamples) {
		mustHaveAtLeastNSamples(numSamples);
		mustHaveAtMostNSamples(numSamples);
	}
	
	public AnalysisCompatibilityPredictorDefault() {
		mustHave = new TreeSet<PhaseType>();
		minTargetNumber = 0;
		maxTargetNumber = Integer.MAX_VALUE;
		minSampleNumber = 0;
		maxSampleNumber = Integer.MAX_VALUE;
	}
	
	@Override
	public AnalysisCompatibility getAnalysisCompatibility(Experiment experiment) {
		// Bounds are inclusive: with a minimum of 2, one target is rejected and two targets pass.
		if (experiment.sampleData().get().targets().get().size() < minTargetNumber) {
			return AnalysisCompatibility.INCOMPATIBLE;
		}
		
		if (experiment.sampleData().get().targets().get().size() > maxTargetNumber) {
			return AnalysisCompatibility.INCOMPATIBLE;
		}
		
		if (experiment.sampleData().get().samples().get().size() < minSampleNumber) {
			return AnalysisCompatibility.INCOMPATIBLE;
		}
		
		if (experiment.sampleData().get().samples().get().size() > maxSampleNumber) {
			return AnalysisCompatibility.INCOMPATIBLE;
		}
		
		// The melt range is only examined when requested, and only after the count checks have
		// passed.
		if (mustHaveConstantMeltRange) {
			boolean constant = AnalysisUtils.meltCurvesSpanConstantTemperatureRange(experiment.profile().get());
			if (!constant) {
				return AnalysisCompatibility.INCOMPATIBLE;
			}
		}
		
		/*
		 * Determine whether the experiment has an equal number of phases in each sub-profile
		 * for each phase type requested.
		 */
		Set<Profile> subProfiles = experiment.profile().get().getUniqueConstantProfiles();
		// For each required type, the phases of that type are counted in every sub-profile, and
		// all counts must be equal and positive. Counts of 2 and 2 pass, 2 and 1 fail, and 0 and 0
		// fail.
		for (PhaseType phaseType : mustHave) {
			
			List<List<Phase>> phasesOfType = new LinkedList<List<Phase>>();
			
			for (Profile subProfile : subProfiles) {
				List<Phase> thisPhaseType = new LinkedList<Phase>();
				
				for (Phase phase : subProfile.phases().get()) {
					if (phase.phaseType() == phaseType) {
						thisPhaseType.add(phase);
					}
				}				
				
				phasesOfType.add(thisPhaseType);
			}
			
			// With no unique sub-profiles, any required phase type makes the experiment
			// incompatible; without required types this loop is skipped.
			if (phasesOfType.size() <= 0) {
				return AnalysisCompatibility.INCOMPATIBLE;
			}
			
			// The first sub-profile's count is the reference that all others must match.
			int numPhases = phasesOfType.get(0).size();
			
			if (numPhases <= 0) {
				return AnalysisCompatibility.INCOMPATIBLE;
			}
			
			for (List<Phase> thisPhaseType : phasesOfType) {
				if (thisPhaseType.size() != numPhases) {
					return AnalysisCompatibility.INCOMPATIBLE;
				}
			}
			
		}
		
		return AnalysisCompatibility.COMPATIBLE;
	}

}
