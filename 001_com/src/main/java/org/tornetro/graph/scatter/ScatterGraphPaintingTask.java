package org.tornetro.graph.scatter;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.GraphSettings;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.task.Task;

/**
 * Standard painting task
 */
public class ScatterGraphPaintingTask implements Task {

	private final ScatterGraphPainter painter;
	
	private final Prop<BufferedImage> imageProp;
	
	private final Prop<CList<ScatterData>> dataProp;
	
	private final Prop<GraphSettings> settings;
	
	/**
	 * Props whose changes the task responds to. The set is compared by identity and is
	 * unmodifiable.
	 */
	private final Set<Prop<?>> sources;
	
	private final Prop<Double> progress;
	
	/**
	 * Basic constructor
	 * @param image prop to update
	 * @param settings current graph settings
	 * @param dataCalc calculation to generate data needed to update
	 * @param progress progress indicator
	 */
	public ScatterGraphPaintingTask(Prop<BufferedImage> image,
			Prop<GraphSettings> settings, Calculation<CList<ScatterData>> dataCalc,
			Prop<Double> progress) {
		// Wraps the calculation in a calculated list prop named "data".
		this(image, settings, new CalculatedProp<CList<ScatterData>>(
				PropName.createList(ScatterData.class, "data"),
				dataCalc), progress);
	}
	
	/**
	 * @param image prop to update
	 * @param settings current graph settings
	 * @param data source data
	 * @param progress progress indicator
	 */
	public ScatterGraphPaintingTask(Prop<BufferedImage> image,
			Prop<GraphSettings> settings, Prop<CList<ScatterData>> data,
			Prop<Double> progress) {
		imageProp = image;
		this.settings = settings;
		this.dataProp = data;
		this.progress = progress;
		// Each task owns its painter, so the painter's images are reused across repaints.
		painter = new ScatterGraphPainter();
		Set<Prop<?>> src = new IdentityHashSet<Prop<?>>();
		src.add(settings);
		src.add(data);
		sources = Collections.unmodifiableSet(src);
	}
	
	@Override
	public void respond(AtomicBoolean cancelFlag) {
		// imageProp is set to null when there is no data. Otherwise it receives the painter's
		// single img on every run.
		imageProp.set(painter.paint(settings.get(), dataProp.get(), progress));
	}

	@Override
	public Set<Prop<?>> getSources() {
		return sources;
	}

}
