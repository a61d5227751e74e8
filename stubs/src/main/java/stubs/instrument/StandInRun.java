/*
 * Stand-in for the PCR instrument (Dualo 32): runs one profile the way the instrument does, as
 * com.norratro.pcr.driver.impl.real.Real32Targets reads it. It is no part of the program.
 */
package stubs.instrument;

import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.norratro.pcr.driver.impl.real.Real32Headers;
import com.norratro.pcr.simulation.kinetics.DyeLevelSimulation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the stages of one profile on its own thread, in simulated time: start time message,
 * progress start, per stage progress, temperatures (one point per simulated second) and the
 * acquisitions the stage asks for (one spectral acquisition packet per well region), then
 * progress end. A single acquisition takes its time with the block held at the set-point, as the
 * instrument's do; continuous acquisitions go on while the block ramps or holds. Curves come from
 * DyeLevelSimulation: amplification by cycle on hold acquisitions, melt by temperature on
 * continuous ramp acquisitions.
 */
class StandInRun implements Runnable
{
	/** Raw spectrum channel c is at wavelength FIRST_WAVELENGTH + c * NM_PER_CHANNEL nm; the dye emits at EMISSION nm */
	static final double FIRST_WAVELENGTH = 490, NM_PER_CHANNEL = 0.7, EMISSION = 520, EMISSION_SD = 17.5;
	/** Raw spectrum channel of the dye's emission peak, and the peak's width in channels */
	private static final double EMISSION_CHANNEL = (EMISSION - FIRST_WAVELENGTH) / NM_PER_CHANNEL,
			PEAK_SD = EMISSION_SD / NM_PER_CHANNEL;
	/** Channels of a raw spectrum */
	static final int CHANNELS = 400;
	/** Instrument time counts per second */
	private static final int COUNTS = 16384;
	/** Temperature points per temperature packet */
	private static final int POINTS_PER_PACKET = 10;
	/** Ramp degrees between continuous acquisitions, hold seconds between continuous acquisitions */
	private static final double RAMP_STEP = 0.5, HOLD_STEP = 5;

	private final InstrumentStandIn instrument;
	private final List<int[]> stages;
	private final int[] regionToWell;
	private final double speed;
	/** Seconds one single acquisition and one continuous acquisition take */
	private final double single, continuous;
	private final DyeLevelSimulation simulation = new DyeLevelSimulation(true);
	private final Thread thread = new Thread(this, "stand-in run");
	private volatile boolean running = true;

	private double time = 0;
	/** Simulated time at which the last acquisition ends */
	private double acquiredUntil = 0;
	private double temperature = 25;
	private int cycle = 0;
	private int acquisitionID = 0;
	private final List<int[]> points = new ArrayList<>();

	StandInRun(InstrumentStandIn instrument, List<int[]> stages, int[] regionToWell, double speed, double single,
			double continuous)
	{
		this.instrument = instrument;
		this.stages = stages;
		this.regionToWell = regionToWell;
		this.speed = speed;
		this.single = single;
		this.continuous = continuous;
		thread.setDaemon(true);
	}

	void start()
	{
		thread.start();
	}

	boolean running()
	{
		return running;
	}

	/** Waits for the run to end */
	void join() throws InterruptedException
	{
		thread.join();
	}

	/** Stops the run where it is */
	void stop()
	{
		running = false;
	}

	@Override
	public void run()
	{
		final long now = System.currentTimeMillis() / 1000;
		queue(Real32Headers.STR_MSG, "time " + now);
		queueProgress(0, 0);
		for (int[] stage : stages)
		{
			if (!running)
				return;
			// stageID, temperature, hold, rate, flags
			final int id = stage[0];
			queueProgress(1, id);
			double target = stage[1] / 1e5;
			double rate = Math.abs(stage[3] / 1e5);
			if (rate == 0)
				rate = 4;
			// As Real32Driver.profileToStagePayloads writes them: hold mode in the low byte, ramp
			// mode in bits 16-23; the bits above (auto exposure on ramp, ...) and between are options
			int holdMode = stage[4] & 0xFF, rampMode = (stage[4] >> 16) & 0xFF;
			double start = temperature;
			double nextAcquisition = start;
			double direction = Math.signum(target - start);
			// Ramp, one simulated second a step
			while (running && temperature != target)
			{
				double step = Math.min(rate, Math.abs(target - temperature));
				temperature += direction * step;
				if (Math.abs(target - temperature) < 1e-9)
					temperature = target;
				// the set-point ramps with the block
				tick(temperature, step / rate);
				if (rampMode == 2 && Math.abs(temperature - nextAcquisition) >= RAMP_STEP && time >= acquiredUntil)
				{
					nextAcquisition = temperature;
					acquire(id, temperature, true, false);
				}
			}
			if (rampMode == 1)
				acquire(id, target, true, true);
			// Hold
			double hold = stage[2] / (double) COUNTS;
			for (double held = 0; running && held < hold; held += 1)
			{
				tick(target, Math.min(1, hold - held));
				if (holdMode == 2 && held % HOLD_STEP == 0 && time >= acquiredUntil)
					acquire(id, target, false, false);
			}
			if (holdMode == 1)
			{
				cycle++;
				acquire(id, target, false, true);
			}
			flush(target);
		}
		// An abort in between answers with abort complete instead
		synchronized (instrument)
		{
			if (running)
				queueProgress(2, 0);
			running = false;
		}
	}

	/** Some simulated seconds (one at most): a temperature point, and the wait in real time */
	private void tick(double setpoint, double seconds)
	{
		time += seconds;
		int bentigrade = (int) (temperature * 1e5);
		points.add(new int[] { counts(), (int) (setpoint * 1e5), bentigrade, bentigrade, 10500000, 3000000, 2500 });
		if (points.size() >= POINTS_PER_PACKET)
			flush(setpoint);
		try
		{
			Thread.sleep((long) (1000 * seconds / speed));
		}
		catch (InterruptedException e)
		{
			running = false;
		}
	}

	/** Sends the temperature points held back */
	private void flush(double setpoint)
	{
		if (points.isEmpty())
			return;
		final List<int[]> sent = new ArrayList<>(points);
		points.clear();
		instrument.clock(counts());
		instrument.queue(Real32Headers.TEMPERATURE, b -> {
			b.putInt(sent.size());
			for (int[] p : sent)
				for (int v : p)
					b.putInt(v);
		});
	}

	/**
	 * One acquisition: one spectral packet per region, the last marked done, stamped with the time
	 * it takes. A single one takes it first, the block held at the set-point (none is sent if the
	 * run stops in it); a continuous one goes on beside the ramp or hold.
	 */
	private void acquire(final int stage, double setpoint, final boolean ramp, boolean singleMode)
	{
		final int start = counts();
		final double seconds = singleMode ? single : continuous;
		acquiredUntil = time + seconds;
		if (singleMode)
			for (double taken = 0; running && taken < seconds; taken += 1)
				tick(setpoint, Math.min(1, seconds - taken));
		if (!running)
			return;
		flush(setpoint);
		final int id = acquisitionID++;
		final int end = start + Real32Driver.secondsToInstrumentTime(seconds);
		final int set = (int) (setpoint * 1e5);
		final long tenfold = (long) (temperature * 1e5) * 10;
		for (int region = 0; region < regionToWell.length; region++)
		{
			final int r = region;
			final int flags = (r == regionToWell.length - 1 ? 0x1 : 0) | (ramp ? 0x8 : 0);
			final double level = level(regionToWell[r], ramp);
			instrument.queue(Real32Headers.ACQUISITION, b -> {
				b.putInt(set).putInt(start).putInt(end).putLong(tenfold).putLong(tenfold)
						.putInt(10).putInt(id).putInt(stage).putInt(r).putInt(flags).putInt(CHANNELS);
				for (int c = 0; c < CHANNELS; c++)
				{
					double peak = Math.exp(-Math.pow((c - EMISSION_CHANNEL) / PEAK_SD, 2) / 2);
					b.putShort((short) (100 + 2000 * level * peak));
				}
			});
		}
	}

	/** Dye level of a well: amplification by cycle, or melt by temperature on ramps */
	private double level(int well, boolean ramp)
	{
		if (well >= 32)
			return 0.05; // reference regions
		if (ramp)
			return simulation.meltValue(well, 0, temperature);
		return simulation.cyclingValue(well, 0, cycle);
	}

	private int counts()
	{
		return (int) (time * COUNTS);
	}

	private void queueProgress(final int kind, final int stage)
	{
		instrument.clock(counts());
		instrument.queue(Real32Headers.PROGRESS, b -> b.putInt(kind).putInt(stage));
	}

	private void queue(int type, final String message)
	{
		instrument.clock(counts());
		instrument.queue(type, b -> {
			b.put(message.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
			b.put((byte) 0);
		});
	}
}
