/*
 * A task that repaints the category graph. respond reads the current settings and data and paints
 * them with one painter that lives as long as the task, so its image buffers are reused. It then
 * stores the result in the image property. getSources reports only the settings, data and sort-by
 * properties; the styles and the image property are not sources.
 */
package org.tornetro.graph.generic.category;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.graph.category.CategorySelect;
import org.tornetro.graph.category.CategoryStyle;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.properties.Prop;
import org.tornetro.task.Task;

public class CategoryGraphPaintingTask<T extends Comparable<T>> implements Task
{

	private final CategoryGraphPainter<T> painter;

	private final Prop<BufferedImage> imageProp;

	private final Prop<CategorySource<T>> data;
	private final Prop<GraphSettings<T>> settings;

	private final Set<Prop<?>> sources;

	private final Prop<CategorySelect> sortBy;
	private final CategoryStyle bStyle;
	private final CategoryStyle aStyle;

	public CategoryGraphPaintingTask(
			Prop<BufferedImage> img,
			Prop<GraphSettings<T>> settings,
			Prop<CategorySource<T>> data,
			Prop<CategorySelect> sortBy,
			CategoryStyle aStyle,
			CategoryStyle bStyle)
	{
	
		this.imageProp = img;
		
		this.settings = settings;
		this.data = data;
		
		this.sortBy = sortBy;
		
		this.aStyle = aStyle;
		this.bStyle = bStyle;
		
		this.painter = new CategoryGraphPainter<T>();
		
		// An identity set records each property by reference, whatever its equals does, and is
		// then wrapped read-only.
		IdentityHashSet<Prop<?>> srcs = new IdentityHashSet<Prop<?>>();
		srcs.add(settings);
		srcs.add(data);
		srcs.add(sortBy);
		this.sources = Collections.<Prop<?>>unmodifiableSet(srcs);
	}
	

	@Override
	public void respond(AtomicBoolean cancel)
	{
		// The painter takes bStyle before aStyle, and this call follows that order; while the size
		// holds, the same image object is set each time.
		imageProp.set(painter.paint(settings.get(), data.get(), sortBy, bStyle, aStyle));
	}

	@Override
	public Set<Prop<?>> getSources()
	{
		return sources;
	}
}
