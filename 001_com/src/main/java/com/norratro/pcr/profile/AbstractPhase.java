package com.norratro.pcr.profile;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.DeviceSummary;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;

/**
 * Basic implementation of {@link Phase}.
 */
public class AbstractPhase extends BeanDefault implements Phase
{
	private PhaseType type;
	
	private Prop<String> name;
	public Prop<String> name() { return name; }
	
	private Prop<String> description;
	public Prop<String> description() { return description; }
	
	private Prop<Boolean> locked;
	public Prop<Boolean> locked() { return locked; }
	
	private ListProp<Stage> stages;
	@Override
	public ListProp<Stage> stages() 
	{ 
		return stages; 
	}
	
	private Prop<Integer> cycleCount;
	@Override
	public Prop<Integer> cycleCount()
	{
		return cycleCount;
	}
	
	/**
	 * Convert a {@link PhaseType} to a readable word used in
	 * default phase names.
	 * 
	 * @param type type to get name for
	 * @return name for phase type
	 */
	public static String nameFor(PhaseType type)
	{
		// STEPPING_MELT has no case here and falls to "Unknown"; a null type throws
		// NullPointerException at the switch.
		switch (type)
		{
		case CYCLE:
			return "Cycling";
		case HOLD:
			return "Holding";
		case MELT:
			return "Melting";
		case SPECIAL:
			return "Special";
		default:
			return "Unknown";
		}
	}
	
	/**
	 * Creates a new AbstractPhase
	 * 
	 * @param type phase type
	 */
	public AbstractPhase(PhaseType type)
	{
		this.type = type;
		
		// The default name comes from nameFor, so a type with no case there, such as
		// STEPPING_MELT, gets "Unknown programs".
		name = create("name", nameFor(type) + " programs");
		description = create("description", "");
		// New phases start locked, with no stages and a cycle count of zero.
		locked = create("locked", true);
		stages = createList(Stage.class, "stages");
		cycleCount = create("cycleCount", 0);
	}
	
	/**
	 * Creates a new AbstractPhase with the given description
	 * 
	 * @param type type
	 * @param nameSuggestion description for this phase
	 */
	public AbstractPhase(PhaseType type, String nameSuggestion)
	{
		this.type = type;
		name = create("name", nameFor(type) + " programs");
		// The second argument becomes the description, not the name; the name is built from the
		// type exactly as in the other constructor.
		description = create("description", nameSuggestion);
		locked = create("locked", true);
		stages = createList(Stage.class, "stages");
		cycleCount = create("cycleCount", 0);
	}
	
	@Override
	public PhaseType phaseType()
	{
		return type;
	}
	
	@Override
	public boolean assessesCompatibility()
	{
		// Can do simply assuming compatible if phase types match 
		return true;
	}
	
	@Override
	public List<Problem> assessCompatibility(Phase phase)
	{
		List<Problem> problems = new LinkedList<Problem>();
		
		// If phase types match, assume compatible
		if (phase.phaseType() == this.phaseType()) { return problems; }
		
		// Incompatible types, add an (informative) problem
		ProblemDefault problem = new ProblemDefault(
				"Incompatible phase types.", 
				"Abstract Phase",
				Problem.ProblemSeverity.WARNING);
		problems.add(problem);
		
		return problems;
	}
	
	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> effects)
	{
		// Nothing to do for the moment
		return;
	}

	@Override
	public void applySummary(DeviceSummary summary,
			DeviceRunSettings runSettings)
	{
		// Nothing to do for the moment
		return;
	}

	@Override
	public void adaptForRunSettingsUpdate(
			DeviceRunSettingsUpdateResults updateProfileResults)
	{
		// Nothing to do for the moment
		return;
	}

}
