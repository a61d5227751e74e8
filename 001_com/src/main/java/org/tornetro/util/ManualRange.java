package org.tornetro.util;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * Range (minimum to maximum) set by the user, or chosen automatically, with
 * the type of range (one of the options the view offers)
 */
public class ManualRange extends BeanDefault
{
	/** Path to {@link #auto()} */
	public static final PathStep<ManualRange, Boolean> toAuto = new PathStep<ManualRange, Boolean>()
	{
		// Returns the prop itself, not its value, so edits made through the path reach this bean.
		@Override
		public Prop<Boolean> transform(ManualRange from)
		{
			return from.auto();
		}
	};

	/** Path to {@link #type()} */
	public static final PathStep<ManualRange, String> toType = new PathStep<ManualRange, String>()
	{
		@Override
		public Prop<String> transform(ManualRange from)
		{
			return from.type();
		}
	};

	private final Prop<Double> min;

	private final Prop<Double> max;

	private final Prop<Boolean> auto;

	private final Prop<String> type;

	/**
	 * @param min minimum
	 * @param max maximum
	 * @param auto true if the range is chosen automatically
	 */
	public ManualRange(double min, double max, boolean auto)
	{
		// Type is null for a range described only by the auto flag.
		this(min, max, auto, null);
	}

	/**
	 * @param min minimum
	 * @param max maximum
	 * @param type type of range
	 */
	public ManualRange(double min, double max, String type)
	{
		// A typed range is never automatic.
		this(min, max, false, type);
	}

	/**
	 * These names match, in order, the constructor parameters and the prop names given to editable
	 * below. Keep them in step when renaming.
	 */
	@Using({"min", "max", "auto", "type"})
	private ManualRange(double min, double max, boolean auto, String type)
	{
		// Min and max are stored as given; nothing here orders them.
		this.min = editable("min", min);
		this.max = editable("max", max);
		this.auto = editable("auto", auto);
		this.type = editable("type", type);
	}

	/**
	 * @return minimum
	 */
	public Prop<Double> min()
	{
		return min;
	}

	/**
	 * @return maximum
	 */
	public Prop<Double> max()
	{
		return max;
	}

	/**
	 * @return true if the range is chosen automatically
	 */
	public Prop<Boolean> auto()
	{
		return auto;
	}

	/**
	 * @return type of range
	 */
	public Prop<String> type()
	{
		return type;
	}
}
