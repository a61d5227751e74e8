package com.norratro.pcr.wells;

import com.norratro.pcr.PCR;
import com.norratro.pcr.dye.Dye;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.IOFileLoader;
import org.tornetro.io.filetypes.impl.IOFileSaver;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.task.impl.UniqueNamesTask;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * Default implementation of SampleData
 */
public class SampleDataDefault extends BeanDefault implements SampleData
{
	/** All controls that have been added */
	private final Prop<CList<TAControl>> controls = editableList(TAControl.class, "controls", new CListDefault(new LinkedList(Arrays.asList
			( 
			  new CqAndTmTAControl[]
			  { 
			              new PositiveInternalControl(),
			              new ExtractionControl(), 
			              new InternalCopyNumberControl(),
			              new ExternalCopyNumberControl(),
			              new ExternalPositiveControl(),
			              new ExternalNegativeControl()
			  })) ));  
	
	/** All samples that have been added */
	private final Prop<CList<Sample>> samples = editableList(Sample.class, "samples");
	/** All targets that have been added */
	private final Prop<CList<PCRTarget>> targets = editableList(PCRTarget.class, "targets");
	/** All dyes included in dye list */
	private final Prop<CList<Dye>> dyes;
	/** All wells included in this */
	private final Prop<CList<Well>> wells;
	
	/**
	 * Each executor runs one task that re-applies its rule whenever the watched lists change;
	 * disposeTasks must be called to stop them.
	 */
	private SynchronousTaskExecutor samplesExe;
	private SynchronousTaskExecutor targetsExe;
	private SynchronousTaskExecutor controlsExe;
	private SynchronousTaskExecutor validWellsExe;
	
	/**
	 * Passed to the samples unique-names task as its active flag, so callers can switch that task
	 * off while making bulk changes.
	 */
	private final Prop<Boolean> targetsTaskIsActive = editable("targetsTaskIsActive", true);
	
	public Prop<Boolean> targetsTaskIsActive()
	{
		return targetsTaskIsActive;
	}
	
	public void disposeTasks()
	{
		samplesExe.dispose();
		targetsExe.dispose();
		validWellsExe.dispose();
		controlsExe.dispose();
	}
	
	public SampleDataDefault()
	{
		// Dyes are derived from targets: each distinct non-null target dye once, in the TreeSet's
		// sorted order, so two targets on the same dye give one entry.
		Calculation dyesCalc = BuildCalculation.on(targets).returning(new Source<List<Dye>>(){


			@Override
			public List<Dye> get() throws NoInstanceAvailableException {
				SortedSet<Dye> tmpDyes = new TreeSet<Dye>();

				for(PCRTarget t : targets.get())
				{
					Dye d = t.dye().get();
					if(d!=null)
					{
						tmpDyes.add(d);
					}
				}
				return new ArrayList<Dye>(tmpDyes);	
			}

		});
		
		// Calculated rather than editable, so the dyes list cannot be set directly and follows the
		// targets list.
		this.dyes = addProp(ListPropDefault.calculated(Dye.class, "dyes", dyesCalc));
		
		this.wells = editableList(Well.class, "wells");
		
		// Initialize task to fix samples
		Task samplesTask = UniqueNamesTask.get(samples, targetsTaskIsActive);
		samplesExe = new SynchronousTaskExecutor(samplesTask);
		// Initialize task to fix targets
		Task targetsTask = UniqueNamesTask.get(targets);
		targetsExe = new SynchronousTaskExecutor(targetsTask);
		// Initialize task to fix controls
		Task controlsTask = UniqueNamesTask.get(controls);
		controlsExe = new SynchronousTaskExecutor(controlsTask);
		// Initialize task to keep the samples, targets and controls on wells
		// consistent with the samples, targets and controls lists
		Task validWellsTask = BuildTask.on(samples, targets, wells).withResponse(new CancellableResponse() {
			@Override
			public void respond(AtomicBoolean cancelFlag) {
				// Holds the props lock for the whole pass so wells, samples and targets are read
				// and rewritten as one consistent change.
				Props.acquire();
				try{

					CList<Sample> samples = SampleDataDefault.this.samples.get();
					// Hash sets give constant-time membership checks inside the per-well loop.
					Set<Sample> sampleSet = new HashSet<Sample>(samples);
					CList<PCRTarget> targets = SampleDataDefault.this.targets.get();
					Set<PCRTarget> targetSet = new HashSet<PCRTarget>(targets);
					Set<Dye> dyeSet = new HashSet<Dye>(10);
					for(Well well : wells.get())
					{
						Sample s = well.sample().get();
						
						if(s != null && !sampleSet.contains(s))
						{
							// if the sample was just added by the user, add it to the
							// samples list instead of unsetting it
							if(s.justAddedByUser)
							{
								// TODO double check if this approach of reviewing justAddedByUser works OK
								s.justAddedByUser = false;
								// Adding here changes the samples list this task watches, so the
								// task may run again; by then the flag is cleared and the sample
								// is in the set.
								samples.add(s);
								sampleSet.add(s);
							}
							else
							{
								// else, unset the reference
								well.sample().set(null);
							}
						}
						
						// Works on a copy so entries can be changed or removed while iterating,
						// and the well's map is replaced only once, if anything changed.
						Map<PCRTarget, TAControl> tms = new HashMap<PCRTarget, TAControl>(well.targets().get());
						
						boolean madeChanged = false;
						for(Map.Entry<PCRTarget, TAControl> tme : tms.entrySet())
						{
							// ensure that the control matches by name one of
							// the SampleData's list of controls
							TAControl ctrl = tme.getValue();
							// Plain target assignments are always kept; only other controls must
							// match a listed control by name, else their value is cleared to null.
							if(ctrl != null && !(ctrl instanceof TargetAssignment))
							{
								boolean matched=false;
								for(TAControl sdctrl : controls().get())
								{
									if(sdctrl.name().get().equals(ctrl.name().get()))
									{
										matched=true;
									}
								}
								if(!matched)
								{
									tme.setValue(null);
									madeChanged = true;
								}
							}
						}
						
						// ensure only existing targets included as keys
						if(!targetSet.containsAll(tms.keySet()))
						{
							// Drops keys for targets no longer in the targets list, before the dye
							// check, so removed targets do not claim a dye.
							tms.keySet().retainAll(targetSet);
							madeChanged = true;
						}
						
						// ensure only one target per dye included as keys
						dyeSet.clear();
						// Keeps the first target seen for each dye and removes later ones; which
						// one survives depends on HashMap iteration order.
						for(Iterator<PCRTarget> i = tms.keySet().iterator(); i.hasNext();)
						{
							PCRTarget t = i.next();
							boolean addedDye = dyeSet.add(t.dye().get());
							if(!addedDye)
							{
								i.remove();
								madeChanged=true;
							}
						}
						
						if(madeChanged)
						{
							well.targets().get().replace(tms);
						}
					}
					
				} finally {
					Props.release();
				}
				
			}
		});
		validWellsExe = new SynchronousTaskExecutor(validWellsTask);
	}
	
	/**
	 * Replaces oldT by identity in the targets list and in every well's target map, keeping each
	 * well's control; all wells are rewritten even when nothing matched.
	 */
	public void replaceTarget(PCRTarget oldT, PCRTarget newT)
	{
		Props.acquire();
		try{
			// If we have a match in the targets list, replace it
			int idx = targets.get().indexOf(oldT);
			if(idx >= 0)
			{
				targets.get().set(idx,newT);
			}
			// Look for matches in the wells, and if we find them
			// replace
			for(Well well : wells.get())
			{
				Map<PCRTarget, TAControl> tms = new HashMap<PCRTarget, TAControl>();
				
				for(Map.Entry<PCRTarget, TAControl> tme : well.targets().get().entrySet())
				{
					PCRTarget t = tme.getKey();
					TAControl tm = tme.getValue();
					
					if(t == oldT)
					{
						System.out.println("Using new target "+newT+" to replace "+oldT+ " in well "+well+" for control "+tm);
						tms.put(newT, tm);
					} 
					else
					{
						tms.put(t,tm);
					}
				}
				
				well.targets().get().replace(tms);
			}
			
		} finally {
			Props.release();
		}	
	}
	
	/**
	 * A match needs equal dye, name and reference; returns the first match or null. A null dye,
	 * name or reference on a listed target throws.
	 */
	public PCRTarget findMatchingTarget(List<PCRTarget> targets, PCRTarget target)
	{
		for(PCRTarget t : targets)
		{
			if(t.dye().get().equals(target.dye().get()) &&
					t.name().get().equals(target.name().get()) &&
					t.reference().get().equals(target.reference().get()))
			{
				return t;
			}
		}
		return null;
	}
	
	/**
	 * Given a list of targets, replace any existing targets in the sample data 
	 * with a matching target from the list, in the targets list and in the wells
	 * @param targets2
	 */
	public void useTargetsByName(List<PCRTarget> targets2)
	{
		Props.acquire();
		try {
			for(PCRTarget t : targets.get())
			{
				PCRTarget t2 = findMatchingTarget(targets2, t);
				if(t2 != null)
				{
					System.out.println("Replacing target "+t+" with new matching target "+t2);
					// The existing target's colour is carried over so a replacement keeps its
					// display colour.
					t2.color().set(t.color().get());
					replaceTarget(t, t2);
				}
			}
		} finally {
			Props.release();
		}
		
	}

	/**
	 * Throws IllegalArgumentException when well counts differ, before anything is changed.
	 */
	public void importSampleData(SampleDataDefault sdd) throws IllegalArgumentException
	{
		Props.acquire();
		try {
			// first, ensure well count matches
			int thisWellCount = wells().get().size();
			int newWellCount = sdd.wells().get().size();
			if(thisWellCount != newWellCount)
			{
				throw new IllegalArgumentException("Imported data has "+newWellCount+" wells, experiment has "+thisWellCount+" wells.");
			}
			// replace targets in the imported data with existing ones where
			// dye, reference and name match
			System.out.println("Using existing targets in imported sample data where possible...");
			// Swaps the imported data's targets for our matching ones first, so the wells copied
			// below point at targets already known here.
			sdd.useTargetsByName(targets.get());
			
			// Samples are always replaced, in both branches below.
			samples.get().replace(sdd.samples().get());
			
			// If no targets are included in the imported data, and the setting allows it, only merge samples and notes
			if(sdd.targets.get().isEmpty() && PCR.settings().mergeSamplesWhenImportedTargetsMissing())
			{
				System.out.println("Merging samples from imported data with no targets");
				
				
				// Wells are paired by index; equal counts were checked above.
				for(int i=0; i<newWellCount; i++)
				{
					Well ourWell = wells.get().get(i);
					Well theirWell = sdd.wells.get().get(i);
					
					// copy over sample
					ourWell.sample().set(theirWell.sample().get());
					
					// copy over note
					ourWell.note().set(theirWell.note().get());
				}
				
			}
			else
			{
				// Targets, wells and controls are taken wholesale from the imported data,
				// replacing ours.
				targets.get().replace(sdd.targets().get());
				wells.get().replace(sdd.wells().get());
				controls.get().replace(sdd.controls().get());
			}
			
		} finally {
			Props.release();
		}
	}

	@Override
	public Prop<CList<Sample>> samples()
	{
		return samples;
	}

	@Override
	public Prop<CList<PCRTarget>> targets()
	{
		return targets;
	}

	@Override
	public Prop<CList<Well>> wells()
	{
		return wells;
	}

	@Override
	public Prop<CList<Dye>> dyes()
	{
		return dyes;
	}
	
	private static final FileType FILE_TYPE = new FileTypeDefault(FileTypeDefault.ext("PCR Sample Data", ".psd"));
	
	private static final FileLoader<SampleDataDefault> FILE_LOADER = new IOFileLoader<SampleDataDefault>(PCR.getIOSystem(), SampleDataDefault.class, FILE_TYPE);
	
	private static final FileSaver<SampleDataDefault> FILE_SAVER = new IOFileSaver<SampleDataDefault>(PCR.getIOSystem(), FILE_TYPE);
	
	public static final FileLoader<SampleDataDefault> fileLoader()
	{
		return FILE_LOADER;
	}
	
	public static final FileSaver<SampleDataDefault> fileSaver()
	{
		return FILE_SAVER;
	}
	
	// -----------------------
	
	public static final PathStep<SampleDataDefault, CList<Sample>> toSamples = new PathStep<SampleDataDefault, CList<Sample>>() {
		@Override
		public Prop<CList<Sample>> transform(SampleDataDefault parent)
		{
			return parent.samples();
		}
	};
	
	public static final PathStep<SampleDataDefault, CList<PCRTarget>> toTargets = new PathStep<SampleDataDefault, CList<PCRTarget>>() {
		@Override
		public Prop<CList<PCRTarget>> transform(SampleDataDefault parent)
		{
			return parent.targets();
		}
	};
	
	public static final PathStep<SampleDataDefault, CList<Well>> toWells = new PathStep<SampleDataDefault, CList<Well>>() {
		@Override
		public Prop<CList<Well>> transform(SampleDataDefault parent)
		{
			return parent.wells();
		}
	};
	
	public static final PathStep<SampleDataDefault, CList<Dye>> toDyes = new PathStep<SampleDataDefault, CList<Dye>>() {
		@Override
		public Prop<CList<Dye>> transform(SampleDataDefault parent)
		{
			return parent.dyes();
		}
	};

	/**
	 * Update the well count, adding new wells at the end or removing
	 * wells from the end as needed.
	 */
	@Override
	public void updateWellCount(int newWellCount)
	{
		Props.acquire();
		try {
			// Works on a copy and replaces the list once, so observers see a single change.
			// Example: 96 wells to 48 keeps the first 48; 48 to 96 appends 48 new wells.
			List<Well> currentWells = new ArrayList<Well>(wells().get());

			if(currentWells.size() != newWellCount)
			{
				if(currentWells.size() > newWellCount)
				{
					// subList is a view of the copy, which is itself discarded, so the live list
					// is not affected until replace.
					currentWells = currentWells.subList(0, newWellCount);
				}
				else if (currentWells.size() < newWellCount)
				{
					// add in new wells as needed
					int extraWells = newWellCount-currentWells.size();
					for(int i=0; i<extraWells; i++)
					{
						currentWells.add(new Well());
					}
				}

				wells().get().replace(currentWells);
			}
		} finally {
			Props.release();
		}
		
	}
	
	/**
	 * Task keeping the SampleData well list up to date with the given well count.
	 * 
	 * @param sampleData
	 * @param wellCount
	 * @return Immutable task
	 */
	public static Task wellUpdateTask(final Prop<SampleData> sampleData, final Prop<Integer> wellCount)
	{
		// Re-runs whenever the well count changes, resizing the current SampleData to match.
		return BuildTask.on(wellCount).withResponse(new CancellableResponse() {
			@Override
			public void respond(AtomicBoolean cancelFlag)
			{
				Props.acquire();
				try{
					// adds or removes wells as needed
					int newWellCount = wellCount.get();
					sampleData.get().updateWellCount(newWellCount);
					
				} finally {
					Props.release();
				}
			
			}

		});
	} 

	/**
	 * CancellableResponse task to ensure that given target is consistent with given targets list, updating 
	 * if needed.
	 * @param targets
	 * @param target
	 * @param selectIndexIfNull index to select if none, or -1 if there should be none when empty
	 */
	public static Task targetUpdateTask(final Prop<CList<PCRTarget>> targets, final Prop<PCRTarget> target, final int selectIndexIfNull)
	{
		// Keeps a selected target valid for the list: an empty or null list gives null; a negative
		// index gives null; an index past the end picks the last target. Example: index 2 with a
		// 2-entry list picks entry 1.
		return Props.taskOn(targets, target).withResponse(new CancellableResponse()
		{
			@Override
			public void respond(AtomicBoolean cancelFlag)
			{
				CList<PCRTarget> ts = targets.get();
				PCRTarget t = target.get();

				if(t == null || ts == null || ts.isEmpty() || !ts.contains(t))
				{
					PCRTarget useT;
					if(ts == null || ts.isEmpty())
					{
						useT = null;
					}
					else
					{
						if(selectIndexIfNull<0)
						{
							useT = null;
						}
						else if(selectIndexIfNull < ts.size())
						{
							useT = ts.get(selectIndexIfNull);
						}
						else
						{
							useT = ts.get(ts.size()-1);
						}
					}
					// Sets only on an actual change, to avoid firing needless change events.
					if(useT != t)
					{
						target.set(useT);
					}
				}
			}
		});
	}
	
	/**
	 * CancellableResponse task to ensure that given well is consistent with given wells list, updating 
	 * if needed.
	 * @param wells
	 * @param well
	 */
	public static Task wellFromListUpdateTask(final Prop<CList<Well>> wells, final Prop<Well> well)
	{
		return Props.taskOn(wells, well).withResponse(new CancellableResponse()
		{
			@Override
			public void respond(AtomicBoolean cancelFlag)
			{
				CList<Well> ws = wells.get();
				Well w = well.get();

				if(w == null)
				{
					// this is a nonsense case: this method is for taking a valid selection
					// and a (possibly changed) list, and ensuring the selection is still valid
					// given the list
					return;
				}
					
				Well useW = null;

				// A removed selection falls back to the first well, or null if the list is empty.
				if(!ws.contains(w))
				{

					if(ws.isEmpty())
					{
						useW = null;
					}
					else
					{
						useW = ws.get(0);
					}
					if(useW != w)
					{
						well.set(useW);
					}
				}
			}
		});
	}
	
	/**
	 * @return Prop with modifiable list of included controls
	 */
	@Override
	public Prop<CList<TAControl>> controls()
	{
		return controls;
	}

	/**
	 * For any wells that don't have a sample assigned, assign the sample named "Sample N"
	 * to the Nth well, creating it if needed
	 */
	public void numberUnassignedWells()
	{
		// Clears both lists and works on copies, then restores them in finally, so the lists are
		// never left empty even if renaming fails partway.
		Props.acquire();
		List<Well> wellsCopy = null;
		List<Sample> samplesCopy=null;
		try
		{
			 wellsCopy = new ArrayList<Well>(wells.get());
			 samplesCopy = new ArrayList<Sample>(samples.get());
			 wells.get().clear();

			 samples.get().clear();
			 Map<String, Sample> sampleNames = new HashMap<String, Sample>();
			 for(Sample s : samplesCopy)
			 {
				 sampleNames.put(s.name().get(), s);
			 }
			 
			 
			 // Counts every well, assigned or not, so well N is always offered "Sample N".
			 // Example: the third well, unassigned, gets "Sample 3".
			 int i = 0;
			 for(Well w : wellsCopy)
			 {
				 if(w.sample().get()==null)
				 {
					 // number the samples, and re-use same-named samples
					 String preferredName = "Sample "+(i+1);
					 // An existing sample with that name is reused instead of creating a
					 // duplicate.
					 Sample mySample = sampleNames.get(preferredName);
					 if(mySample == null)
					 {
						 mySample = new Sample();
						 mySample.name().set(preferredName);
						 mySample.color().set(GraphPainterUtils.defaultColor(i));
						 sampleNames.put(preferredName, mySample);
						 samplesCopy.add(mySample);
					 }
					 w.sample().set(mySample);
				 }
				 i++;
			 }
			 // Put these samples in the observable list
			 samples.get().replace(samplesCopy);
		} 
		finally
		{
			// Need to make sure this setting of the well occurs, or it will corrupt data
			if(wellsCopy != null) wells.get().replace(wellsCopy);
			// Samples are set again here so an exception after clearing still restores them.
			if(samplesCopy != null) samples.get().replace(samplesCopy);
			Props.release();
		}

	}

}
