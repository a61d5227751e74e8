/*
 * Holds two editable user choices, dye brightness and acquisition quality, and turns them into
 * acquisition timings, per-variant scaling factors and instrument payloads through static helpers
 * on Real32Driver. storeAsRun snapshots the preset, the single acquisition time and the oversample
 * count into the *AsRun props. After execution the timing queries read those snapshots instead of
 * recomputing, so storeAsRun must run before them. toPayloads builds three payload sets from the
 * same settings and joins them into one list, tagging the dichroic and RSO sets with version
 * values. The static Transformer and PathStep constants give path-based code access to each prop
 * of an instance.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.Payload;
import com.norratro.communications.PayloadWithVersion;
import com.norratro.pcr.acquisition.AcquisitionQuality;
import com.norratro.pcr.acquisition.DyeBrightness;
import com.norratro.pcr.device.run.RunState;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.transformer.Transformer;

public class SimpleOpticsSettings extends BeanDefault implements Real32OpticsSettings
{

	/**
	 * Before execution the time is computed from the current dye brightness preset's excitation
	 * time and the oversample count for brightness and quality. In any other state it returns the
	 * value stored by storeAsRun.
	 */
	@Override
	public double expectedSingleAcquisitionTime(RunState state)
	{
		if (state == RunState.BEFORE_EXECUTION)
		{
			// storeAsRun calls this branch, so the stored snapshot equals what this returned when
			// the run was stored.
			return Real32Driver.singleAcquisitionTimeForUsedExcitationTimeRememberWarmup(
					Real32Driver.presetForDyeBrightness(dyeBrightness.get()).excitationTime().get(), Real32Driver.oversampleFor(dyeBrightness.get(), acquisitionQuality.get()));
		}
		else
		{
			// Stays at its 0.0 default until storeAsRun has run at least once.
			return this.oversampledAcquisitionTimeAsRun.get();
		}
	}

	/**
	 * Before execution the interval is derived from the current preset's excitation time.
	 * Otherwise it is the acquisition time of the preset saved by storeAsRun.
	 */
	@Override
	public double expectedContinuousAcquisitionInterval(RunState state)
	{
		if (state == RunState.BEFORE_EXECUTION)
		{
			return Real32Driver.continuousAcquisitionTimeForUsedExcitationTime(Real32Driver.presetForDyeBrightness(dyeBrightness.get()).excitationTime().get());
		}
		else
		{
			// presetAsRun is declared with a null default, so storeAsRun must have stored a preset
			// before any call that is not BEFORE_EXECUTION.
			return presetAsRun.get().acquisitionTime().get();
		}
	}

	/**
	 * The factor is the reciprocal of the excitation time from the variant's table. For example,
	 * an excitation time of 0.25 gives 4.0. DICHROIC_REV_0 uses the dichroic table, and RSO_REV_0
	 * and RSO_REV_1 share the RSO table.
	 */
	@Override
	public double singleAcquisitionScalingFactor(final Real32OpticsHardwareVariant variant)
	{
		if (variant == Real32OpticsHardwareVariant.DICHROIC_REV_0)
		{
			double et = toUsedExcitationTimeDichroicFilter();

			System.out.println("Real32 simple optics settings (dichroic) single excitation time " + et + " => scaling factor " + 1.0 / et);
			return 1.0 / et;
		}

		// Any other variant, including null (it fails both == checks), reaches the throw.
		if (variant != Real32OpticsHardwareVariant.RSO_REV_0 && variant != Real32OpticsHardwareVariant.RSO_REV_1)
		{
			throw new RuntimeException("Unknown Real32OpticsHardwareVariant " + variant);
		}

		double et = toUsedExcitationTimeRSO();

		System.out.println("Real32 simple optics settings (rso) single excitation time " + et + " => scaling factor " + 1.0 / et);
		return 1.0 / et;
	}

	/**
	 * Computes exactly what singleAcquisitionScalingFactor does for each variant, and throws for
	 * the same variants. Only the logged text differs.
	 */
	@Override
	public double continuousAcquisitionScalingFactor(final Real32OpticsHardwareVariant variant)
	{
		if (variant == Real32OpticsHardwareVariant.DICHROIC_REV_0)
		{
			double et = toUsedExcitationTimeDichroicFilter();

			System.out.println("Real32 simple optics settings (dichroic) continuous excitation time " + et + " => scaling factor " + 1.0 / et);
			return 1.0 / et;
		}

		if (variant != Real32OpticsHardwareVariant.RSO_REV_0 && variant != Real32OpticsHardwareVariant.RSO_REV_1)
		{
			throw new RuntimeException("Unknown Real32OpticsHardwareVariant " + variant);
		}

		double et = toUsedExcitationTimeRSO();

		System.out.println("Real32 simple optics settings (rso) continuous excitation time " + et + " => scaling factor " + 1.0 / et);
		return 1.0 / et;
}

	/**
	 * The order matters: the preset and oversample count come from the current settings. The time
	 * is taken with BEFORE_EXECUTION so it is recomputed rather than read back from the previous
	 * snapshot.
	 */
	@Override
	public void storeAsRun()
	{
		presetAsRun().set(Real32Driver.presetForDyeBrightness(dyeBrightness().get()));
		// Passing the live run state here would return the old oversampledAcquisitionTimeAsRun
		// value and store it again.
		oversampledAcquisitionTimeAsRun().set(this.expectedSingleAcquisitionTime(RunState.BEFORE_EXECUTION));
		// Uses the generic oversample table, not the dichroic or RSO one.
		oversamplesAsRun.set(toOversample());
	}

	public Prop<Boolean> useFullHoldAcquisitions()
	{
		return useFullHoldAcquisitions;
	}
	
	@Override
	public boolean useFullHoldAcquisitionsValue()
	{
		return useFullHoldAcquisitions().get();
	}

	/**
	 * The three toOversample* and three toUsedExcitationTime* helpers read the same two props.
	 * They differ only in which Real32Driver table they consult.
	 */
	private int toOversample()
	{
		return Real32Driver.oversampleFor(this.dyeBrightness().get(), this.acquisitionQuality().get());
	}

	private int toOversampleDichroicFilter()
	{
		return Real32Driver.oversampleForDichroicFilter(this.dyeBrightness().get(), this.acquisitionQuality().get());
	}

	private int toOversampleRSO()
	{
		return Real32Driver.oversampleForRSO(this.dyeBrightness().get(), this.acquisitionQuality().get());
	}

	/**
	 * Every payload set built by toPayloads uses this gain, whatever the settings.
	 */
	private MT9MGain toGain()
	{
		return MT9MGain.x2;
	}

	private double toUsedExcitationTime()
	{
		return Real32Driver.excitationTimeForDyeBrightness(this.dyeBrightness().get());
	}

	private double toUsedExcitationTimeDichroicFilter()
	{
		return Real32Driver.excitationTimeForDyeBrightnessDichroicFilter(this.dyeBrightness().get());
	}

	private double toUsedExcitationTimeRSO()
	{
		return Real32Driver.excitationTimeForDyeBrightnessRSO(this.dyeBrightness().get());
	}

	/**
	 * Builds generic, dichroic and RSO payload sets from identical arguments except for excitation
	 * time and oversample count. The generic payloads are added unchanged. Dichroic ones are
	 * wrapped with version 512 and RSO ones with version 768.
	 */
	@Override
	public Real32OpticsPayloads toPayloads(int shortAW2BusExp, boolean resetAutoExposure, double excitationTimeOverride)
	{
		double singleAcquisitionTime;
		Real32OpticsPayloads softPayloads;
		System.out.println("SimpleOpticsSettings for legacy:");
		Real32OpticsPayloads dummy = Real32Driver.toPayloads(toUsedExcitationTime(), toOversample(), toGain(), shortAW2BusExp, resetAutoExposure, excitationTimeOverride);
		System.out.println("SimpleOpticsSettings for dichroic:");
		Real32OpticsPayloads payloads = Real32Driver.toPayloads(toUsedExcitationTimeDichroicFilter(), toOversampleDichroicFilter(), toGain(), shortAW2BusExp, resetAutoExposure,
				excitationTimeOverride);
		// The combined result reports the dichroic set's single acquisition seconds. The generic
		// and RSO timings are not carried over.
		singleAcquisitionTime = payloads.getSingleAcquisitionSeconds();
		System.out.println("SimpleOpticsSettings for rso:");
		Real32OpticsPayloads payloads2 = Real32Driver.toPayloads(toUsedExcitationTimeRSO(), toOversampleRSO(), toGain(), shortAW2BusExp, resetAutoExposure, excitationTimeOverride);
		
		// The list order is generic payloads first, then dichroic, then RSO.
		List<Payload> payloadList = new ArrayList<Payload>();
		payloadList.addAll(dummy.getPayloads());
		for (Payload p : payloads.getPayloads())
		{
			payloadList.add(dichroic(p));
		}
		for (Payload p : payloads2.getPayloads())
		{
			payloadList.add(rso(p));
		}
		softPayloads = new Real32OpticsPayloads(payloadList, singleAcquisitionTime);
		
		return softPayloads;
	}

	private static final Payload dichroic(final Payload p)
	{
		return new PayloadWithVersion(p, 512);
	}

	private static final Payload rso(final Payload p)
	{
		return new PayloadWithVersion(p, 768);
	}

	/**
	 * The simplified dye brightness option
	 */
	private final Prop<DyeBrightness> dyeBrightness = editableEnum(DyeBrightness.class, "dyeBrightness", DyeBrightness.BRIGHT);

	/**
	 * The simplified acquisition quality option
	 */
	private final Prop<AcquisitionQuality> acquisitionQuality = editableEnum(AcquisitionQuality.class, "acquisitionQuality", AcquisitionQuality.HIGH_QUALITY);

	/**
	 * Stores the Real32AcquisitionPreset used by the last recent run
	 */
	private final Prop<Real32AcquisitionPreset> presetAsRun = editableBean(Real32AcquisitionPreset.class, "presetAsRun", null);

	/**
	 * Stores the extended single acquisition time (seconds) used by the last recent run
	 */
	private final Prop<Double> oversampledAcquisitionTimeAsRun = editable("oversampledAcquisitionTimeAsRun", 0.0);


	/**
	 * Stores the number of oversamples per acquisition used by the last recent run
	 */
	private final Prop<Integer> oversamplesAsRun = editable("oversamplesAsRun", 0);

	/**
	 * Whether to optimise melt acquisitions
	 */
	private final Prop<Boolean> optimiseMeltAcquisitions = editable("optimiseMeltAcquisitions", true);

	/** Whether or not to use full-hold acquisitions */
	private final Prop<Boolean> useFullHoldAcquisitions = editable("useFullHoldAcquisitions", false);

	/**
	 * Reads the optimiseMeltAcquisitions prop, which defaults to true.
	 */
	@Override
	public boolean toOptimiseMeltAcquisitions()
	{
		return optimiseMeltAcquisitions().get();
	}

	public SimpleOpticsSettings()
	{
		super();
	}

	public Prop<DyeBrightness> dyeBrightness()
	{
		return dyeBrightness;
	}

	public Prop<Boolean> optimiseMeltAcquisitions()
	{
		return optimiseMeltAcquisitions;
	}

	public Prop<AcquisitionQuality> acquisitionQuality()
	{

		return acquisitionQuality;
	}

	public Prop<Real32AcquisitionPreset> presetAsRun()
	{

		return presetAsRun;
	}

	public Prop<Double> oversampledAcquisitionTimeAsRun()
	{

		return oversampledAcquisitionTimeAsRun;
	}

	public Prop<Integer> oversamplesAsRun()
	{

		return oversamplesAsRun;
	}

	/**
	 * Each static constant returns the live prop of the given instance, not its value, so callers
	 * can both read and set it.
	 */
	public static final Transformer<SimpleOpticsSettings, Prop<Real32AcquisitionPreset>> toPresetAsRun = new Transformer<SimpleOpticsSettings, Prop<Real32AcquisitionPreset>>()
	{
		// override
		@Override
		public Prop<Real32AcquisitionPreset> transform(SimpleOpticsSettings from)
		{

			return from.presetAsRun();
		}
	};

	public static final Transformer<SimpleOpticsSettings, Prop<Double>> toOversampledAcquisitionTimeAsRun = new Transformer<SimpleOpticsSettings, Prop<Double>>()
	{
		// override
		@Override
		public Prop<Double> transform(SimpleOpticsSettings from)
		{

			return from.oversampledAcquisitionTimeAsRun();
		}
	};

	public static final Transformer<SimpleOpticsSettings, Prop<Integer>> toOversamplesAsRun = new Transformer<SimpleOpticsSettings, Prop<Integer>>()
	{
		// override
		@Override
		public Prop<Integer> transform(SimpleOpticsSettings from)
		{

			return from.oversamplesAsRun();
		}
	};

	/**
	 * The dye brightness and acquisition quality accessors are PathSteps rather than plain
	 * Transformers. They still return the instance's prop.
	 */
	public static final PathStep<SimpleOpticsSettings, DyeBrightness> toDyeBrightness = new PathStep<SimpleOpticsSettings, DyeBrightness>()
	{
		// override
		@Override
		public Prop<DyeBrightness> transform(SimpleOpticsSettings from)
		{
			return from.dyeBrightness();
		}
	};

	public static final PathStep<SimpleOpticsSettings, AcquisitionQuality> toAcquisitionQuality = new PathStep<SimpleOpticsSettings, AcquisitionQuality>()
	{
		// override
		@Override
		public Prop<AcquisitionQuality> transform(SimpleOpticsSettings from)
		{
			return from.acquisitionQuality();
		}
	};

	public static final Transformer<SimpleOpticsSettings, Prop<Boolean>> toOptimiseMeltAcquisitions = new Transformer<SimpleOpticsSettings, Prop<Boolean>>()
	{
		// override
		@Override
		public Prop<Boolean> transform(SimpleOpticsSettings from)
		{
			return from.optimiseMeltAcquisitions();
		}
	};

	public static final Transformer<SimpleOpticsSettings, Prop<Boolean>> toUseFullHoldAcquisitions = new Transformer<SimpleOpticsSettings, Prop<Boolean>>()
	{
		// override
		@Override
		public Prop<Boolean> transform(SimpleOpticsSettings from)
		{
			return from.useFullHoldAcquisitions();
		}
	};

	private static final boolean DEBUG = true;
	
	/**
	 * Joins the current dye brightness and acquisition quality with a comma and a space.
	 */
	@Override
	public String toString()
	{
		return dyeBrightness().get().toString() + ", " + acquisitionQuality().get().toString();
	}
}
