package org.tornetro.util;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

/**
 * The Java heap's memory usage at the time the bean is made
 */
public class MemoryUsageBean extends BeanDefault
{
	/**
	 * A double, so the divisions below are not integer divisions.
	 */
	private static final double MIB = 1024 * 1024;

	private final Prop<Double> usedMemory;

	private final Prop<Double> maxMemory;

	private final Prop<Double> memoryUsageFactor;

	/**
	 * Read the current memory usage
	 */
	public MemoryUsageBean()
	{
		Runtime runtime = Runtime.getRuntime();
		// A snapshot taken once. The props do not follow later changes in memory use.
		double used = (runtime.totalMemory() - runtime.freeMemory()) / MIB;
		double max = runtime.maxMemory() / MIB;
		usedMemory = create("usedMemory", used);
		maxMemory = create("maxMemory", max);
		// For example, 256 MiB used of 1024 gives 0.25. With no heap limit, maxMemory is
		// Long.MAX_VALUE and the factor is near zero.
		memoryUsageFactor = create("memoryUsageFactor", used / max);
	}

	/**
	 * @return memory in use, in MiB
	 */
	public Prop<Double> usedMemory()
	{
		return usedMemory;
	}

	/**
	 * @return most memory that may be used, in MiB
	 */
	public Prop<Double> maxMemory()
	{
		return maxMemory;
	}

	/**
	 * @return fraction of the most memory that is in use
	 */
	public Prop<Double> memoryUsageFactor()
	{
		return memoryUsageFactor;
	}
}
