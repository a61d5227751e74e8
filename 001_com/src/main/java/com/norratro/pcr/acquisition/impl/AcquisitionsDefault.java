package com.norratro.pcr.acquisition.impl;

import com.norratro.pcr.acquisition.Acquisition;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.dye.Dye;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CSet;
import org.tornetro.collection.impl.CSetDefault;
import org.tornetro.collection.impl.UnmodifiableIterator;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.set.impl.SetPropDefault;
import org.tornetro.system.Props;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * Simple default implementation of {@link Acquisitions},
 * which stores the {@link Acquisition} observations
 * rapidly and in a fashion preserving chronological order
 * during modification.
 * 
 * <p>Use {@link #contents(Dye, Set, AcquisitionIndex)} to implement
 * a chronologically-sorted iteration over a specific
 * well and state.  {@link #add(Dye, AcquisitionIndex, Acquisition)}
 * implements the ability to modify while iteration.
 * Iteration is non-atomic - if observations are being modified while
 * iteration occurs, then that iteration will include the
 * modifications as they occur at the time they are reached.
 * 
 * <p>Since iterators for all wells and dyes can be obtained
 * efficiently from this structure, it is also used to store
 * channels.
 */
public class AcquisitionsDefault extends BeanDefault implements Acquisitions {
	
	/** Contents by dye, keyed by index and thread-safe */
	private final Map<Dye, Map<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>>> contents;
	
	/** Channels by channel, keyed by index and thread-safe.  These are mapped to Bean and not Channel simply to allow testing of this class. */
	private final Map<Bean, Map<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>>> channelContents;
	
	/** Indices for wells that have had any saturated acquisition */
	private final Set<Integer> saturatedWellIndices;
	/** Unmodifiable view of {@link #saturatedWellIndices} */
	private final Set<Integer> umSaturatedWellIndices;
	
	/**
	 * A TreeSet keeps dyes in their natural order, which fixes the order of channels and of
	 * knownDyes, and therefore the order in which dyes are written to the stream.
	 */
	private final Prop<CSet<Dye>> dyes = SetPropDefault.create(Dye.class, "dyes", new CSetDefault<Dye>(new TreeSet<Dye>()));
	
	/** See {@link #channels()} */
	private final Prop<CList<Bean>> channels;
	
	/** 
	 * Create by calling {@link #AcquisitionsDefault()},
	 * but return explicit default type.
	 * 
	 * @return observations
	 */
	public static final AcquisitionsDefault create() {
		return new AcquisitionsDefault();
	}
	
	/**
	 * Build an empty set of observations
	 */
	public AcquisitionsDefault() {
		// channels is recalculated from dyes, so it lists every dye that has ever been added, each
		// as a Bean.
		Calculation calc = BuildCalculation.on(dyes).returning(new Source<List<Bean>>() {
			@Override
			public List<Bean> get() throws NoInstanceAvailableException {
				return new ArrayList<Bean>((Collection) dyes.get());
			}
		});
		channels = addProp(ListPropDefault.calculated(Bean.class, "channels", calc));
		contents = new TreeMap<Dye, Map<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>>>();
		channelContents = new HashMap<Bean, Map<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>>>();
		saturatedWellIndices = new HashSet<Integer>();
		umSaturatedWellIndices = Collections.unmodifiableSet(saturatedWellIndices);
		// This metadata marks the bean as one that should not be undone.
		features().putMetadata("Do not undo");
	}
	
	@Override
	public Iterable<Acquisition> contents(Dye dye, Set<Dye> dyes, AcquisitionIndex index) 
		throws NoSuchAcquisitionException
	{
		// Only building the iterable is inside the read lock; iteration happens later, outside it,
		// and relies on the concurrent queue to tolerate additions made meanwhile.
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		try {
			// A lookup creates an empty queue when none exists, so reading an unknown dye or index
			// mutates the plain TreeMap and HashMap that are not themselves thread-safe.
			final ConcurrentLinkedQueue<Acquisition> queue = getQueue(dye, index);
			return new Iterable<Acquisition>() {
				@Override
				public Iterator<Acquisition> iterator() {
					return new UnmodifiableIterator<Acquisition>(queue.iterator());
				}
			};
		} finally {
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}
	
	@Override
	public Iterable<Map<Dye, Acquisition>> contents(Set<Dye> dyes, AcquisitionIndex index)
			throws NoSuchAcquisitionException {
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		try {
			final Map<Dye, ConcurrentLinkedQueue<Acquisition>> queues = 
				new HashMap<Dye, ConcurrentLinkedQueue<Acquisition>>();
			for (Dye dye : dyes) {
				queues.put(dye, getQueue(dye, index));
			}
			return new Iterable<Map<Dye, Acquisition>>() {
				@Override
				public Iterator<Map<Dye, Acquisition>> iterator() {
					final Map<Dye, Iterator<Acquisition>> iterators = 
						new HashMap<Dye, Iterator<Acquisition>>();
					for (Map.Entry<Dye, ConcurrentLinkedQueue<Acquisition>> entry : queues.entrySet()) {
						iterators.put(entry.getKey(), entry.getValue().iterator());
					}
					return new Iterator<Map<Dye, Acquisition>>() {
						@Override
						public boolean hasNext() {
							// Iteration stops as soon as any dye's queue runs out, so dyes with
							// extra acquisitions are truncated to the shortest queue. An empty dye
							// set reports hasNext as true forever.
							boolean hasNext = true;
							for (Iterator<Acquisition> aq : iterators.values()) {
								hasNext &= aq.hasNext();
							}
							return hasNext;
						}

						@Override
						public Map<Dye, Acquisition> next() {
							// Acquisitions are paired by position in each queue, not by time.
							Map<Dye, Acquisition> currents = new HashMap<Dye, Acquisition>();
							for (Map.Entry<Dye, Iterator<Acquisition>> entry : iterators.entrySet()) {
								currents.put(entry.getKey(), entry.getValue().next());
							}
							return currents;
						}

						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}
					};
				}
			};
		} finally {
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}

	@Override
	public Iterable<Acquisition> channelContents(Bean channel, AcquisitionIndex index) throws NoSuchAcquisitionException
	{
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		try {
			final ConcurrentLinkedQueue<Acquisition> queue = getChannelQueue(channel, index);
			return new Iterable<Acquisition>() {
				@Override
				public Iterator<Acquisition> iterator() {
					return new UnmodifiableIterator<Acquisition>(queue.iterator());
				}
			};
		} finally {
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}
	
	/**
	 * Get queue for given dye and index, creating
	 * it if needed.
	 * 
	 * <p>
	 * Not public or synchronized.
	 * 
	 * @param dye
	 * @param index
	 */
	private ConcurrentLinkedQueue<Acquisition> getQueue(Dye dye, AcquisitionIndex index) {
		Map<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>> eachDye = contents.get(dye);
		if (eachDye == null) {
			eachDye = new HashMap<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>>();
			contents.put(dye, eachDye);
		}
		ConcurrentLinkedQueue<Acquisition> queue = eachDye.get(index);
		if (queue == null) {
			queue = new ConcurrentLinkedQueue<Acquisition>();
			eachDye.put(index, queue);
		}
		return queue;
	}
	
	/**
	 * Get a queue of {@link Acquisition}s for a channel
	 * and an index, creating it if needed.
	 * 
	 * @param channel
	 * @param index
	 */
	private ConcurrentLinkedQueue<Acquisition> getChannelQueue(Bean channel, AcquisitionIndex index) {
		// Store as Bean instead, as allows running unit test without API/Implementation conflict
		Map<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>> eachChannel = channelContents.get(channel);
		if (eachChannel == null) {
			eachChannel = new HashMap<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>>();
			channelContents.put(channel, eachChannel);
		}
		ConcurrentLinkedQueue<Acquisition> queue = eachChannel.get(index);
		if (queue == null) {
			queue = new ConcurrentLinkedQueue<Acquisition>();
			eachChannel.put(index, queue);
		}
		return queue;
	}
	

	/**
	 * The addition and its notification happen inside one prepare/conclude pair, so listeners see
	 * a single change.
	 */
	public void add(Dye dye, AcquisitionIndex index, Acquisition acquisition) {
		Props.getPropSystem().getChangeSystem().prepareChange(this);
		try {
			rawAdd(dye, index, acquisition);
			Props.getPropSystem().getChangeSystem().propagateChange(this, 
					ChangeDefault.instance(true, false));
		} finally {
			Props.getPropSystem().getChangeSystem().concludeChange(this);
		}
	}
	
	public void addPerWell(Dye dye, AcquisitionIndex index,
			Iterable<Acquisition> acquisitions) {
		Props.getPropSystem().getChangeSystem().prepareChange(this);
		try {
			// Well indices are assigned by iteration position starting at 0; the well index in the
			// passed index is ignored.
			int wellIndex = 0;
			for (Acquisition acquisition : acquisitions) {
				rawAdd(dye, new AcquisitionIndex(
					wellIndex, 
					index.getPhaseIndex(), 
					index.getStageIndex(),
					index.getState()), acquisition);
				wellIndex++;
			}
			Props.getPropSystem().getChangeSystem().propagateChange(this, 
					ChangeDefault.instance(true, false));
		} finally {
			Props.getPropSystem().getChangeSystem().concludeChange(this);
		}
	}
	
	Map<Dye, Map<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>>> contents() { return contents; }

	
	/**
	 * Add an observation, but <i>without</i> plan or change 
	 * notification.
	 * 
	 * @param dye
	 * @param index
	 * @param acquisition
	 */
	void rawAdd(Dye dye, AcquisitionIndex index, Acquisition acquisition) {
		ConcurrentLinkedQueue<Acquisition> queue = getQueue(dye, index);
		queue.add(acquisition);
		// Saturated wells are only ever added here and removed only by rawClear, so a well stays
		// flagged until the data is cleared.
		if (acquisition.getSaturated()) {
			saturatedWellIndices.add(index.getWellIndex());
		}
		// Also store in bean, in case interested in straight bean contents.
		ConcurrentLinkedQueue<Acquisition> rawQueue = getChannelQueue(dye, index);
		rawQueue.add(acquisition);
		// Make sure this dye is in the list of known dyes
		if (!dyes.get().contains(dye)) {
			// The known-dyes set is updated after the queues, so a dye appears in channels only
			// once data for it is stored.
			dyes.get().add(dye);
		}
	}
	
	/**
	 * Clear current observations, but <i>without</i> plan or change
	 * notification.  Exposed to allow clearing within a single planned
	 * and change notified operation.
	 */
	void rawClear() {
		// Known dyes are not cleared, so channels and knownDyes still list the dyes after a clear.
		contents.clear();
		channelContents.clear();
		saturatedWellIndices.clear();
	}
	
	/** Clear contents */
	public void clear() {
		startRawChange();
		try {
			rawClear();
		} finally {
			endRawChange();
		}
	}
	
	List<Dye> knownDyes() {
		return new ArrayList<Dye>(dyes.get());		
	}
	
	/** Prepare change */
	void startRawChange() {
		Props.getPropSystem().getChangeSystem().prepareChange(this);
	}
	
	/** Propagate and conclude change */
	void endRawChange() {
		// Conclude runs even if propagation throws, keeping prepare/conclude calls balanced.
		try {
			Props.getPropSystem().getChangeSystem().propagateChange(this, 
					ChangeDefault.instance(true, false)); 
		} finally {
			Props.getPropSystem().getChangeSystem().concludeChange(this);
		}
	}

	@Override
	public Prop<CList<Bean>> channels() {
		return channels;
	}

	@Override
	public Set<Integer> saturatedWellIndices() {
		// A live read-only view: callers see later additions but cannot modify the set.
		return umSaturatedWellIndices;
	}
}
