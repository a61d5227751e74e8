package org.tornetro.graph.scatter;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.GraphSettings;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.background.impl.BackgroundCalculatedProp;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.properties.list.impl.ListPropDefault;

/**
 * The ScatterGraphPlotter converts a (potentially dynamically churning)
 * list of {@link ScatterData} objects and associated graph settings
 * to a new BufferedImage every time a change is detected.
 * <br>
 * The actual plotting is done using a {@link ScatterGraphPainter}.
 */
public class ScatterGraphPlotter implements Calculation<BufferedImage> {

	/** The actual paint-er */
	private final ScatterGraphPainter painter;
	
	/** Input data to use for graphing */
	private final Prop<CList<ScatterData>> dataProp;
	
	/** Graph settings to use for graphing */
	private final Prop<GraphSettings> settings;
	
	/** Source properties, setup when initialized */
	private final Set<Prop<?>> src;
	
	/**
	 * @param settings the settings prop to use
	 * @param calculation calculates the ordered List of ScatterData to plot to a new CList
	 */
	public ScatterGraphPlotter(Prop<GraphSettings> settings, Calculation<List<ScatterData>> calculation) {
		// The calculation is wrapped in a calculated list prop named "data", so the plotter tracks
		// it like any other source prop.
		this(settings, ListPropDefault.calculated(ScatterData.class, "data", calculation));
	}
	
	/**
	 * @param settings the settings prop to use
	 * @param dataProp the ordered List of ScatterData to plot
	 */
	public ScatterGraphPlotter(Prop<GraphSettings> settings, Prop<CList<ScatterData>> dataProp) {
		this.settings = settings;
		this.dataProp = dataProp;
		painter = new ScatterGraphPainter();
		// An identity set keys on the prop instances themselves, so settings and data stay two
		// distinct sources even if their equals methods would match.
		IdentityHashSet<Prop<?>> s = new IdentityHashSet<Prop<?>>();
		s.add(settings);
		s.add(dataProp);
		// Sources are fixed at construction; the unmodifiable view stops callers adding
		// dependencies after the plotter is wired up.
		src = Collections.unmodifiableSet(s);
	}
	
	@Override
	public Set<Prop<?>> getSources() {
		return src;
	}
	

	/**
	 * Return a {@link CalculatedProp} that uses this as its
	 * {@link Calculation}.
	 * 
	 * @return calculated prop which will always reference this
	 */
	public Prop<BufferedImage> asForegroundProp() {
		return new CalculatedProp<BufferedImage>(
				PropName.create(BufferedImage.class, "img"), this);
	}
	
	/**
	 * Return a {@link BackgroundCalculatedProp} that uses this as its
	 * {@link Calculation}.
	 * 
	 * @return calculated prop which will always reference this
	 */
	public Prop<BufferedImage> asBackgroundProp() {
		// The background prop needs an initial value before the first calculation completes; a 1x1
		// transparent image stands in until then.
		return new BackgroundCalculatedProp<BufferedImage>(
				PropName.create(BufferedImage.class, "img"), this,
				new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
	}

	@Override
	public BufferedImage calculate() {
		// Settings and data are read once per run, so the painter sees one consistent pair even if
		// the props change during painting.
		GraphSettings settings = this.settings.get();
		List<ScatterData> series = dataProp.get();
		BufferedImage img = painter.paint(settings, series, null);
		return img;
	}

}
