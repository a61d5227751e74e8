package org.tornetro.graph.generic.scatter;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;

import org.tornetro.collection.CNavigableMap;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.DetailedSetChange;
import org.tornetro.task.DetailedTask;

/**
 * {@link DetailedTask} for updating scatter plot images
 * 
 *
 * @param <T> Graph index type
 */
public class ScatterGraphPaintingTask<T extends Comparable<T>> implements DetailedTask
{
	
	private final ScatterGraphPainter<T> painter;
	private final Prop<BufferedImage> imageProp;
	private final Prop<CNavigableMap<T, List<ScatterData<T>>>> dataProp;
	private final Prop<GraphSettings<T>> settings;
	private final Set<Prop<?>> sources;
	private final Prop<Double> progress;
	private final JPanel component;
	
	public ScatterGraphPaintingTask(
			Prop<BufferedImage> imageProp, 
			Prop<GraphSettings<T>> settings, 
			Prop<CNavigableMap<T, List<ScatterData<T>>>> dataProp,
			Prop<Double> progress,
			JPanel component)
	{
		this.imageProp = imageProp;
		this.settings = settings;
		this.dataProp = dataProp;
		this.progress = progress;
		this.component = component;
		painter = new ScatterGraphPainter<T>();
		// Identity is used so that the two props count as separate sources even if they compare
		// equal.
		IdentityHashSet<Prop<?>> sources = 
			new IdentityHashSet<Prop<?>>();
		sources.add(settings);
		sources.add(dataProp);
		this.sources = Collections.unmodifiableSet(sources);
	}

	@Override
	public void respond(AtomicBoolean cancel)
	{
		BufferedImage image = 
			painter.paint(settings.get(), dataProp.get(), progress, component, cancel);
		imageProp.set(image);
	}

	@Override
	public Set<Prop<?>> getSources()
	{
		return sources;
	}

	@Override
	public void respond(AtomicBoolean cancel, Map<Changeable, Change> changes)
	{
		if(changes == null)
		{
			// No change => just update fully
			BufferedImage image = 
				painter.paint(settings.get(), dataProp.get(), progress, component, cancel);
			imageProp.set(image);
			return;
		}
		// Investigate particular changes
		if(!changes.containsKey(settings.get().active()))
		{
			// This didn't just become visible => consider doing something
			// If data has changed, expect a full repaint is required anyway, so
			// no point in doing anything
			
			// If there is a new selection by addition, do a partial repaint 
			if(changes.containsKey(settings.get().selection())
					&& changes.containsKey(settings.get().selection().get()))
			{
				Change c1 = changes.get(settings.get().selection());
				Change c2 = changes.get(settings.get().selection().get());
				if(c1.sameInstances() && 
						c2 instanceof DetailedSetChange<?>)
				{
					DetailedSetChange<?> dsc = (DetailedSetChange<?>) c2;
					BufferedImage image = 
						painter.paintPartial(settings.get(), dataProp.get(), progress, component, imageProp.get(), 
								(NavigableSet<T>) dsc.elementsRemoved(), cancel);
					imageProp.set(image);
					// TODO need some care here, since elements removed at the time
					// of scheduling may have been represented by the saved image
					// in some cases
					return;
				}
			}
			
			// TODO other, smarter repaints
			
			// Repaint if all else fails
			BufferedImage image = 
				painter.paint(settings.get(), dataProp.get(), progress, component, cancel);
			imageProp.set(image);
			
		}
		else
		{
			// Active is the only change => do nothing,
			// since a new update has already been scheduled
		}
	}

}
