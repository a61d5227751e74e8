package com.norratro.pcr.profile;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.DeviceSummary;

import java.util.List;
import java.util.Set;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.info.Described;
import org.tornetro.view.info.Lockable;
import org.tornetro.view.info.Named;

/**
 * A section of a thermal program, defined by a series of stages.
 * Individual types of phase modify the way this is used, for 
 * example, by determining whether repetition of the phase is possible.
 *
 */
public interface Phase extends Bean, Named, Described, Lockable
{
	/**
	 * Gets the type of this phase
	 * 
	 * @return phase type
	 */
	public PhaseType phaseType();
	
	/**
	 * Gets property describing the stages that make up this phase
	 * 
	 * @return property describing stages
	 */
	public ListProp<Stage> stages();
	
	/**
	 * A path step from a phase to its stages
	 */
	public static PathStep<Phase, CList<Stage>> toStages = new PathStep<Phase, CList<Stage>>()
	{
		// Returns the stages property itself, so a path built from this step follows later changes
		// to the list.
		@Override
		public Prop<CList<Stage>> transform(Phase p)
		{
			// A null phase throws NullPointerException here.
			return p.stages();
		}
	};
	
	
	/**
	 * Update this phase while loading to deal with anything 
	 * indicated by any project update effects that occurred.
	 * <p>
	 * Changes made here should not cause additional project update
	 * effects.
	 * 
	 * @param effects effects that occurred
	 */
	public void updateOnLoad(Set<ProjectUpdateEffect> effects);
	
	/** Number of cycles (or repetitions) allowed on this phase */
	public Prop<Integer> cycleCount();
	
	/**
	 * Modifies a predefined phase to work with the available hardware.
	 * @param r an object that defines the hardware's parameters
	 * @param reference run settings of the device
	 */
	public void applySummary(DeviceSummary r, DeviceRunSettings reference);
	
	/**
	 * Whether this phase is able to assess compatibility with other phases.
	 * Checking compatibility between two phases involves a call to 
	 * {@link #assessCompatibility(Phase)} for each, so does nothing
	 * clever deciding which should be the caller. 
	 * 
	 * @return whether this phase is able to assess compatibility.
	 */
	boolean assessesCompatibility();
	
	/**
	 * Checks whether this phase is compatible with another phase.
	 * <p>
	 * Only the phase is passed and not the sample because several candidate
	 * phases might be compatible but (either all of) any other input parameter
	 * may not be.
	 * 
	 * @param phase phase to consider
	 * @return List of incompatibilities found; empty if the phases are compatible.
	 */
	public List<Problem> assessCompatibility(Phase phase);
	
	/**
	 * Adapt the phase dependent on updates to the {@link DeviceRunSettings}.
	 * 
	 * @param updateRunSettingsResults The result of the run settings update
	 */
	public void adaptForRunSettingsUpdate(DeviceRunSettingsUpdateResults updateRunSettingsResults);
}
