/*
 * Holds the editable optics acquisition settings for the Real32 driver and turns them into timing
 * estimates, intensity scaling factors and instrument payloads. The settings are gain, excitation
 * time, oversample count and two acquisition flags, each kept as a bean property. Before a run,
 * timings are computed through Real32Driver from the current excitation time and oversample.
 * storeAsRun copies those figures into the as-run properties, so later phases report the timings
 * that were used even if the settings change afterwards. The static Transformers give generic
 * property-path access to each editable property.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.device.run.RunState;

import java.text.DecimalFormat;
import java.text.Format;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.Transformer;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

public class AdvancedOpticsSettings extends BeanDefault implements Real32OpticsSettings
  {
    /**
     * Defaults to x2; it reaches the instrument only through toPayloads.
     */
    private final Prop<MT9MGain> gain = editable(MT9MGain.class, "gain", MT9MGain.x2);

    /**
     * Excitation time in seconds
     */
    private final Prop<Double> usedExcitationTime = ranged("usedExcitationTime", 1d, 0.001d, 8d);
    
    /**
     * Oversample is set up with default 1 and range 1 to 1000. It affects the single acquisition
     * time and the payloads, but not the continuous interval.
     */
    private final Prop<Integer> oversample = ranged("oversample", 1, 1, 1000);
    
    
    /**
     * Defaults to true and is read back as a plain boolean by toOptimiseMeltAcquisitions.
     */
    private final Prop<Boolean> optimiseMeltAcquisitions = editable("optimiseMeltAcquisitions", true);
    
    /**
     * Time a single acquisition took the last time a run was done
     */
    private final Prop<Double> singleAcquisitionTimeAsRun = editable("singleAcquisitionTimeAsRun", 0D);
    /**
     * Time a continuous acquisition interval took the last time a run was done
     */
    private final Prop<Double> continuousAcquisitionIntervalAsRun = editable("continuousAcquisitionIntervalAsRun", 0D);
    
    /**
     * Should this run use full hold acquisitions?
     */
    private final Prop<Boolean> useFullHoldAcquisitions = editable("useFullHoldAcquisitions", false);
    
    /**
     * Used only by toString and gives two decimal places, so 0.5 is shown as "0.50".
     */
    private static final Format format = new DecimalFormat("0.00");

    /**
     * Calculated from usedExcitationTime through the Source below. It always reflects the current
     * setting, unlike expectedContinuousAcquisitionInterval(RunState), which returns the stored
     * as-run value once the run is past BEFORE_EXECUTION.
     */
    private final Prop<Double> expectedContinuousAcquisitionInterval = calculated(Double.class,
      "expectedContinuousAcquisitionInterval", usedExcitationTime).returning(
    new Source<Double>()
      {
        public Double get() throws NoInstanceAvailableException
          {
            return Real32Driver.continuousAcquisitionTimeForUsedExcitationTime(usedExcitationTime.get());
          }
      });
    
    /**
     * These Transformers let callers reach each property of an instance without naming the
     * accessor directly.
     */
    public static final Transformer<AdvancedOpticsSettings, Prop<MT9MGain>>
      toGain =
      new Transformer<AdvancedOpticsSettings, Prop<MT9MGain>>()
      {
        public Prop<MT9MGain> transform(AdvancedOpticsSettings ml)
          {
            return ml.gain();
          }
      };

    public static final Transformer<AdvancedOpticsSettings, Prop<Double>>
      toUsedExcitationTime =
      new Transformer<AdvancedOpticsSettings, Prop<Double>>()
      {
        public Prop<Double> transform(AdvancedOpticsSettings ml)
          {
            return ml.usedExcitationTime();
          }
      };
    
    public static final Transformer<AdvancedOpticsSettings, Prop<Integer>>
      toOversample =
      new Transformer<AdvancedOpticsSettings, Prop<Integer>>()
      {
        public Prop<Integer> transform(AdvancedOpticsSettings ml)
          {
            return ml.oversample();
          }
      };
      
      
    public static final Transformer<AdvancedOpticsSettings, Prop<Boolean>>
      toOptimiseMeltAcquisitions =
      new Transformer<AdvancedOpticsSettings, Prop<Boolean>>()
      {
        public Prop<Boolean> transform(AdvancedOpticsSettings ml)
          {
            return ml.optimiseMeltAcquisitions();
          }
      };
      
    public static final Transformer<AdvancedOpticsSettings, Prop<Boolean>>
      toUseFullHoldAcquisitions =
      new Transformer<AdvancedOpticsSettings, Prop<Boolean>>()
      {
        public Prop<Boolean> transform(AdvancedOpticsSettings ml)
          {
            return ml.useFullHoldAcquisitions();
          }
      };

	/**
	 * In BEFORE_EXECUTION the time is computed from the current excitation time and oversample. In
	 * any other phase it returns the value saved by storeAsRun, which is 0 if storeAsRun has never
	 * been called.
	 */
	@Override
	public double expectedSingleAcquisitionTime(RunState runPhase)
	{
      if (runPhase == RunState.BEFORE_EXECUTION)
        {
          return Real32Driver.singleAcquisitionTimeForUsedExcitationTimeRememberWarmup(usedExcitationTime.get(), oversample.get());
        }
      else
        {
          return singleAcquisitionTimeAsRun.get();
        }
	}


	/**
	 * Same split as the single-acquisition time, but oversample does not take part. Later phases
	 * return the stored as-run interval, which is 0 until storeAsRun runs.
	 */
	@Override
	public double expectedContinuousAcquisitionInterval(RunState runPhase)
	{
      if (runPhase == RunState.BEFORE_EXECUTION)
        {
          return Real32Driver.continuousAcquisitionTimeForUsedExcitationTime(usedExcitationTime.get());
        }
      else
        {
          return continuousAcquisitionIntervalAsRun.get();
        }
	}


	/**
	 * Only the three listed hardware variants are accepted; any other value, including null,
	 * throws. The factor is the reciprocal of the excitation time: 0.25 s gives 4.0 and 2 s gives
	 * 0.5. The 0.001 s lower bound caps the factor at 1000.
	 */
	@Override
	public double singleAcquisitionScalingFactor(
			Real32OpticsHardwareVariant hardwareVariant) 
	{
      // Assume a linear relationship (so referenced to 1 second).
      if (hardwareVariant != Real32OpticsHardwareVariant.DICHROIC_REV_0
          && hardwareVariant != Real32OpticsHardwareVariant.RSO_REV_0
          && hardwareVariant != Real32OpticsHardwareVariant.RSO_REV_1)
        {
          throw new RuntimeException("Unknown Real32OpticsHardwareVariant " + hardwareVariant);
        }
      double eT = usedExcitationTime.get();
        
      double result = 1/eT;
      System.out.println("Real32 advanced optics settings single excitation time " 
        + eT + " => scaling factor " + result);
        
      return result;
	}


	/**
	 * Computed exactly as the single-acquisition factor; only the logged label differs.
	 */
	@Override
	public double continuousAcquisitionScalingFactor(
			Real32OpticsHardwareVariant hardwareVariant)
	{
      // Assume a linear relationship (so referenced to 1 second).
		if (hardwareVariant != Real32OpticsHardwareVariant.DICHROIC_REV_0
				&& hardwareVariant != Real32OpticsHardwareVariant.RSO_REV_0
				&& hardwareVariant != Real32OpticsHardwareVariant.RSO_REV_1)
		{
			throw new RuntimeException("Unknown Real32OpticsHardwareVariant " + hardwareVariant);
		}
	    double eT = usedExcitationTime.get();
        
	    double result = 1/eT;
	    System.out.println("Real32 advanced optics settings continuous excitation time " 
	    		+ eT + " => scaling factor " + result);
	        
	    return result;
	}


	/**
	 * Passes BEFORE_EXECUTION so the freshly computed values are captured rather than the
	 * previously stored ones read back. Call it before the run phase changes, or later phases will
	 * report stale or zero timings.
	 */
	@Override
	public void storeAsRun() 
	{
		singleAcquisitionTimeAsRun.set(expectedSingleAcquisitionTime(RunState.BEFORE_EXECUTION));
		continuousAcquisitionIntervalAsRun.set(expectedContinuousAcquisitionInterval(RunState.BEFORE_EXECUTION));
		
	}


	/**
	 * Excitation time, oversample and gain come from this bean, and the other values come from the
	 * caller. The full-hold flag here is the parameter, not the useFullHoldAcquisitions property.
	 */
	@Override
	public Real32OpticsPayloads toPayloads(int nextTargetsPhases,
			boolean useFullHold, 
			double warmupTime)
	{
		return Real32Driver.toPayloads(usedExcitationTime.get(), oversample.get(), gain.get(), nextTargetsPhases, useFullHold, warmupTime);
	}


	@Override
	public boolean toOptimiseMeltAcquisitions() 
	{
		return optimiseMeltAcquisitions().get();
	}

	  public Prop<MT9MGain> gain()
	    {
	      return gain;
	    }
	  
	  public Prop<Integer> oversample()
	    {
	      return oversample;
	    }

	public Prop<Boolean> useFullHoldAcquisitions() {
		return useFullHoldAcquisitions;
	}

	@Override
	public boolean useFullHoldAcquisitionsValue() {
		return useFullHoldAcquisitions().get();
	}


	public Prop<Double> usedExcitationTime() {
		return usedExcitationTime;
	}


	public Prop<Double> expectedContinuousAcquisitionInterval() {
		return expectedContinuousAcquisitionInterval;
	}


	public Prop<Boolean> optimiseMeltAcquisitions() {
		return optimiseMeltAcquisitions;
	}

	/**
	 * For example, 0.5 s with oversample 4 gives "Excitation time 0.50s, 4 samples per
	 * acquisition."
	 */
	@Override
	public String toString() {
		return "Excitation time " + format.format(usedExcitationTime().get()) + "s, " + oversample().get() + " samples per acquisition.";
	}
  }
