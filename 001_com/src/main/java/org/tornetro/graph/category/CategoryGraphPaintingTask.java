/*
 * Repaints a category graph: the task names settings, data and sort choice as its sources, and
 * each respond call paints them with one painter and publishes the image. The painter reuses its
 * buffers between calls, so calls must not overlap.
 */
package org.tornetro.graph.category;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.GraphSettings;
import org.tornetro.properties.Prop;
import org.tornetro.task.Task;

/**
 * Task for repainting a CategoryGraph.
 * Manages sources and implements repaint lifecycle.
 */
public class CategoryGraphPaintingTask implements Task {

	/**
	 * Kept for the task's lifetime so its image buffers are reused, reallocated only when width or
	 * height changes.
	 */
	private final CategoryGraphPainter painter;
	private final Prop<BufferedImage> imageProp;
	private final Prop<CategorySource> data;
	private final Prop<GraphSettings> settings;
	private final Set<Prop<?>> sources;
	private final Prop<CategorySelect> sortBy;
	private final CategoryStyle bStyle;
	private final CategoryStyle aStyle;

	/**
	 * @param imageProp 
	 * @param data 
	 * @param sortBy 
	 * @param settings 
	 * @param aStyle 
	 * @param bStyle 
	 */
	public CategoryGraphPaintingTask(Prop<BufferedImage> imageProp, Prop<GraphSettings> settings, Prop<CategorySource> data, Prop<CategorySelect> sortBy, CategoryStyle aStyle, CategoryStyle bStyle) {
		super();
		this.imageProp = imageProp;
		this.settings = settings;
		this.data = data;
		this.sortBy = sortBy;
		this.aStyle = aStyle;
		this.bStyle = bStyle;
		this.painter = new CategoryGraphPainter();

		// An identity set compares by reference, so one prop passed for two arguments gives a
		// single source.
		IdentityHashSet<Prop<?>> sourceSet = new IdentityHashSet<Prop<?>>();
		sourceSet.add(settings);
		sourceSet.add(data);
		sourceSet.add(sortBy);
		sources = Collections.unmodifiableSet(sourceSet);
	}

	/* (non-Javadoc)
	 * @see org.tornetro.task.Task#respond(java.util.concurrent.atomic.AtomicBoolean)
	 */
	@Override
	public void respond(AtomicBoolean requestCancel) {
		// The painter takes bStyle before aStyle, the reverse of this constructor's order; sortBy
		// is passed as the prop and read inside the painter.
		BufferedImage img = painter.paint(settings.get(), data.get(), sortBy, bStyle, aStyle);
		// Unless the size changed, this is the same image object as last time, now redrawn.
		imageProp.set(img);
	}

	/* (non-Javadoc)
	 * @see org.tornetro.task.Task#getSources()
	 */
	@Override
	public Set<Prop<?>> getSources() {
		return sources;
	}

}
