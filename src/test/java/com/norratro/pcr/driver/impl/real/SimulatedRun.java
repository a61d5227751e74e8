package com.norratro.pcr.driver.impl.real;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.IntToDoubleFunction;

import org.tornetro.properties.Prop;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisition;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.driver.Driver;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.impl.ExperimentDefault;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.StageState;
import com.norratro.pcr.profile.impl.CyclingPhase;
import com.norratro.pcr.profile.impl.MeltPhase;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.impl.ProjectDefault;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.TargetAssignment;
import com.norratro.pcr.wells.Well;

/**
 * Test helper: a project made as the program makes one (the Real32 driver's new project), with a
 * cycling phase and a melt, whose acquisitions are stored as Real32Targets stores them (one
 * spectrum per well for each acquisition, in well order) and whose run is then completed.
 * Each spectrum is the sum of the dyes' calibration spectra weighted by the given dye levels, with
 * a little noise.
 */
public final class SimulatedRun
{
	/** The dye level of a well at a cycle (amplification) or a temperature (melt) */
	public interface Levels
	{
		/**
		 * x is the cycle number for amplification levels and the temperature for melt levels.
		 */
		double level(int well, Dye dye, double x);
	}

	/** The width of each dye's spectrum about its emission wavelength, in nm */
	private static final double WIDTH = 17.5;

	/** The measurement noise on each dye level, as the instrument has */
	private static final double NOISE = 0.01;

	private SimulatedRun()
	{
	}

	/** A new project from the Real32 driver (as without templates), with calibrations for the dyes */
	public static Project newProject(List<Dye> dyes)
	{
		// Takes the last Real32Driver registered. If there is none, driver stays null and
		// createRun throws a NullPointerException.
		Real32Driver driver = null;
		for (Driver d : PCR.getDrivers().contents().get())
			if (d instanceof Real32Driver)
				driver = (Real32Driver) d;
		// As the driver's new project without templates
		Project project = new ProjectDefault(ExperimentDefault.create(driver.createRun()));
		Real32RunSettings settings = run(project).real32Settings().get();
		for (Dye dye : dyes)
			settings.dyeCalibrations().get().put(dye, FSODyeCalibration.create(dye, spectrum(dye), spectrum(dye)));
		return project;
	}

	/** The run of a project */
	public static Real32Run run(Project project)
	{
		return (Real32Run) project.experiment().get().run().get();
	}

	/** The Real32 dye of the given name */
	public static Dye dye(String name)
	{
		for (Dye d : Real32Driver.factorySpecifiedDyes())
			if (d.name().get().equals(name))
				return d;
		throw new IllegalArgumentException(name);
	}

	/** Positive wells amplify with their midpoint a quarter cycle apart; wells from 24 on stay flat */
	public static double midpoint(int well)
	{
		// For example, well 0 reaches half height at cycle 18 and well 23 at 23.75.
		return 18 + 0.25 * well;
	}

	/** Positive wells melt a quarter degree apart; wells from 24 on show no melt */
	public static double tm(int well)
	{
		// For example, well 0 melts at 75 and well 23 at 80.75.
		return 75 + 0.25 * well;
	}

	/** A 40-cycle project, one FAM target in every well, amplification with the known midpoints */
	public static Project amplificationProject()
	{
		// The baseline is 1, rising to 11 and passing 6 at the midpoint; wells from 24 on stay at
		// 1.
		return project(List.of(cycling(40)),
				(well, dye, cycle) -> 1 + (well < 24 ? 10 / (1 + Math.exp(-(cycle - midpoint(well)))) : 0), null);
	}

	/** A melt project from 60 to 95, one FAM target in every well, melting at the known Tm (and fading as the dye does) */
	public static Project meltProject()
	{
		return meltProject(well -> well < 24 ? tm(well) : Double.NaN);
	}

	/** As {@link #meltProject()}, melting at the given Tm of each well (none where NaN) */
	public static Project meltProject(IntToDoubleFunction tm)
	{
		// The level steps from 11 down to 1 about Tm on a 0.8-degree scale. It is scaled by 1 - (t
		// - 20) / 140, 0.71 at 60 and 0.46 at 95. A NaN Tm gives no step.
		return project(List.of(melt(60, 95)), null,
				(well, dye, t) -> (1 + (Double.isNaN(tm.applyAsDouble(well)) ? 0 : 10 / (1 + Math.exp((t - tm.applyAsDouble(well)) / 0.8)))) * (1 - (t - 20) / 140));
	}

	/** A project of the given phases, a sample in each well, one FAM target ("Target") in every well, with the given levels */
	public static Project project(List<? extends Phase> phases, Levels amplification, Levels melt)
	{
		return project(phases, List.of(dye("FAM")), amplification, melt);
	}

	/**
	 * Genotyping: a 40-cycle project with targets "FAM" (allele 1) and "VIC" (allele 2) in every
	 * well; wells 0-7 amplify allele 1 only, 8-15 allele 2 only, 16-23 both, 24-31 neither.
	 */
	public static Project genotypingProject()
	{
		// Every amplifying allele has its midpoint at cycle 22; only which dye amplifies differs
		// by well.
		return project(List.of(cycling(40)), List.of(dye("FAM"), dye("VIC")), (well, dye, cycle) -> {
			boolean allele1 = well < 8 || (well >= 16 && well < 24);
			boolean allele2 = well >= 8 && well < 24;
			boolean amplifies = dye.name().get().equals("FAM") ? allele1 : allele2;
			return 1 + (amplifies ? 10 / (1 + Math.exp(-(cycle - 22))) : 0);
		}, null);
	}

	/**
	 * A project of the given phases with the given levels, a sample in each well, and one target
	 * for each dye in every well (named after the dye, or "Target" for a single dye)
	 */
	private static Project project(List<? extends Phase> phases, List<Dye> dyes, Levels amplification, Levels melt)
	{
		Project project = newProject(dyes);
		project.experiment().get().profile().get().phases().get().addAll(phases);
		SampleData data = project.experiment().get().sampleData().get();
		for (Well w : data.wells().get())
		{
			// Names count on from the current size of the sample list.
			Sample sample = new Sample(Color.BLUE, "Sample " + (data.samples().get().size() + 1), null);
			data.samples().get().add(sample);
			w.sample().set(sample);
		}
		for (Dye dye : dyes)
		{
			PCRTarget target = PCRTarget.make(dyes.size() == 1 ? "Target" : dye.name().get(), dye, Color.RED, false);
			data.targets().get().add(target);
			for (Well w : data.wells().get())
				w.targets().get().put(target, TargetAssignment.unknown());
		}
		// Runs after the targets are assigned, with the dyes in the same order as the targets.
		complete(project, dyes, amplification, melt);
		return project;
	}

	/** A cycling phase of the given cycles (95 then 60, acquired at 60) */
	public static CyclingPhase cycling(int cycles)
	{
		CyclingPhase phase = new CyclingPhase();
		phase.cycleThermalStages().get().add(PCR.thermalStage(true, 95, 3, 10));
		phase.cycleThermalStages().get().add(PCR.thermalStage(true, 60, 3, 30));
		// Acquires on stage index 1, the 60 stage.
		phase.acquisitionStage().set(1);
		phase.cycleCount().set(cycles);
		return phase;
	}

	/** A melt from one temperature to another */
	public static MeltPhase melt(double from, double to)
	{
		MeltPhase phase = new MeltPhase();
		phase.initialStage().set(PCR.thermalStage(false, from, 3, 10));
		phase.finalStage().set(PCR.thermalStage(false, to, 0.1, 10));
		return phase;
	}

	/**
	 * Stores an acquisition for each cycle of the profile's cycling phases (levels by cycle), and
	 * one each tenth of a degree along its melts (levels by temperature), then completes the run.
	 */
	@SuppressWarnings("unchecked")
	public static void complete(Project project, List<Dye> dyes, Levels amplification, Levels melt)
	{
		Real32Run run = run(project);
		// As start() does when the instrument takes the profile
		Profile profile = project.experiment().get().profile().get();
		try
		{
			// Sets the private profileMut field by name. If it is renamed, every simulated project
			// fails with IllegalStateException.
			Field profileMut = Real32Run.class.getDeclaredField("profileMut");
			profileMut.setAccessible(true);
			((Prop<Profile>) profileMut.get(run)).set(profile);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		// The profile is set on the run first, then both it and the settings are locked, as for a
		// started run.
		profile.lock(true);
		run.real32Settings().get().locked().set(true);
		int wells = run.summary().get().wellCount().get();
		int phaseIndex = 0;
		double time = 0;
		// A melt ramps from the previous stage's target, or from 25 if it comes first.
		double temperature = 25;
		for (Phase phase : project.experiment().get().profile().get().phases().get())
		{
			int stageIndex = 0;
			for (Stage stage : phase.stages().get())
			{
				double target = stage.temperature().get();
				// A cycle of -1 means the stage has no per-cycle acquisition; only then are melt
				// acquisitions checked.
				int cycle = AnalysisUtils.cycle(stage);
				if (cycle != -1)
				{
					time += 60;
					// Each cycle acquisition advances the clock by 60 s. Temperature and set-point
					// both equal the stage target.
					add(run, new AcquisitionIndex(0, phaseIndex, stageIndex, StageState.HOLD), wells, dyes, amplification, cycle, time, target, target);
				}
				else if (stage.annotations().get().containsKey(Stage.MELT_ACQUISITIONS))
				{
					// the set-point ramps with the block
					for (double t = temperature; t <= target + 1e-9; t += 0.1)
					{
						// One acquisition per tenth of a degree, 1 s apart. The 1e-9 slack in the
						// loop bound keeps the final target despite summing 0.1 repeatedly; 60 to
						// 95 gives 351 points.
						time += 1;
						add(run, new AcquisitionIndex(0, phaseIndex, stageIndex, StageState.RAMP), wells, dyes, melt, t, time, t, t);
					}
				}
				temperature = target;
				stageIndex++;
			}
			phaseIndex++;
		}
		run.markComplete();
	}

	private static void add(Real32Run run, AcquisitionIndex index, int wells, List<Dye> dyes, Levels levels, double x,
			double time, double temperature, double setpoint)
	{
		List<FSOAcquisition> acquisitions = new ArrayList<FSOAcquisition>();
		for (int well = 0; well < wells; well++)
		{
			double[] channels = new double[Real32Targets.SPECTRAL_WAVELENGTHS.size()];
			for (Dye dye : dyes)
			{
				// the same noise on each run
				Random random = new Random(Objects.hash(well, x, dye.name().get()));
				// The seed depends on well, x and dye name, so every run sees the same noise and
				// each dye's noise is independent. The noise is added to the level before
				// weighting, so all channels of a dye share it.
				double level = levels.level(well, dye, x) + NOISE * random.nextGaussian();
				double[] spectrum = spectrum(dye);
				for (int i = 0; i < channels.length; i++)
					channels[i] += level * spectrum[i];
			}
			acquisitions.add(new FSOAcquisition(time, temperature, setpoint, channels, false));
		}
		// One list per acquisition index, in well order.
		run.fsoAcquisitions().get().addPerWell(index, acquisitions);
	}

	private static double[] spectrum(Dye dye)
	{
		double[] spectrum = new double[Real32Targets.SPECTRAL_WAVELENGTHS.size()];
		for (int i = 0; i < spectrum.length; i++)
		{
			double nm = Real32Targets.SPECTRAL_WAVELENGTHS.indexToWavelength(i);
			// A Gaussian of height 1 at the dye's emission with a WIDTH standard deviation; 17.5
			// nm off the peak it is e^-0.5 ≈ 0.61.
			spectrum[i] = Math.exp(-Math.pow((nm - dye.dominantEmission().get()) / WIDTH, 2) / 2);
		}
		return spectrum;
	}
}
