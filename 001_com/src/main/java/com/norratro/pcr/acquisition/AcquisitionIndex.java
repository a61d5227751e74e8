/*
 * Immutable key that locates acquisitions by well, phase, stage and stage state, for use in hash
 * maps and sorted collections. Equality, hash and ordering all use the same four fields, and
 * ordering compares well, then phase, then stage, then state.
 */
package com.norratro.pcr.acquisition;

import com.norratro.pcr.profile.StageState;

import org.tornetro.properties.change.Immutable;
import org.tornetro.util.GeneralUtils;

public class AcquisitionIndex implements Immutable, Comparable<AcquisitionIndex> {

	private final int wellIndex;
	private final int phaseIndex;
	private final int stageIndex;
	private final StageState state;
	
	// Immutable, precalculated for speed
	private int hashCode;
	
	public AcquisitionIndex(int wellIndex, int phaseIndex, int stageIndex,
			StageState state) {
		this.wellIndex = wellIndex;
		this.phaseIndex = phaseIndex;
		this.stageIndex = stageIndex;
		this.state = state;
		// A null state throws NullPointerException here. For example, well 1, phase 2 and stage 3
		// give 17+10+93 = 120, plus 19 times the state's hash.
		this.hashCode = 17 * wellIndex
			+ 5 * phaseIndex
			+ 31 * stageIndex
			+ 19 * state.hashCode();
	}
	
	/**
	 * Static form of changeWellIndex; it returns a new index and leaves ai unchanged.
	 */
	public static AcquisitionIndex changeWellIndex(int newWellIndex, AcquisitionIndex ai) {
		return new AcquisitionIndex(newWellIndex, ai.getPhaseIndex(), ai.getStageIndex(), ai.getState());
	} 
	
	public AcquisitionIndex changeWellIndex(int newWellIndex) {
		return new AcquisitionIndex(newWellIndex, getPhaseIndex(), getStageIndex(), getState());
	}
	
	public int getWellIndex() {
		return wellIndex;
	}
	public int getPhaseIndex() {
		return phaseIndex;
	}
	public int getStageIndex() {
		return stageIndex;
	}
	public StageState getState() {
		return state;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Fields are compared directly because different indices can share a hash: well 0 with
		// phase 17 and well 5 with phase 0 both give 85 from those terms.
		if (obj instanceof AcquisitionIndex) {
			AcquisitionIndex comp = (AcquisitionIndex)obj;
			return (wellIndex == comp.getWellIndex()) &&
				(phaseIndex == comp.getPhaseIndex()) &&
				(stageIndex == comp.getStageIndex()) &&
				this.state.equals(comp.getState());
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return "Well " + getWellIndex() + ", phase " + getPhaseIndex()
			+ ", stage " + getStageIndex() + ", state " + getState();
	}


	@Override
	public int compareTo(AcquisitionIndex said) {
		// Order by well first
		int wellComp = GeneralUtils.compare(getWellIndex(), said.getWellIndex());
		if (wellComp != 0) {
			return wellComp;
		}
		
		// Then by phase
		int phaseComp = GeneralUtils.compare(getPhaseIndex(), said.getPhaseIndex());
		if (phaseComp != 0) {
			return phaseComp;
		}
		
		// Then by stage
		int stageComp = GeneralUtils.compare(getStageIndex(), said.getStageIndex());
		if (stageComp != 0) {
			return stageComp;
		}
		
		// Then by state
		return getState().compareTo(said.getState());
	}
}
