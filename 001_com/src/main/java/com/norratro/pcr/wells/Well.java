package com.norratro.pcr.wells;

import com.norratro.pcr.dye.Dye;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CMapDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.map.impl.MapPropDefault;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Pair;
import org.tornetro.util.Source;
import org.tornetro.view.info.Notable;

/**
 * A well in a PCR microplate.
 * 
 * It will typically contain a biological sample (such as blood), containing some DNA, which is
 * combined with various chemicals and finally heated and cooled as part of a PCR experiment.
 */
public class Well extends BeanDefault implements Notable {

	/**
	 * Note for this well
	 */
	private final Prop<String> note;

	/**
	 * Biological sample that is the source of PCR templates, or null if no sample
	 */
	private final Prop<Sample> sample;

	/**
	 * Targets present in this well.
	 * <p>
	 * This maps from the actual target to the assignment of the target for this well
	 */
	private final Prop<CMap<PCRTarget, TAControl>> targets;

	/**
	 * Targets present in this well, mapped by Dye
	 */
	private final Prop<CMap<Dye, PCRTarget>> dyeToTargets;

	/**
	 * Assignment mapped by Dye.
	 */
	private final Prop<CMap<Dye, TAControl>> dyeToAssignments;

	/**
	 * Create, with no sample and no targets
	 */
	public Well() {
		this(null, new HashMap<PCRTarget, TAControl>());
	}

	/**
	 * Create a well with the given sample and targets
	 * 
	 * @param sample
	 *            biological sample present in the well, or null if no sample
	 * @param targets
	 *            targets present in this well
	 */
	public Well(Sample sample, Map<PCRTarget, TAControl> targets) {
		// Note starts null, not empty.
		note = editable("note", (String) null);
		this.sample = editable(Sample.class, "sample", sample);
		// The given map's entries are placed in a new CMapDefault, so later edits go through this
		// prop.
		this.targets = editableMap(PCRTarget.class, TAControl.class, "targets", new CMapDefault<PCRTarget, TAControl>(
		        targets));

		// Calculate and add dyeToTargets
		Calculation dyeToTargetsCalculation = BuildCalculation.on(this.targets).returning(
		        new Source<Map<Dye, PCRTarget>>() {
			        @Override
			        public Map<Dye, PCRTarget> get() throws NoInstanceAvailableException {
				        Map<Dye, PCRTarget> map = new HashMap<Dye, PCRTarget>();
				        for (PCRTarget target : Well.this.targets.get().keySet()) {
					        // If two targets share a dye, only one survives under that key; which
					        // one depends on HashMap iteration order.
					        map.put(target.dye().get(), target);
				        }
				        return map;
			        }
		        });
		// Calculated from targets, so this map is rebuilt when targets change and is not meant to
		// be edited directly.
		this.dyeToTargets = addProp(MapPropDefault.calculated(Dye.class, PCRTarget.class, "dyeToTargets",
		        dyeToTargetsCalculation));

		// Calculate and add dyeToAssignments
		Calculation dyeToAssignmentsCalculation = BuildCalculation.on(this.targets).returning(
		        new Source<Map<Dye, TAControl>>() {
			        @Override
			        public Map<Dye, TAControl> get() throws NoInstanceAvailableException {
				        Map<Dye, TAControl> map = new HashMap<Dye, TAControl>();
				        for (Map.Entry<PCRTarget, TAControl> e : Well.this.targets.get().entrySet()) {
					        // Same dye collision rule as dyeToTargets: one assignment per dye.
					        map.put(e.getKey().dye().get(), e.getValue());
				        }
				        return map;
			        }
		        });
		this.dyeToAssignments = addProp(MapPropDefault.calculated(Dye.class, TAControl.class, "dyeToAssignments",
		        dyeToAssignmentsCalculation));
	}

	/**
	 * Convenience method for creating a well, useful for tests
	 * 
	 * @param s
	 * @param ta
	 * @return well
	 */
	public static Well make(Sample s, Pair<PCRTarget, TargetAssignment>... ta) {
		// Builds through the no-arg constructor, then edits props, so change notifications fire
		// for each put.
		Well w = new Well();
		w.sample().set(s);
		for (Pair<PCRTarget, TargetAssignment> pair : ta) {
			// A repeated target in the pairs keeps the last assignment given.
			w.targets().get().put(pair.a(), pair.b());
		}
		return w;
	}

	/**
	 * Convenience method for creating a well, useful for tests
	 * 
	 * @param s
	 * @param ta
	 * @return well
	 */
	public static Well make(Sample s, Map<PCRTarget, TAControl> ta) {
		return new Well(s, ta);
	}

	@Override
	public Prop<String> note() {
		return note;
	}

	/**
	 * @return the sample
	 */
	public Prop<Sample> sample() {
		return sample;
	}

	/**
	 * @return the targets
	 */
	public Prop<CMap<PCRTarget, TAControl>> targets() {
		return targets;
	}

	/**
	 * Targets mapped by Dye
	 * 
	 * @return the dyeToTargets
	 */
	public Prop<CMap<Dye, PCRTarget>> dyeToTargets() {
		return dyeToTargets;
	}

	/**
	 * Assignment mapped by Dye.
	 * 
	 * @return the dyeToAssignments
	 */
	public Prop<CMap<Dye, TAControl>> dyeToAssignments() {
		return dyeToAssignments;
	}

	@Override
	public String toString() {
		Sample s = sample().get();
		// An empty well shows as "Empty" rather than failing on a null sample.
		return s == null ? "Empty" : s.name().get();
	}

}
