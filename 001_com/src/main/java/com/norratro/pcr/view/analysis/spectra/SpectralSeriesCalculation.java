/*
 * Builds the scatter lines for a spectral view, one line per spectral acquisition that passes the
 * selections. calculate walks each selected well, then the phases of that well's own profile that
 * match the phase selection, then their stages. Cycling and melt-step stages yield only their
 * first HOLD acquisition, and melt-acquisition stages yield every RAMP acquisition. Each spectrum
 * becomes a wavelength/intensity curve that is normalised, optionally filtered, coloured from the
 * well's sample and optionally shifted by background offsets from calculateOffsets. A derived prop
 * reports the highest per-well acquisition index with the same walk, and a point budget stops
 * adding stages once reached.
 */
package com.norratro.pcr.view.analysis.spectra;

import com.norratro.fso.SpectralDeviceRunSettings;
import com.norratro.fso.SpectralWavelengths;
import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.curve.SavitskyGolayFilter;
import com.norratro.maths.interval.Interval;
import com.norratro.maths.interval.integer.IntegerIntervalDefault;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.SpectralAcquisition;
import com.norratro.pcr.acquisition.SpectralAcquisitions;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.analysis.spectra.impl.IntervalBean;
import com.norratro.pcr.analysis.spectra.impl.SpectralNormalisationMode;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.profile.AbstractPhase;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.StageState;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.Well;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.util.GeneralUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Supplies getSources and calculate, so the resulting list can be recomputed from the props it was
 * built with.
 */
public class SpectralSeriesCalculation implements Calculation<List<ScatterData>>
{
	/** Maximum number of spectral points allowed in total */
	private final int maxSpectralPoints;

	/** Track the set of current dependencies */
	private final Set<Changeable> sources;

	/** Full set of available acquisitions, not including any selection or filtering */
	private final Prop<Acquisitions> acquisitions;

	/** The full Profile that describes how to retrieve individual acquisitions */
	private final Prop<Profile> profile;

	/** The full well count */
	private final Prop<Integer> wellCount;

	/** List of all wells */
	private final Prop<CList<Well>> wells;

	/** Limit curves to specified well indices */
	private final Prop<? extends CCollection<Integer>> wellSelection;

	/**
	 * Limit curves to specified phases (as indices into the phase list)
	 * 
	 * NOTE: this is phase index, not stage index
	 */
	private final Prop<? extends CCollection<Integer>> phaseSelection;
	/**
	 * The list that phaseSelection indexes into; phaseSelected looks up each selected index here
	 * and compares the result with a well's own profile phases.
	 */
	private final Prop<CList<Phase>> phaseList;

	/**
	 * Limit curves to a specified index only
	 * 
	 * Applies across specified phases and wells
	 */
	private final Prop<Integer> selectedAcquisitionIndex;

	/**
	 * Whether to include all acquisition indices
	 */
	private final Prop<Boolean> allAcquisitionIndices;

	/** Provides wavelength calibration */
	private final Prop<DeviceRunSettings> runSettings;

	/** Whether to filter spectra for display */
	private final Prop<Boolean> performFiltering;

	/** How to perform spectrum normalisation */
	private final Prop<SpectralNormalisationMode> normMode;

	/** First normalisation function client interval */
	private final Prop<? extends IntervalBean> normInterval1;

	/** Second normalisation function client interval */
	private final Prop<? extends IntervalBean> normInterval2;

	// ------------------ Data for the background subtraction feature ---------------------
	
	/** Whether to subtract a background offset */
	private final Prop<Boolean> subtractBg;
	
	/**
	 * Highest selected acquisition index, calculated from actual acquisitions
	 * and all parameters from this class that affect which acquisitions are included
	 * 
	 * Returns -1 if the acquisitions or the run settings are not spectral.
	 */
	private Prop<Integer> highestValidAcquisitionIndex;
	/**
	 * Read-only access to the derived index prop built in the constructor.
	 */
	public Prop<Integer> highestValidAcquisitionIndex() { return highestValidAcquisitionIndex; }

	/** Filter to apply to spectra */
	private static final SavitskyGolayFilter filter = 
		new SavitskyGolayFilter(4, 2, 1.0);

	/** Lowest color multiple as function of acquisition index */
	private static final double LOWEST_COLOR_SCALE = 0.25;

	/** Range of color multiples as function of acquisition index */
	private static final double RANGE_COLOR_SCALE = 0.75;

	/**
	 * Whether filtering displays all points
	 */
	private static final boolean FILTER_DISPLAYS_ALL_POINTS = false;
	
	//Beginning of the index interval used to find mean offset
	private static final int BACKGROUND_START = 3;
	//Number of points taken into account to find mean offset
	private static final int BACKGROUND_COUNT = 3;
	
	/**
	 * Only stores the props and builds the two source sets, so no prop value is read until a
	 * calculation runs.
	 */
	public SpectralSeriesCalculation(
		int maxSpectralPoints,
		Prop<Acquisitions> acquisitions,
		Prop<Profile> profile,
		Prop<Integer> wellCount,
		Prop<CList<Well>> wells,
		Prop<? extends CCollection<Integer>> wellSelection,
		Prop<? extends CCollection<Integer>> phaseSelection,
		Prop<Integer> selectedAcquisitionIndex,
		Prop<Boolean> allAcquisitionIndices,
		Prop<DeviceRunSettings> runSettings,
		Prop<Boolean> performFiltering,
		Prop<SpectralNormalisationMode> normMode,
		Prop<? extends IntervalBean> normInterval1,
		Prop<? extends IntervalBean> normInterval2,
		Prop<Boolean> subtractBg,
		Prop<CList<Phase>> phaseList)
	{
		this.maxSpectralPoints = maxSpectralPoints;
		this.acquisitions = acquisitions;
		this.profile = profile;
		this.wellCount = wellCount;
		this.wells = wells;
		this.wellSelection = wellSelection;
		this.phaseSelection = phaseSelection;
		this.selectedAcquisitionIndex = selectedAcquisitionIndex;
		this.allAcquisitionIndices = allAcquisitionIndices;
		this.runSettings = runSettings;
		this.performFiltering = performFiltering;
		this.normMode = normMode;
		this.normInterval1 = normInterval1;
		this.normInterval2 = normInterval2;
		this.phaseList = phaseList;
		
		this.subtractBg = subtractBg;
		Set<Changeable> s = new IdentityHashSet<Changeable>();
		s.add(acquisitions);
		s.add(profile);
		s.add(wellCount);
		s.add(wells);
		s.add(wellSelection);
		s.add(phaseSelection);
		s.add(selectedAcquisitionIndex);
		s.add(allAcquisitionIndices);
		s.add(runSettings);
		s.add(performFiltering);
		s.add(normMode);
		s.add(normInterval1);
		s.add(normInterval2);
		s.add(subtractBg);
		// Wrapped once so getSources always hands out the same fixed set.
		sources = Collections.unmodifiableSet(s);
		
		// Its sources leave out the acquisition index, filtering, normalisation and background
		// props, because those do not change which acquisitions get counted.
		highestValidAcquisitionIndex = Props.calculatedInteger("highestValidAcquisitionIndex", new Calculation<Integer>()
		{
			@Override
			public Set<? extends Changeable> getSources()
			{
				Set<Changeable> s = new HashSet<Changeable>();
				s.add(acquisitions);
				s.add(SpectralSeriesCalculation.this.profile);
				s.add(SpectralSeriesCalculation.this.wellCount);
				s.add(SpectralSeriesCalculation.this.wells);
				s.add(SpectralSeriesCalculation.this.wellSelection);
				s.add(SpectralSeriesCalculation.this.phaseSelection);
				s.add(SpectralSeriesCalculation.this.runSettings);
				return s;
			}

			@Override
			public Integer calculate()
			{
				Acquisitions acquisitions = SpectralSeriesCalculation.this.acquisitions.get();
				// Non-spectral or absent acquisitions give -1 rather than an index.
				if (acquisitions == null || !(acquisitions instanceof SpectralAcquisitions))
				{ 
					return -1;
				}
				
				DeviceRunSettings runSettings = SpectralSeriesCalculation.this.runSettings.get();
				if (runSettings == null || !(runSettings instanceof SpectralDeviceRunSettings))
				{ return -1; }
				
				// Starts at 0, so a spectral run where nothing matches reports the same value as a
				// run with a single acquisition at index 0.
				int max = 0;
				
				SpectralAcquisitions sa = (SpectralAcquisitions) acquisitions;

				// General information
				int nWells = wellCount.get();
				Profile p = SpectralSeriesCalculation.this.profile.get();
				CCollection<Integer> wellSel = SpectralSeriesCalculation.this.wellSelection.get();
				CCollection<Integer> phaseSel = SpectralSeriesCalculation.this.phaseSelection.get();
				CList<Phase> phases = SpectralSeriesCalculation.this.phaseList.get();
				
				for (int wellIndex = 0; wellIndex < nWells; wellIndex++)
				{
					if (!wellSel.contains(wellIndex))
					{
						continue;
					}
					
					// The running index restarts for each well and counts across all of that
					// well's phases and stages; e.g. three cycling stages then a melt stage with
					// 10 ramp acquisitions give indices 0 to 12, so max becomes 12.
					int index = 0;
					// Advances for every phase, selected or not, so it stays the phase's position
					// in the well's profile, as AcquisitionIndex needs.
					int phaseIndex = 0;
					for (Phase phase : p.getProfileForWell(wellIndex).phases().get())
					{
						if (phaseSelected(phaseSel, phases, phase))
						{
							int stageIndex = 0;
							for (Stage stage : phase.stages().get())
							{
								int cycle = AnalysisUtils.cycle(stage);
								boolean hasMeltAcquisitions = stage.annotations().get().containsKey("MELT_ACQUISITIONS");
								
								// The break inside the loop means a HOLD stage adds at most one
								// index, however many acquisitions it holds.
								if (cycle != -1 || stage.annotations().get().containsKey(Stage.MELT_STEP_ACQUISITION))
								{
									AcquisitionIndex ai = new AcquisitionIndex(
											wellIndex, phaseIndex, stageIndex, StageState.HOLD);
									// Count only the first SpectralAcquisition in the stage
									for (SpectralAcquisition sq : sa.spectralContents(ai))
									{ 
										max = Math.max(index, max);
										index++;
										break;
									}
								}
								else if (hasMeltAcquisitions)
								{
									AcquisitionIndex ai = new AcquisitionIndex(
											wellIndex, phaseIndex, stageIndex, StageState.RAMP);
									// Every RAMP acquisition in a melt stage takes its own index.
									for (SpectralAcquisition sq : sa.spectralContents(ai))
									{
										max = Math.max(index, max);
										index++;
									}
								}
								
								// Counts every stage of a selected phase, matching the stage
								// position used in AcquisitionIndex.
								stageIndex++;
							}
						}
						phaseIndex++;
					}
				}
				return max;
			}
		});
	}
	
	/**
	 * Returns true when a selected entry is the same instance as testPhase or, for AbstractPhase
	 * entries, has the same phaseType, so a per-well profile phase can match a selection made
	 * against phaseList; each selected index must be valid for phases.
	 */
	private boolean phaseSelected(CCollection<Integer> phaseSel, CList<Phase> phases, Phase testPhase)
	{
		for (Integer i : phaseSel)
		{
			Phase p = phases.get(i);
			if (p == testPhase)
			{ return true; }
			else if (p instanceof AbstractPhase)
			{
				if (p.phaseType() == testPhase.phaseType())
				{ return true;}
			}
		}
		return false;
	}
	
	/**
	 * Callers check curveSizeSufficient first; this only delegates to the shared filter.
	 */
	private List<Vec> filter(List<Vec> v)
	{
		return filter.filterCurve(v);
	}
	
	/**
	 * Collects curves the way calculate does, but always over every acquisition index and only
	 * from stages annotated CYCLING_ACQUISITION. For each well and phase it then takes, at each
	 * spectrum point position, a mean over the acquisitions in the background interval. Returns an
	 * empty offsetData when acquisitions or run settings are not spectral.
	 */
	private offsetData calculateOffsets()
	{
		Acquisitions acquisitions = this.acquisitions.get();
		if (acquisitions == null || !(acquisitions instanceof SpectralAcquisitions))
		{ 
			return new offsetData();
		}
		
		
		DeviceRunSettings runSettings = this.runSettings.get();
		if (runSettings == null || !(runSettings instanceof SpectralDeviceRunSettings))
		{ return new offsetData(); }
		
		
		// Curves by well index, phase index and acquisition index
		TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, List<Vec>>>> curves =
			new TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, List<Vec>>>>();
		
		SpectralAcquisitions sa = (SpectralAcquisitions) acquisitions;
		SpectralDeviceRunSettings sr = (SpectralDeviceRunSettings) runSettings;
		// Keep track of how many points are accumulated
		int pointCount = 0;
		// Stays -1 until the first curve sets it; a later mismatch only prints a message, and the
		// offset loop below still reads nPointsInSpectrum points from every stored curve.
		int nPointsInSpectrum = -1;

		// General information
		int nWells = wellCount.get();
		Profile p = SpectralSeriesCalculation.this.profile.get();
		CCollection<Integer> wellSel = SpectralSeriesCalculation.this.wellSelection.get();
		CCollection<Integer> phaseSel = SpectralSeriesCalculation.this.phaseSelection.get();
		CList<Phase> phases = SpectralSeriesCalculation.this.phaseList.get();
		int selectedIndex = selectedAcquisitionIndex.get();
		// Offsets are always calculated from all acquisition indices
		boolean allIndices = true;
		SpectralWavelengths wavelengths = sr.spectralWavelengths().get();
		boolean doFiltering = performFiltering.get();
		SpectralNormalisationMode mode = this.normMode.get();
		// Both intervals are read once, so every curve in one call uses the same normalisation.
		Interval norm1 = normInterval1.get().toInterval();
		Interval norm2 = normInterval2.get().toInterval();
		
		for (int wellIndex = 0; wellIndex < nWells; wellIndex++)
		{
			if (!wellSel.contains(wellIndex))
			{
				continue;
			}
			
			int index = 0;
			int phaseIndex = 0;
			for (Phase phase : p.getProfileForWell(wellIndex).phases().get())
			{
				if (phaseSelected(phaseSel, phases, phase))
				{
					int stageIndex = 0;
					for (Stage stage : phase.stages().get())
					{
						// Stop once the point limit is reached
						if (pointCount >= this.maxSpectralPoints)
						{ break; }
						
						int cycle = AnalysisUtils.cycle(stage);
						boolean hasMeltAcquisitions = stage.annotations().get().containsKey("MELT_ACQUISITIONS");
						
						// Only stages with this annotation contribute offsets; inside them a
						// cycling stage reads HOLD and otherwise a melt-acquisition stage reads
						// RAMP.
						if(stage.annotations().get().containsKey("CYCLING_ACQUISITION"))
						{
							if (cycle != -1)
							{
								AcquisitionIndex ai = new AcquisitionIndex(
										wellIndex, phaseIndex, stageIndex, StageState.HOLD);
								// Take only the first SpectralAcquisition in the stage
								for (SpectralAcquisition sq : sa.spectralContents(ai))
								{ 
									if (!allIndices && index != selectedIndex)
									{
										index++;
										break;
									}
									
									List<Vec> curve = makeCurve(wavelengths, sq.getChannels());
									
									// Normalisation and filter start
									curve = normalise(curve, mode, norm1, norm2);
									
									if (doFiltering && filter.curveSizeSufficient(curve))
									{
										curve = filter(curve);
									}
									
									// Can only plot series for wells where all contents are the
									// same length.  This should always be true, but we can't
									// control that at compile time.
									if (nPointsInSpectrum == -1)
									{
										nPointsInSpectrum = curve.size();
									}
									else if (nPointsInSpectrum != curve.size())
									{
										System.out.println("ERROR nPointsInSpectrum!=curve.size()");
									}
									
									// Nested maps are created lazily, so only wells and phases
									// that produced a curve get entries.
									if (!curves.containsKey(wellIndex))
									{ curves.put(wellIndex,new TreeMap<Integer, TreeMap<Integer, List<Vec>>>());  }
									if (!curves.get(wellIndex).containsKey(phaseIndex))
									{ curves.get(wellIndex).put(phaseIndex, new TreeMap<Integer, List<Vec>>()); }
									
									// Keyed by the per-well running index; the TreeMap keeps
									// acquisitions in ascending order.
									curves.get(wellIndex).get(phaseIndex).put(index, curve);
									
									pointCount+=curve.size();
									index++;
									break;
								}
							}
							else if (hasMeltAcquisitions)
							{
								AcquisitionIndex ai = new AcquisitionIndex(
										wellIndex, phaseIndex, stageIndex, StageState.RAMP);
							
								for (SpectralAcquisition sq : sa.spectralContents(ai))
								{
									if (!allIndices && index != selectedIndex)
									{
										index++;
										continue;
									}
									
									List<Vec> curve = makeCurve(wavelengths, sq.getChannels());
									
									// Normalisation and filter start
									curve = normalise(curve, mode, norm1, norm2);
									
									if (doFiltering && filter.curveSizeSufficient(curve))
									{
										curve = filter(curve);
									}
									
									// Can only plot series for wells where all contents are the
									// same length.  This should always be true, but we can't
									// control that at compile time.
									if (nPointsInSpectrum == -1)
									{
										nPointsInSpectrum = curve.size();
									}
									else if (nPointsInSpectrum != curve.size())
									{
										System.out.println("ERROR nPointsInSpectrum!=curve.size()");
									}
				
									if (!curves.containsKey(wellIndex))
									{ curves.put(wellIndex,new TreeMap<Integer, TreeMap<Integer, List<Vec>>>());  }
									if (!curves.get(wellIndex).containsKey(phaseIndex))
									{ curves.get(wellIndex).put(phaseIndex, new TreeMap<Integer, List<Vec>>()); }
									
									curves.get(wellIndex).get(phaseIndex).put(index, curve);
									
									pointCount+=curve.size();
									index++;
								}
							}
						}
						
						stageIndex++;
					}
				}
				phaseIndex++;
			}
		}
		offsetData ff = new offsetData();

		for(Integer well : curves.keySet())
		{
			for(Integer phase : curves.get(well).keySet())
			{
				List<Double> offsets = new ArrayList<Double>(wavelengths.size());
				
				// Despite the name these are acquisition indices, in ascending order, so each nm
				// list is ordered by acquisition.
				List<Integer> stages = new ArrayList<Integer>(curves.get(well).get(phase).keySet());
				Collections.sort(stages);
				for(int i=0;i<nPointsInSpectrum;i++)
				{
					// nm gathers point i from every acquisition of this well and phase, giving one
					// wavelength position's series over time.
					List<Vec> nm = new LinkedList<Vec>();
					for(Integer stage: stages)
					{
						nm.add(curves.get(well).get(phase).get(stage).get(i));
					}
				
					double offset = 0;
					// With 40 cycling acquisitions, the offset is the mean of the values at
					// positions 3, 4 and 5 of nm; with only 5 acquisitions the size test fails and
					// the offset is 0.
					if (nm.size() >= BACKGROUND_START + BACKGROUND_COUNT)
					{
						IntegerIntervalDefault intervalIndex =
							new IntegerIntervalDefault(BACKGROUND_START,BACKGROUND_COUNT);
						offset = CurveUtils.findMeanInIndexInterval(nm, 1, intervalIndex);
						
					}
					offsets.add(offset);
				}
					
				
				// Stored per well and phase; pairs never stored here fall back to getOffsets'
				// default when read.
				ff.addOffsets(well, phase, offsets);
			}
		}
		
		return ff;
		
	}

	/**
	 * Returns an empty list when acquisitions or run settings are not spectral, so callers always
	 * get a list.
	 */
	@Override
	public List<ScatterData> calculate()
	{
		List<ScatterData> result = new LinkedList<ScatterData>();

		Acquisitions acquisitions = this.acquisitions.get();
		if (acquisitions == null || !(acquisitions instanceof SpectralAcquisitions))
		{ 
			return result;
		}
		
		
		DeviceRunSettings runSettings = this.runSettings.get();
		if (runSettings == null || !(runSettings instanceof SpectralDeviceRunSettings))
		{ return result; }

		
		offsetData ff;
		// Offsets are only worked out when subtraction is on; otherwise an empty offsetData is
		// used.
		if(subtractBg.get())
		{ff = calculateOffsets();}
		else
		{ ff = new offsetData();}
		
		SpectralAcquisitions sa = (SpectralAcquisitions) acquisitions;
		SpectralDeviceRunSettings sr = (SpectralDeviceRunSettings) runSettings;
		// Keep track of how many points are accumulated
		int pointCount = 0;

		// General information
		int nWells = wellCount.get();
		Profile p = SpectralSeriesCalculation.this.profile.get();
		CCollection<Integer> wellSel = SpectralSeriesCalculation.this.wellSelection.get();
		CCollection<Integer> phaseSel = SpectralSeriesCalculation.this.phaseSelection.get();
		CList<Phase> phases = SpectralSeriesCalculation.this.phaseList.get();
		int selectedIndex = selectedAcquisitionIndex.get();
		// When false, only the acquisition whose per-well running index equals selectedIndex is
		// drawn; the others only advance the index.
		boolean allIndices = allAcquisitionIndices.get();
		SpectralWavelengths wavelengths = sr.spectralWavelengths().get();
		boolean doFiltering = performFiltering.get();
		SpectralNormalisationMode mode = this.normMode.get();
		Interval norm1 = normInterval1.get().toInterval();
		Interval norm2 = normInterval2.get().toInterval();
		
		for (int wellIndex = 0; wellIndex < nWells; wellIndex++)
		{
			if (!wellSel.contains(wellIndex))
			{
				continue;
			}
			
			// Numbered the same way as in highestValidAcquisitionIndex, so a selected index refers
			// to the same acquisition in both.
			int index = 0;
			int phaseIndex = 0;
			for (Phase phase : p.getProfileForWell(wellIndex).phases().get())
			{
				if (phaseSelected(phaseSel, phases, phase))
				{
					int stageIndex = 0;
					for (Stage stage : phase.stages().get())
					{
						// Stop once the point limit is reached
						if (pointCount >= this.maxSpectralPoints)
						{ break; }
						
						int cycle = AnalysisUtils.cycle(stage);
						boolean hasMeltAcquisitions = stage.annotations().get().containsKey("MELT_ACQUISITIONS");
						boolean hasMeltStep = stage.annotations().get().containsKey(Stage.MELT_STEP_ACQUISITION);
						
						if (cycle != -1 || hasMeltStep)
						{
							AcquisitionIndex ai = new AcquisitionIndex(
									wellIndex, phaseIndex, stageIndex, StageState.HOLD);
						
							// Take only the first SpectralAcquisition in the stage
							
							for (SpectralAcquisition sq : sa.spectralContents(ai))
							{ 
								// break is enough in the HOLD branch since only the first
								// acquisition is considered, and the index still advances so later
								// numbering stays aligned.
								if (!allIndices && index != selectedIndex)
								{
									index++;
									break;
								}
								
								List<Vec> curve = makeCurve(wavelengths, sq.getChannels());
								// Normalisation and filter start
								curve = normalise(curve, mode, norm1, norm2);
								
								double temp = sq.getTemp();
								
								if (doFiltering && filter.curveSizeSufficient(curve))
								{
									curve = filter(curve);
								}
								
								// Black is used when the well has no sample.
								Color color = Color.BLACK;
								Sample sample = wells.get().get(wellIndex).sample().get();
								if (sample != null)
								{
									color = sample.color().get();
								}
								
								if (allIndices && cycle != -1)
								{
									// For cycle 0 the multiple is 0.25, for cycle 30 it is 0.25 +
									// 30/45 × 0.75 = 0.75, and from cycle 45 on it is capped at
									// 1.0.
									double scaleColor = LOWEST_COLOR_SCALE + (cycle)* (1.0 / (45.0)) * RANGE_COLOR_SCALE;
									if (scaleColor > 1.0)
									{ scaleColor = 1.0; }
									color = GeneralUtils.scaleColor(color, scaleColor);
								}
								// A stage that has both a cycle and a melt step is scaled twice;
								// for 80 degrees the multiple is 0.25 + 0.4 × 0.75 = 0.55.
								if (allIndices && hasMeltStep)
								{
									double scaleColor = LOWEST_COLOR_SCALE + ((temp-40.0)/(100.0))* (RANGE_COLOR_SCALE);
									if (scaleColor > 1.0)
									{ scaleColor = 1.0; }
									color = GeneralUtils.scaleColor(color, scaleColor);
								}
								
								if(subtractBg.get())
								{
									// In the HOLD branch only cycling stages are shifted;
									// melt-step hold spectra are drawn without the offset.
									if(cycle != -1)
									{
										
										List<Double> offsets = ff.getOffsets(wellIndex, phaseIndex);
									
										// Subtracts offsets point by point and replaces the points
										// in place, so the offsets list needs at least
										// curve.size() entries.
										for (int i=0;i<curve.size();i++)
										{
											Vec v = curve.get(i);
											Vec toreplace = Vecs.xy(v.x(), v.y() - offsets.get(i));
											curve.set(i, toreplace);
											
										}
									}
								}
								
								// The running index goes with the line so each drawn spectrum
								// carries its acquisition number.
								result.add(SpectraScatterData.line(wellIndex, curve, color, index));
								
								pointCount+=curve.size();
								index++;
								break;
							}
							
							
						} 
						else if (hasMeltAcquisitions)
						{
							AcquisitionIndex ai = new AcquisitionIndex(
									wellIndex, phaseIndex, stageIndex, StageState.RAMP);
							
							for (SpectralAcquisition sq : sa.spectralContents(ai))
							{
								// continue is needed here because a ramp stage holds many
								// acquisitions and the selected one may come later in the same
								// stage.
								if (!allIndices && index != selectedIndex)
								{
									index++;
									continue;
								}
								
								List<Vec> curve = makeCurve(wavelengths, sq.getChannels());
								
								// Normalisation and filter start
								curve = normalise(curve, mode, norm1, norm2);
								
								if (doFiltering && filter.curveSizeSufficient(curve))
								{
									curve = filter(curve);
								}
								
								double temp = sq.getTemp();
								
								Color color = Color.BLACK;
								Sample sample = wells.get().get(wellIndex).sample().get();
								if (sample != null)
								{ color = sample.color().get(); }
								
								// hasMeltAcquisitions is always true in this branch, so only
								// allIndices decides whether temperature scaling applies.
								if (allIndices && hasMeltAcquisitions)
								{
									double scaleColor = LOWEST_COLOR_SCALE + ((temp-40.0)/(100.0))* (RANGE_COLOR_SCALE);
									if (scaleColor > 1.0)
									{ scaleColor = 1.0; }
									color = GeneralUtils.scaleColor(color, scaleColor);
								}
								
								// Unlike the HOLD branch, ramp spectra are shifted whenever
								// subtraction is on, using the offsets for this well and phase.
								if(subtractBg.get())
								{
									List<Double> offsets = ff.getOffsets(wellIndex, phaseIndex);
									
									for (int i=0;i<curve.size();i++)
									{
										Vec v = curve.get(i);
										Vec toreplace = Vecs.xy(v.x(), v.y() - offsets.get(i));
										curve.set(i, toreplace);
									}
								}
								
								result.add(SpectraScatterData.line(wellIndex, curve, color, index));
								
								pointCount+=curve.size();
								index++;
							}
						}
						
						stageIndex++;
					}
				}
				phaseIndex++;
			}
		}
		
		return result;
	}
	
	/**
	 * Point i gets x from indexToWavelength(i) and y from channel i, so the curve has one point
	 * per channel and is empty for an empty array.
	 */
	private List<Vec> makeCurve(SpectralWavelengths wavelengths, double[] contents)
	{
		List<Vec> pts = new ArrayList<Vec>(contents.length);
		int ii = 0;
		for (double c : contents)
		{
			pts.add(Vecs.xy(wavelengths.indexToWavelength(ii), c));
			ii++;
		}
		return pts;
	}
	
	/**
	 * SCALE multiplies y by 1/d, where d is the mean CurveUtils finds within norm1 (d = 200 gives
	 * a factor of 0.005). LINEAR hands both intervals to twoPointNormalisation. Any other mode
	 * returns the same list unchanged.
	 */
	private List<Vec> normalise(List<Vec> curve, SpectralNormalisationMode mode, Interval norm1, Interval norm2)
	{
		if (mode == SpectralNormalisationMode.SCALE)
		{
			double d = CurveUtils.findMeanInValueInterval(curve, 1, 0, norm1);
			return CurveUtils.scale(curve, Vecs.xy(1.0, 1.0 / d));
		}
		else if (mode == SpectralNormalisationMode.LINEAR)
		{ return CurveUtils.twoPointNormalisation(curve, norm1, norm2, true); }
		return curve;
	}

	@Override
	public Set<? extends Changeable> getSources()
	{
		// The set is fixed at construction, so the props tracked for recomputation never change.
		return sources;
	}
}
