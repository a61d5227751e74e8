/*
 * Merges the wells, samples and targets of several projects into one experiment and keeps that
 * merge current as the project list changes. The constructor snapshots the given list into
 * projects, builds a profile and a run from every project, and sets up two synchronous tasks. The
 * first rebuilds the fused sample data, profile and run whenever the live list no longer names the
 * same files in the same order, and it records where each old well lands. The second reacts to
 * sample data changes by stripping targets whose dye the run reports as unavailable for that well,
 * then tells the user.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.experiment.MultiExperiment;
import com.norratro.pcr.experiment.WellStructureChange;
import com.norratro.pcr.experiment.impl.ExperimentStagesCalculation;
import com.norratro.pcr.experiment.impl.ProblemsCalculation;
import com.norratro.pcr.experiment.impl.TargetConflict;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.impl.ProfileDefault;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.Well;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.io.Using;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.impl.ViewProp;
import org.tornetro.properties.list.ListProp;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

public class FusionExperiment extends BeanDefault implements Experiment, MultiExperiment {
	
	private final Prop<Profile> profile;
	private final Prop<Profile> profileMutable;
	/**
	 * Holds the project list as it was last fused; the rebuild task compares it with the live list
	 * passed to the constructor.
	 */
	private Prop<FusionProjectList> projects;
	private final Prop<Run> run;
	private final CListCalculated<Problem> problemList = new CListCalculated<Problem>(new ProblemsCalculation(this));
	private final ListProp<Problem> problems = createList(Problem.class, "problems", problemList);
	private final Prop<SampleData> sampleData = editable(SampleData.class, "sampleData", new SampleDataDefault());
	
	private Prop<CList<Experiment>> experiments;
	/**
	 * Cleared at the start of each rebuild and refilled by addStuff.
	 */
	private final ListProp<TargetConflict> targetConflicts = createList(TargetConflict.class, "targetConflicts");
	
	public ListProp<TargetConflict> targetConflicts() {
		return targetConflicts;
	}
	
	//Rebuilds the fused wells, samples, targets, profile and run when the project list changes
	private final SynchronousTaskExecutor wellCountExe;
	//Removes targets from wells where their dye is not available
	private final SynchronousTaskExecutor wellTargetsExe;
	
	/**
	 * Stays null until the first rebuild.
	 */
	private WellStructureChange lastWellStructureChange;
	
	/**
	 * A project without a file name or path matches only itself; otherwise both the name and the
	 * path must be equal.
	 */
	private static final boolean sameFile(Project p1, Project p2) {
		if(p1 == p2) return true;
		
		if(p1.associatedFileName().get() == null || p1.associatedFilePath().get() == null) return false;
		
		if(p2.associatedFileName().get() == null || p2.associatedFilePath().get() == null) return false;
		
		return p1.associatedFileName().get().equals(p2.associatedFileName().get()) && p1.associatedFilePath().get().equals(p2.associatedFilePath().get());
	}
	
	/**
	 * Appends one new well to wells for each entry of subWells, reusing fused samples and targets
	 * or creating them. pcrTargetMap and targets carry across calls, so a target met in an earlier
	 * project is shared by later ones.
	 */
	private static final void addStuff(CList<Well> wells, CList<Sample> samples, CList<PCRTarget> targets,
			List<Well> subWells, List<Sample> localSamples, List<PCRTarget> localTargets,
			Map<PCRTarget, PCRTarget> pcrTargetMap, List<TargetConflict> targetConflicts) {
		//Accumulate samples
		Map<Sample, Sample> localSampleMap = new HashMap<Sample, Sample>();
		// Only samples used by at least one well in subWells are merged; the break stops at the
		// first such well.
		for(Sample s : localSamples) {
			for(Well w : subWells) {
				if(w.sample().get() != null && w.sample().get().equals(s)) {
					Sample found = null;
					// Samples are matched by name only, and with no break the last sample of that
					// name wins.
					for(Sample s2 : samples) {
						if(s2.name().get().equals(s.name().get())) {
							found = s2;
						}
					}
					if(found == null) {
						found = new Sample();
						found.color().set(s.color().get());
						found.name().set(s.name().get());
						found.note().set(s.note().get());
						samples.add(found);
					}
					localSampleMap.put(s, found);
					break;
				}
			}
		}
		
				
		//Accumulate targets
		for(PCRTarget t : localTargets) {
			//check whether any well uses it
			boolean used = false;
			// A target that no well uses is skipped, so it enters neither targets nor
			// pcrTargetMap.
			for(Well w : subWells) {
				if(w.targets().get().containsKey(t)) {
					used = true;
					break;
				}
			}
			if(!used) continue;
			
			//search for one with same name, dye and reference flag
			boolean found = false;
			PCRTarget conflict = null;
			// Name, dye and reference flag must all match for a target to be reused. If an
			// existing target X has another dye, a new X is added and a TargetConflict pairs the
			// old X with the new one.
			for(PCRTarget t2 : targets) {
				if(t2.name().get().equals(t.name().get()) && t2.dye().get().equals(t.dye().get()) && t2.reference().get().equals(t.reference().get())) {
					found = true;
					pcrTargetMap.put(t, t2);
				} else if(t2.name().get().equals(t.name().get())) {
					conflict = t2;
				}
			}
			if(!found) {
				PCRTarget t2 = new PCRTarget();
				t2.name().set(t.name().get());
				t2.dye().set(t.dye().get());
				t2.color().set(t.color().get());
				t2.reference().set(t.reference().get());
				targets.add(t2);
				pcrTargetMap.put(t, t2);
				if(conflict != null) {
					targetConflicts.add(new TargetConflict(conflict, t2));
				}
			}
		}
			
		//Write stuff out to wells
		for(Well w : subWells) {
			// The merged sample replaces the well's own sample, and it is null when that sample
			// was not among localSamples.
			Well well = new Well();
			well.note().set(w.note().get());
			well.sample().set(localSampleMap.get(w.sample().get()));
			
			// Keys are translated through pcrTargetMap and values are copied unchanged; the raw
			// CMap cast lets the wildcard-typed value be put.
			for(Map.Entry<?, ?> e : w.targets().get().entrySet()) {
				((CMap) well.targets().get()).put(pcrTargetMap.get(e.getKey()), e.getValue());
			}
			
			wells.add(well);
		}
	}
	
	@Using("projects")
	public FusionExperiment(final FusionProjectList projectsList) {

		// Copies the list, so later changes to projectsList can be found by comparing the two.
		projects = editable(FusionProjectList.class, "projects", new FusionProjectList(new LinkedList<Project>(projectsList)));
		
		List<Profile> profiles = new LinkedList<Profile>();
		List<Integer> wellCounts = new LinkedList<Integer>();
		
		for(Project project : projectsList) {
			profiles.add(project.experiment().get().profile().get());
			wellCounts.add(project.experiment().get().run().get().summary().get().wellCount().get());
		}
		
		// An empty list gives a default profile; otherwise a FusionProfile is built from each
		// project's profile and well count, in list order.
		if(projectsList.size() <= 0) {
			Profile p = new ProfileDefault();
			profileMutable = PropImmutable.editable(Profile.class, "profileMutable", p);
			// profile is a read-only view of profileMutable, so readers of profile see the new
			// profile that the rebuild sets.
			profile = addProp(ViewProp.unmodifiableProp("profile", profileMutable));
		} else {
			Profile p = new FusionProfile(profiles, wellCounts);
			profileMutable = PropImmutable.editable(Profile.class, "profileMutable", p);
			profile = addProp(ViewProp.unmodifiableProp("profile", profileMutable));
		}
		
		run = editable(Run.class, "run", new FusionRunDefault(projectsList, profile().get()));
		
		
		//Rebuild when the project list changes.
		Task wellCountsTask = BuildTask.on(projectsList, projects).withResponse(new CancellableResponse() {
			@Override
			public void respond(AtomicBoolean cancellationPoint) {
				// Read before anything changes, because indexMap needs one slot per old well.
				int oldWellCount = sampleData().get().wells().get().size();
				
				//Check whether the projects still refer to the same files
				boolean same = true;
				// The lists count as the same only with equal length and the same file at every
				// position. Reordering, adding or removing files triggers a rebuild; edits within
				// the same files do not.
				if (projects.get().size() != projectsList.size()) {
					same = false;
				} else {
					Iterator<Project> it = projectsList.iterator();
					Iterator<Project> old = projects.get().iterator();
					while (it.hasNext()) {
						if (!sameFile(it.next(), old.next())) {
							same = false;
							break;
						}
					}
				}
				
				if(!same) {
					int newWellCount = 0;
					for(Project p : projectsList) {
						newWellCount += p.experiment().get().run().get().summary().get().wellCount().get();
					}
					
					//Map from old well indices to new ones, -1 where a well is dropped.
					//We assume that the projectList is in the same order as the projects in the previous state, but with some removed and/or including duplicates.
					//Each project is matched to the first file found in the previous state.
					int[] indexMap = new int[oldWellCount];
					for(int q=0;q<oldWellCount;q++) indexMap[q] = -1;
					
					CListDefault<Well> wells = new CListDefault<Well>(newWellCount);
					CListDefault<Sample> samples = new CListDefault<Sample>(newWellCount);
					CListDefault<PCRTarget> targets = new CListDefault<PCRTarget>(newWellCount);
					
					
					Map<PCRTarget, PCRTarget> pcrTargetMap = new HashMap<PCRTarget, PCRTarget>();
					targetConflicts().get().clear();
					
					
					// Despite its name, this counts positions in the new fused well list.
					int oldRunIndex = 0;
					for(Project p1 : projectsList) {
						int existingIndex = 0;
						boolean foundExisting = false;
						for(Project p2 : projects.get()) {
							// existingIndex sums the well counts of earlier old projects to find
							// where this project's block of fused wells begins.
							int wellsInThisRun = p2.experiment().get().run().get().summary().get().wellCount().get();
							if(sameFile(p1,p2)) {
								foundExisting = true;
								
								//Reuse the wells already fused for this file
								List<Well> subWells = sampleData().get().wells().get().subList(existingIndex, existingIndex + wellsInThisRun);
								addStuff(wells, samples, targets, subWells,
										sampleData.get().samples().get(), sampleData.get().targets().get(),
										pcrTargetMap, targetConflicts().get());
								for(int q=existingIndex;q<existingIndex+wellsInThisRun;q++) {
									indexMap[q] = oldRunIndex;
									oldRunIndex++;
								}
								
								break;
							}
							existingIndex += wellsInThisRun;
						}
						if(!foundExisting) {
							// A new file contributes its own wells, samples and targets; since it
							// has no old wells, indexMap is untouched.
							List<Well> subWells = p1.experiment().get().sampleData().get().wells().get();
							addStuff(wells, samples, targets, subWells,
									p1.experiment().get().sampleData().get().samples().get(), p1.experiment().get().sampleData().get().targets().get(),
									pcrTargetMap, targetConflicts().get());
							oldRunIndex += subWells.size();
						}
					}

										
					// Every property write of the rebuild happens between acquire and release, and
					// the finally block releases even if an exception is thrown.
					Props.acquire();
					try {						
						lastWellStructureChange = new WellStructureChangeDefault(oldWellCount, newWellCount, indexMap);
						List<Profile> newProfiles = new LinkedList<Profile>();
						List<Integer> newWellCounts = new LinkedList<Integer>();
						
						sampleData.get().wells().set(wells);
						sampleData.get().samples().set(samples);
						sampleData.get().targets().set(targets);
						// Refilled from the live list, so the next comparison finds the same
						// files.
						projects.get().clear();
						for(Project p1 : projectsList) {
							projects.get().add(p1);
							newProfiles.add(p1.experiment().get().profile().get());
							newWellCounts.add(p1.experiment().get().run().get().summary().get().wellCount().get());
						}
						// The profile and the run are replaced together, so the new run is built
						// on the new profile.
						if(projectsList.size() <= 0) {
							Profile p = new ProfileDefault();
							profileMutable.set(p);
							FusionRunDefault r = new FusionRunDefault(projectsList, p);
							run.set(r);
						} else {
							Profile p = new FusionProfile(newProfiles, newWellCounts);
							profileMutable.set(p);
							FusionRunDefault r = new FusionRunDefault(projectsList, p);
							run.set(r);
						}
					} finally {
						Props.release();
					}
				}
			}
		});
		wellCountExe = new SynchronousTaskExecutor(wellCountsTask);
		
		Task wellTargetsTask = BuildTask.on(sampleData).withResponse(new CancellableResponse() {
			@Override
			public void respond(AtomicBoolean cancellationPoint) {
				
				// The set is shared across all wells. It collects the removed targets for the
				// message shown afterwards.
				final Set<PCRTarget> toRemove = new TreeSet<PCRTarget>(); 
				
				Props.acquire();
				try {
					// i is the index passed to dyeAvailableForWell and follows list order.
					int i = 0;
					for(Well w : sampleData().get().wells().get()) {
						// Targets are collected first and removed afterwards, instead of during
						// iteration over the entry set.
						Set<PCRTarget> wellRemove = new TreeSet<PCRTarget>();
						for(Map.Entry<PCRTarget, ?> e : w.targets().get().entrySet()) {
							if(!run().get().dyeAvailableForWell(e.getKey().dye().get(), i)) {
								wellRemove.add(e.getKey());
							}
						}
						for(PCRTarget p : wellRemove) {
							w.targets().get().remove(p);
						}
						toRemove.addAll(wellRemove);
						i++;
					}
				} finally {
					Props.release();
				}
				
				//Tell the user which targets were removed
				if(!toRemove.isEmpty()) {
					// The dialog is queued on the Swing event thread and shown after the lock has
					// been released.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							String message = "<html>The following target(s) have only been added to wells where their dye calibration was available:<br>";
							for(PCRTarget t : toRemove) {
								message += " - " + t.name().get() + " ( " + t.dye().get().name().get() + " )<br>";
							}
							message += "When using custom dyefiles with run fusion, please ensure the dyes you want to use are "
									+ "present in the original files.";
							JOptionPane.showMessageDialog(null, message);
						}
					});
				}
			}
		});
		wellTargetsExe = new SynchronousTaskExecutor(wellTargetsTask);
		
		// Recalculated from projects, with one experiment per project in the same order.
		experiments = calculatedListOn(Experiment.class, "experiments", projects).returning(new Source<List<Experiment>>(){
			@Override
			public List<Experiment> get() throws NoInstanceAvailableException {
				List<Experiment> ret = new LinkedList<Experiment>();
				for(Project p : projects.get()) {
					ret.add(p.experiment().get());
				}
				return ret;
			}
		});
	}

	@Override
	public void dispose(boolean all) {
		// The run is disposed before its property is cleared, since run().get() would return null
		// afterwards.
		profile().set(null);
		sampleData().set(null);
		run().get().dispose(all);
		run().set(null);
		
		wellCountExe.dispose();
	}
	
	@Override
	public Prop<SampleData> sampleData() {
		return sampleData;
	}
	
	@Override
	public Prop<Profile> profile() {
		return profile;
	}
	
	@Override
	public ListProp<Problem> problems() {
		return problems;
	}
	
	@Override
	public Prop<Run> run() {
		return run;
	}
	
	@Override
	public CList<Stage> stages(int maxSoftwareVersion) {
		// Each call builds a new calculated list.
		CList<Stage> ret = new CListCalculated<Stage>(new ExperimentStagesCalculation(this, maxSoftwareVersion));
		return ret;
	}
	
	@Override
	public CList<Stage> stages(Profile profile) {
		CList<Stage> ret = new CListCalculated<Stage>(new ExperimentStagesCalculation(this, profile));
		return ret;
	}
	
	@Override
	public Prop<CList<Experiment>> experiments() {
		return experiments;
	}

	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> updateFlags) {/*nothing*/}
	
	@Override
	public WellStructureChange lastWellStructureChange() {
		return lastWellStructureChange;
	}
	
}
