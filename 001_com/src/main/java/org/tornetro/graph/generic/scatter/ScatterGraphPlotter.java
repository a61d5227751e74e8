package org.tornetro.graph.generic.scatter;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CNavigableMap;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.background.impl.BackgroundCalculatedProp;
import org.tornetro.properties.calculated.impl.CalculatedProp;

/**
 * <p>
 * Plotter for an XY graph.
 * </p>
 * 
 * <p>
 * Can generate ready-made image Props to wrap its rendered graphs
 * </p>
 * 
 */
public class ScatterGraphPlotter<T extends Comparable<T>> implements Calculation<BufferedImage>
{
	/**
	 * The actual rendering object. Not accessible for
	 * external use, but the plotter does have convenience methods.
	 */
	private final ScatterGraphPainter<T> painter;

	/**
	 * The data to be plotted.
	 */
	private final Prop<CNavigableMap<T, List<ScatterData<T>>>> data;

	/**
	 * Settings for the graph.
	 */
	private final Prop<GraphSettings<T>> settings;	
	
	/**
	 * Source Props for calculation 
	 */
	private final Set<Prop<?>> src;

	/**
	 * Both Props become the calculation's sources, so a change to either settings or data makes
	 * wrapping Props recalculate.
	 */
	public ScatterGraphPlotter(Prop<GraphSettings<T>> settings,
		Prop<CNavigableMap<T, List<ScatterData<T>>>> data)
	{
		this.settings = settings;
		this.data = data;
		painter = new ScatterGraphPainter<T>();
		// An identity set keys sources by reference, so two distinct Props that compare equal are
		// still both tracked.
		IdentityHashSet<Prop<?>> sources = new IdentityHashSet<Prop<?>>();
		sources.add(settings);
		sources.add(data);
		this.src = Collections.unmodifiableSet(sources);
	}

	@Override
	public Set<Prop<?>> getSources()
	{
		return src;
	}

	public Prop<BufferedImage> asForegroundProp()
	{
		return new CalculatedProp<BufferedImage>(PropName.create(
			BufferedImage.class, "img"), this);
	}

	public Prop<BufferedImage> asBackgroundProp()
	{
		// The 1x1 image (type 2 is ARGB) is what the Prop holds until the first background
		// calculation completes.
		return new BackgroundCalculatedProp<BufferedImage>(PropName.create(
			BufferedImage.class, "img"), this, new BufferedImage(1, 1, 2));
	}

	@Override
	public BufferedImage calculate()
	{
		// No painter input is given, and a fresh never-set flag means this paint is never
		// cancelled.
		return painter.paint(settings.get(), data.get(), null,
			new AtomicBoolean(false));
	}

}
