/*
 * Stores raw spectral acquisitions, each a channel vector with time, temperature, setpoint and a
 * saturation flag, grouped by AcquisitionIndex in a map kept on disk when possible and in memory
 * otherwise. Readers get them back as raw spectra, as single channel values, or as dye amplitudes
 * that PerWellCachingDyeExtractor computes from the dye calibrations reached through the run
 * settings. Every write runs inside the prop change system's prepare, propagate and conclude steps
 * and empties the dye-level cache, while reads run between prepareRead and concludeRead. Bulk
 * rewrites place their raw steps between startRawChange and endRawChange, and each raw add is also
 * passed to the registered listeners.
 */
package com.norratro.pcr.acquisition.fso.impl;

import Jama.Matrix;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.fso.PerWellDyeSpectrumSource;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.Acquisition;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.AcquisitionsChange;
import com.norratro.pcr.acquisition.Cached;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.acquisition.PerWellTarget;
import com.norratro.pcr.acquisition.SpectralAcquisition;
import com.norratro.pcr.acquisition.SpectralAcquisitions;
import com.norratro.pcr.acquisition.fso.PerWellSpectralConverter;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.device.run.FSODeviceRunSettings;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.StageState;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.Bean;
import org.tornetro.bean.BeanFeatures;
import org.tornetro.bean.impl.BeanFeaturesDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.UnmodifiableIterator;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.properties.changeable.impl.ChangeablePropDefault;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;

/**
 * {@link SpectralAcquisitions} for FSO raw data
 */
public class FSOAcquisitions implements SpectralAcquisitions, 
	PerWellTarget<AcquisitionIndex, Iterable<FSOAcquisition>>, PerWellDyeSpectrumSource {
	
	/**
	 * true if extracted dye levels should be cached
	 */
	public static final boolean CACHE_EXTRACTED_DYE_LEVELS = true;
	
	/**
	 * Debug flag
	 */
	public static final boolean DEBUG = false;
	
	/**
	 * Bean features
	 */
	private final BeanFeaturesDefault features = new BeanFeaturesDefault(this, new InternalChangeImplementation() {
		@Override
		public Change internalChange(final Changeable changeable, final Change change, final List<Changeable> upstreamBeans, 
			final Map<Changeable, Change> upstreamChanges) {
			// A calibration change makes both caches stale. The extractor is only flagged here and
			// is cleared lazily by the next dye-level read, while cached dye levels are dropped at
			// once.
			if (upstreamChanges.keySet().contains(calibrations)) {
				clearExtractor.set(true);
				// Clear cache to force extraction again
				cache.clear();
			}
			// Every upstream change is reported as a complete change with flag false, whether or
			// not it came from the calibrations; the write methods below pass true.
			return AcquisitionsChange.completeChange(false);
		}
	});

	/**
	 * Contents
	 * <p>
	 * This allows items partitioned by {@link AcquisitionIndex} to be stored in a thread-safe
	 * and reasonably-performant manner.
	 */
	private Map<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> contents;
	
	/**
	 * Set of indices for wells which have any acquisitions with saturated == true
	 */
	private final Set<Integer> saturatedWellIndices;
	
	/**
	 * Unmodifiable read-only accessor for {@link #saturatedWellIndices}
	 */
	private final Set<Integer> umSaturatedWellIndices;
	
	/**
	 * Default channels
	 */
	private final List<FSOChannel> defaultChannels;
	
	/**
	 * Channels
	 */
	private final Prop<CList<Bean>> channels;
	
	/**
	 * Set when the cache of the PerWellCachingDyeExtractor must be cleared
	 */
	private final AtomicBoolean clearExtractor = new AtomicBoolean(true);
	
	/**
	 * Listeners for changes
	 */
	List<FSOAcquisitionsListener> listeners = new LinkedList<FSOAcquisitionsListener>();
	
	/**
	 * Extractor to turn channels into dyes
	 */
	private final PerWellCachingDyeExtractor extractor;
	
	/**
	 * Device settings
	 */
	private Prop<FSODeviceRunSettings> settings;
	
	/**
	 * Calibrations by dye
	 */
	private final Prop<CMap<Dye, FSODyeCalibration>> calibrations;
	
	
	/**
	 * With these constants, createContents tries a disk map whenever nInstancesInMemory is zero or
	 * more. The counter counts only instances whose contents ended up in memory.
	 */
	private static final boolean USE_DATABASE = true;
	private static final int MAX_INSTANCES_IN_MEMORY = 0;
	private static int nInstancesInMemory = 0;
	/**
	 * The counter is static and shared by all instances, so createContents and close update it
	 * under this lock.
	 */
	private static final Object dbLock= new Object();

	/**
	 * Scale factors applied on read by getQueue: holdFactor for HOLD indices and rampFactor for
	 * all others. With 1.0 for both, reads return the stored acquisitions unwrapped.
	 */
	private FSOAcquisitionsIntensityScaleFactors intensityScaleFactors =
		new FSOAcquisitionsIntensityScaleFactors(1.0, 1.0);

	/**
	 * Dye-level cache keyed first by the dye set used for deconvolution, then by index. Values are
	 * soft references, so the collector may drop them and contents recomputes on the next read.
	 * Writes, calibration changes and scale-factor changes empty it.
	 */
	private final Map<Set<Dye>, Map<AcquisitionIndex, SoftReference<Map<Dye,List<Acquisition>>>>> 
		cache = new HashMap<Set<Dye>, Map<AcquisitionIndex, SoftReference<Map<Dye,List<Acquisition>>>>>();
	
	/**
	 * {@link PathStep} that can transform {@link FSOAcquisitions} to its {@link Prop} of {@link FSODeviceRunSettings}
	 */
	public static final PathStep<FSOAcquisitions, FSODeviceRunSettings> toSettings = 
		new PathStep<FSOAcquisitions, FSODeviceRunSettings>() {
			
			@Override
			public Prop<FSODeviceRunSettings> transform(final FSOAcquisitions context) {
				return context.settings();
			}
	};
	
	/**
	 * Returns null when the dye has no calibration; otherwise it returns the average spectrum, or
	 * the per-well spectrum when per-well deconvolution is on and the index is in range. For
	 * example, well 5 with only 4 well spectra falls back to the average.
	 */
	@Override
	public List<Double> dyeSpectrum( final Dye dye, final int wellIndex) {
		final FSODyeCalibration cal= calibrations.get().get(dye);
		if (cal==null)
			return null;

		// We default to returning the average dye spectrum
		List<Double> spectrum= cal.spectrum().get();
		// If per-well deconvolution is enabled, then return instead the per-well spectrum (if one exists)
		if (PCR.settings().enablePerWellDyeDeconvolution()
			&& wellIndex>=0 && wellIndex<cal.wellSpectra().size())
			spectrum= cal.wellSpectra().get(wellIndex).spectrum().get();
		
		return spectrum;
	}
	
	/**
	 * Equal factors raise no event and keep the cache. New factors clear it, because cached dye
	 * levels were extracted from scaled spectra. concludeChange sits in finally so the change
	 * bracket closes even if the body throws.
	 */
	public final void setIntensityScaleFactors(FSOAcquisitionsIntensityScaleFactors intensityScaleFactors) {
		Props.getPropSystem().getChangeSystem().prepareChange(this);
		try {
			if (!intensityScaleFactors.equals(this.intensityScaleFactors)) {
				this.intensityScaleFactors = intensityScaleFactors;
				cache.clear();
				Props.getPropSystem().getChangeSystem().propagateChange(this, 
					AcquisitionsChange.completeChange(true));
			}
			
		} finally {
			Props.getPropSystem().getChangeSystem().concludeChange(this);
		}
	}
	
	public final FSOAcquisitionsIntensityScaleFactors getIntensityScaleFactors() {
		return intensityScaleFactors;
	}

	/**
	 * Tries a MapOnDisk first and falls back to an in-memory TreeMap if it can't be built. Only
	 * the fallback increments the counter, and close decrements it for the same case.
	 */
	private Map<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> createContents() {
		synchronized (dbLock) {
			// This stuff is synchronised to prevent concurrent changes to nInstancesInMemory
			final boolean useDatabase= USE_DATABASE && nInstancesInMemory >= MAX_INSTANCES_IN_MEMORY;
			Map<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> result =
									new TreeMap<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>>();
			if (useDatabase) {
				try {
					result = new MapOnDisk();
				} catch (MapOnDiskException e) {
					System.out.println("Can't make a MapOnDisk, so falling back to map in memory.");
					e.printStackTrace();
				}
			}
			// A disk map leaves the counter as it is, so only in-memory instances count toward
			// MAX_INSTANCES_IN_MEMORY.
			if (result instanceof MapOnDisk) {
				if (DEBUG)
					System.out.println("after making #" + (nInstancesInMemory+1) + ", free memory is: "
										+ Runtime.getRuntime().freeMemory() + " out of total memory "
										+ Runtime.getRuntime().totalMemory());
			} else {
				nInstancesInMemory++;
			}
			return result;
		}
	}
	
    /**
     * Construct
     * @param settings the settings
     */
	@Using("settings")
	public FSOAcquisitions(final FSODeviceRunSettings settings) {
		this.contents = createContents();
		this.saturatedWellIndices= new HashSet<Integer>();
		this.umSaturatedWellIndices= Collections.unmodifiableSet(saturatedWellIndices);
		
	    // Registering the settings prop with features lets changes to it flow through this bean's
	    // change handling.
	    this.settings = features.add(ChangeablePropDefault.create(FSODeviceRunSettings.class, "settings", settings));

		// Calculate spectral channels
		defaultChannels = FSOChannel.buildChannels(settings.spectralWavelengths().get(), 10);
		channels = features.add(ListPropDefault.create(Bean.class, "channels", 
			CListDefault.<Bean>create(defaultChannels)));
		
		// Build calibration map target
		calibrations = PathPropBuilder.mapFrom(Dye.class, FSODyeCalibration.class, settings)
				.to(FSODeviceRunSettings.toDyeCalibrations);
		features.add(calibrations);
		
		// Create extractor
		extractor = new PerWellCachingDyeExtractor(calibrations);
		
		// This class doesn't support undo
		features().putMetadata("Do not undo");
	}
	
	@Override
	public Prop<CList<Bean>> channels() {
		return channels;
	}
	
	/**
	 * Access to contents (for internal use)
	 * @return the contents
	 */
	Map<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> getContents() {
		// Returns the live map, not a copy. The bulk rewrites copy it before changing anything.
		return contents;
	}
	
	/**
	 * Get the acquisitions for the given selection
	 * 
	 * @param selection
	 *            the selection, must not be {@code null}
	 * @return the {@link Iterable} over the acquisitions in the given
	 *         selection. Will be empty if this selection had no
	 *         acquisitions. Does not support {@link Iterator#remove()}.
	 * @throws NoSuchAcquisitionException
	 *             declared by the read interface
	 */
	public Iterable<FSOAcquisition> fsoContents(final AcquisitionIndex selection) throws NoSuchAcquisitionException {
		// Read out of contents
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		try {
			// Actual iterable
			final Iterable<FSOAcquisition> queue = getQueue(selection);
			
			return new Iterable<FSOAcquisition>() {
				@Override
				public Iterator<FSOAcquisition> iterator() {
					return new UnmodifiableIterator<FSOAcquisition>(queue.iterator());
				}
			};

		} finally {
			// Conclude
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}
	
	@Override
	public Iterable<Acquisition> channelContents(final Bean channel,
		final AcquisitionIndex selection) throws NoSuchAcquisitionException {
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		try {
			// Any channel that isn't an FSOChannel yields an empty, unmodifiable list.
			if (!(channel instanceof FSOChannel)) {
				// Return empty list
				return Collections.unmodifiableList(new LinkedList<Acquisition>());
			}
		
			final Iterable<FSOAcquisition> fsoContents = fsoContents(selection);
			return new Iterable<Acquisition>() {
				@Override
				public Iterator<Acquisition> iterator() {
					// Each iterator() call builds a new ChannelIterator over a fresh iterator, so
					// this Iterable can be traversed more than once.
					return new ChannelIterator(fsoContents.iterator(), (FSOChannel) channel);
				}
			};	
		} finally {
			// Conclude
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}
	
	/** add an acquisition with the given index to the (internal) queue */
	private void addToQueue(final AcquisitionIndex index, final FSOAcquisition acquisition) {
		// Creates the queue on the first add for an index. Each queue keeps its acquisitions in
		// insertion order.
		ConcurrentLinkedQueue<FSOAcquisition> queue = contents.get(index);
		if (queue == null) {
			queue = new ConcurrentLinkedQueue<FSOAcquisition>();
			contents.put(index, queue);
		}
		queue.add(acquisition);
	}
	
	/** retrieve the queue of FSOAcquisition corresponding to the given AcquisitionIndex */
	private Iterable<FSOAcquisition> getQueue(final AcquisitionIndex index) {
		// An unseen index also gets an empty queue stored here, so a read of an unknown index adds
		// a key to contents.
		ConcurrentLinkedQueue<FSOAcquisition> queue = contents.get(index);
		if (queue == null) {
			queue = new ConcurrentLinkedQueue<FSOAcquisition>();
			contents.put(index, queue);
		}
		final ConcurrentLinkedQueue<FSOAcquisition> q=queue;
		
		double scale1;
		Props.acquire();
		try {
			// Example: with holdFactor 2.0 and a HOLD index, every next() below returns
			// scaleIntensity(2.0) of the stored acquisition.
			scale1 = index.getState()==StageState.HOLD ? 
				intensityScaleFactors.holdFactor() : intensityScaleFactors.rampFactor();
		} finally {
			Props.release();
		}
		final double scale= scale1;
		// A scale of exactly 1 returns the stored queue itself, with no scaling wrapper.
		if (scale==1)
			// Special case in which we avoid building an object
			return q;
		return new Iterable<FSOAcquisition>() {
			
			@Override
			public Iterator<FSOAcquisition> iterator() {
				final Iterator<FSOAcquisition> it= q.iterator();
				return new Iterator<FSOAcquisition>() {
					
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}
					
					@Override
					public FSOAcquisition next() {
						return it.next().scaleIntensity(scale);
					}
				};
			}
		};
	}
	
	/**
	 * Adds one acquisition, then reports an added change that lists just this index. The whole
	 * cache is cleared because any cached dye set may cover this index.
	 */
	public void add(final AcquisitionIndex index, final FSOAcquisition acquisition) {
		Props.getPropSystem().getChangeSystem().prepareChange(this);
		try {
			rawAdd(index, acquisition);
			
			// Indices of the changed acquisitions
			List<AcquisitionIndex> changes= new LinkedList<AcquisitionIndex>();
			changes.add(index);
			
			cache.clear();
			Props.getPropSystem().getChangeSystem().propagateChange(this, 
				AcquisitionsChange.addedChange(true, changes));
			
		} finally {
			Props.getPropSystem().getChangeSystem().concludeChange(this);
		}
	}
	
	/**
	 * Add per well
	 * @param index
	 * @param acquisitions
	 */
	@Override
	public void addPerWell(final AcquisitionIndex index, final Iterable<FSOAcquisition> acquisitions) {
		Props.getPropSystem().getChangeSystem().prepareChange(this);
		try {
			List<AcquisitionIndex> changes= new LinkedList<AcquisitionIndex>();
			int j=0;
			for (FSOAcquisition acquisition : acquisitions) {
				AcquisitionIndex index1= index.changeWellIndex(j);
				rawAdd(index1, acquisition);
				changes.add(index1);
				j++;
			}
			
			cache.clear();
			Props.getPropSystem().getChangeSystem().propagateChange(this, 
				AcquisitionsChange.addedChange(true, changes));
			
		} finally {
			Props.getPropSystem().getChangeSystem().concludeChange(this);
		}
	}

	
	/**
	 * Raw adds without change processing
	 * @param index
	 * @param acquisition
	 */
	void rawAdd(final AcquisitionIndex index, final FSOAcquisition acquisition) {
		// saturatedWellIndices only grows here and is emptied only by rawClear. Listeners are
		// called synchronously in the order they were added, before the caller propagates any
		// change.
		addToQueue(index, acquisition);
		if (acquisition.getSaturated())
			saturatedWellIndices.add(index.getWellIndex());
		
		// Raise raw events on other listeners for add
		for (FSOAcquisitionsListener listener : listeners) {
			listener.rawAdd(index, acquisition);
		}
	}
	
	
	/**
	 * Make an {@link Iterable} that can cycle through the appropriate iterators with a calibrated
	 * set of dye extracted amplitudes. All lists must have the same number of entries.
	 * 
	 * @param dyeIterators
	 * 	Map of dyes to lists of acquisitions extracted from the {@link FSOAcquisition} data
	 * @param cached true if the kind of iterator supplied is cached
	 * @return Iterable
	 */
	private Iterable<Map<Dye, Acquisition>> makeIterator(
										final Map<Dye, List<Acquisition>> dyeIterators, 
										final boolean cached) {
		// Working copy of map of dye lists
		final Map<Dye, Iterator<Acquisition>> working = new TreeMap<Dye, Iterator<Acquisition>>();
		for (Map.Entry<Dye, List<Acquisition>> entry : dyeIterators.entrySet()) {
			working.put(entry.getKey(), entry.getValue().iterator());
		}

		// Return iterator
		return new DyeIterator() {

			@Override
			public Iterator<Map<Dye, Acquisition>> iterator() {
				return new Iterator<Map<Dye, Acquisition>>() {

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}

					@Override
					public boolean hasNext() {
						// With no dyes there is nothing to return. Otherwise it is true only while
						// every dye list has more entries, so two lists of three acquisitions each
						// yield three maps.
						if (working.isEmpty()) {
							return false;
						}
						boolean result = true;
						for (Iterator<Acquisition> dyeIterator : working.values()) {
							result &= dyeIterator.hasNext();
						}
						return result;
					}

					@Override
					public Map<Dye, Acquisition> next() {
						// Each map holds one acquisition per dye, all taken at the same position
						// in their lists.
						Map<Dye, Acquisition> result = new TreeMap<Dye, Acquisition>();
						for (Map.Entry<Dye, Iterator<Acquisition>> entry : working.entrySet()) {
							result.put(entry.getKey(), entry.getValue().next());
						}
						return result;
					}
				};
			}

			@Override
			public boolean cached() {
				return cached;
			}
		};

	}
	
	/**
	 * Returns dye amplitudes for one index, one map per stored acquisition. A cached result is
	 * reused if its soft reference still holds; otherwise the amplitudes are extracted and stored.
	 * The Cached flag reports which of the two happened.
	 */
	@Override
	public Iterable<Map<Dye, Acquisition>> contents(final Set<Dye> dyes, final AcquisitionIndex selection) 
		throws NoSuchAcquisitionException {
		// Read out of contents
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		
		// Defensive copy
		final Set<Dye> dyeSet = new HashSet<Dye>(dyes);

		try {
			
			if (!cache.containsKey(dyeSet)) {
				cache.put(dyeSet, new TreeMap<AcquisitionIndex, SoftReference<Map<Dye,List<Acquisition>>>>());
			}
			// Get cached acquisitions
			Map<Dye, List<Acquisition>> result = null;
			if (cache.get(dyeSet).containsKey(selection)) {
				// A soft reference the collector has cleared returns null here, which sends the
				// code down the recompute path.
				result = cache.get(dyeSet).get(selection).get();
			}
			
			if (result == null) {
				result = new TreeMap<Dye, List<Acquisition>>();
				// getAndSet makes sure only one read clears the extractor after a calibration
				// change.
				if (clearExtractor.getAndSet(false)) {
					extractor.clear();
				}
				// Build extracted
				for (FSOAcquisition fsoIn : getQueue(selection)) {
					
					// Extract
					for (Dye dye : dyeSet) {
						if (!result.containsKey(dye)) {
							// Create entry
							result.put(dye, new LinkedList<Acquisition>());
						}
						double amplitude= 0;
						try {
							// The whole dye set is passed in, so each amplitude is deconvolved
							// against all the requested dyes. Two acquisitions and dyes {A, B}
							// make four calls and two lists of length two.
							amplitude = extractor.extract(selection.getWellIndex(), dye,
								dyeSet, fsoIn.getChannels());
						} catch (DyeExtractionException e) {
							// On an extraction failure the exception is rethrown and nothing is
							// cached for this selection, so the next read tries again.
							throw new NoSuchAcquisitionException(e.getMessage());
						}
						result.get(dye).add(new Acquisition(fsoIn.getTime(), 
								fsoIn.getTemp(), fsoIn.getSetpoint(), 
								amplitude, 
								fsoIn.getSaturated()));
					}
				}
				// An empty queue caches an empty map, whose iterator has nothing to return.
				cache.get(dyeSet).put(selection, new SoftReference<Map<Dye,List<Acquisition>>>(result));
				return makeIterator(result, false);
			}  else {
				return makeIterator(result, true);
			}
		} finally {
			// Conclude
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}

	/**
	 * Replace every spectrum by its conversion with the given converter.
	 * @param converter
	 * @param converterIndex converter index for each well
	 */
	public void respectralise(final PerWellSpectralConverter converter, final int[] converterIndex) {
		// Replaces every stored spectrum with the converter's output for that well's converter
		// index, keeping time, temperature, setpoint and the saturation flag. The copy is taken
		// from contents, not through getQueue, so the unscaled stored spectra are converted.
		// converterIndex must have an entry for every well index present.
		System.out.println("About to respectralise!");
		startRawChange();
		try {
			Map<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> oldContents
								=new TreeMap<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>>(contents);
			rawClear();
		    for (AcquisitionIndex selection : oldContents.keySet()) {
		    	int ccIndex=converterIndex[selection.getWellIndex()];
		    	for (FSOAcquisition channels : oldContents.get(selection)) {
			    	double[] spectrum= channels.getChannels();
			    	double[] spectrum1= converter.convert(ccIndex, spectrum);
			    	// Going through rawAdd rebuilds saturatedWellIndices and notifies listeners
			    	// for each new acquisition. A single complete change follows in endRawChange.
			    	rawAdd(selection, new FSOAcquisition(channels.getTime(), channels.getTemp(),
			    							channels.getSetpoint(), spectrum1, channels.getSaturated()));
		    	}
		    }
		} finally {
			endRawChange();
		}
	}
	
	/**
	 * Add a listener to this object
	 */
	public void addListener(FSOAcquisitionsListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove a listener from this object
	 */
	public void removeListener(FSOAcquisitionsListener listener) {
		listeners.remove(listener);
	}
	/**
	 * Raw Clear, with no change processing
	 */
	void rawClear() {
		// A disk map is closed and a new one made through createContents, which may fall back to
		// memory and increment the counter. An in-memory map is just emptied.
		if (contents instanceof MapOnDisk) {
			// This ought to reduce the number of MapOnDisk around!
			((MapOnDisk)contents).close();
			contents= createContents();
		} else
			contents.clear();
		cache.clear();
		saturatedWellIndices.clear();
	}
	
	/**
	 * Must be followed by endRawChange, which concludes the change that this method prepares.
	 */
	void startRawChange() {
		Props.getPropSystem().getChangeSystem().prepareChange(this);
		if (contents instanceof MapOnDisk)
			((MapOnDisk)contents).startRawChange();
	}
	
	/**
	 * Clears the cache and propagates one complete change for the whole batch. concludeChange runs
	 * in finally even if the disk map or propagation throws.
	 */
	void endRawChange() {
		try {
			if (contents instanceof MapOnDisk)
				((MapOnDisk)contents).endRawChange();
			cache.clear();
			Props.getPropSystem().getChangeSystem().propagateChange(this, 
				AcquisitionsChange.completeChange(true));
		} finally {
			Props.getPropSystem().getChangeSystem().concludeChange(this);
		}
	}

	/**
	 * Empties everything in one batch and reports it as a single complete change.
	 */
	public void clear() {
			startRawChange();
			try {
				rawClear();
			} finally {
				endRawChange();
			}
	}

	@Override
	public BeanFeatures features() {
		return features;
	}
	
	/**
	 * Close this object
	 * @param quickly true to close the on-disk map quickly
	 */
	public void close(final boolean quickly) {
		if (!(contents instanceof MapOnDisk)) {
			synchronized (dbLock) {
				nInstancesInMemory--;
			}
		}
    	if (contents instanceof MapOnDisk)
    		if (quickly)
    			((MapOnDisk)contents).closeQuickly();
    		else
    			((MapOnDisk)contents).close();
	}

	/**
	 * Extracts every dye in the deconvolution set and then picks out one dye from each map. A dye
	 * outside that set gets null from the map for every element. The underlying iterator is taken
	 * once, when this object is built, so the data can be traversed only once.
	 */
	@Override
	public Iterable<Acquisition> contents(final Dye dye, final Set<Dye> deconvolution,
		final AcquisitionIndex selection) throws NoSuchAcquisitionException {
		final Iterable<Map<Dye, Acquisition>> iterable = contents(deconvolution, selection);
		return new CachedIterableAcquisition() {
			final Iterator<Map<Dye, Acquisition>> it= iterable.iterator();
			
			@Override
			public Iterator<Acquisition> iterator() {
				return new Iterator<Acquisition>() {

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}

					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Acquisition next() {
						return it.next().get(dye);
					}
				};
			}

			@Override
			public boolean cached() {
				// Passes on the flag set by makeIterator: true when the dye levels came from the
				// cache.
				return ((Cached) iterable).cached();
			}
			
		};
	}
	
	public Prop<FSODeviceRunSettings> settings() {
		return settings;
	}
	
    public double[] makeNoisyCombination(Map<Dye,Double> dyeLevels, final long seed, double saturationRatio) {
    	// Uses whatever calibrations the settings currently hold.
    	return PerWellCachingDyeExtractor.makeNoisyCombination(dyeLevels, calibrations.get(), seed, saturationRatio);
    }

	@Override
	public List<double[]> cyclingSpectra(final Profile profile, final int wellIndex) {
		final List<double[]> result= new ArrayList<double[]>(45);
		Props.acquire();
		try {
	        int phnum1=0;
        	for (Phase phase1 : profile.phases().get()) {
       			int stnum1=0;
        		for (Stage stage1 : phase1.stages().get()) {
        			if (AnalysisUtils.cycle(stage1)!=-1) {
		        		final Iterator<FSOAcquisition> iterator = this.fsoContents(
		        			new AcquisitionIndex(wellIndex, phnum1, stnum1, StageState.HOLD)).iterator();
		        		if (iterator.hasNext()) {
		        			FSOAcquisition acq= iterator.next();
		        			result.add(acq.getChannels());
		        		}     
	        		}
	        		stnum1++;
    			}
	        	phnum1++;
	        }
		} finally {
			Props.release();
		}
        
		return result;
	}
	
	@Override
	public List<double[]> lastCyclingPhaseSpectra(final Profile profile, final int wellIndex) {
		ArrayList<double[]> result= new ArrayList<double[]>();
		Props.acquire();
		try {
	        int phnum1=0;
        	for (Phase phase1 : profile.phases().get()) {
        		final List<double[]> phaseSpectra= new ArrayList<double[]>();
       			int stnum1=0;
        		for (Stage stage1 : phase1.stages().get()) {
        			if (AnalysisUtils.cycle(stage1)!=-1) {
		        		final Iterator<FSOAcquisition> iterator = this.fsoContents(
		        			new AcquisitionIndex(wellIndex, phnum1, stnum1, StageState.HOLD)).iterator();
		        		if (iterator.hasNext()) {
		        			FSOAcquisition acq= iterator.next();
		        			phaseSpectra.add(acq.getChannels());
		        		}     
	        		}
	        		stnum1++;
    			}
	        	// The last phase with cycling spectra wins
	        	if (!phaseSpectra.isEmpty())
	        		result= (ArrayList<double[]>) phaseSpectra;
	        	phnum1++;
	        }
		} finally {
			Props.release();
		}
        
		return result;
	}
	
	/**
	 * Same walk as cyclingSpectra, but it returns the acquisitions themselves, still scaled,
	 * instead of their channel arrays.
	 */
	public List<FSOAcquisition> cyclingAcquisitions(final Profile profile, final int wellIndex) {
		final List<FSOAcquisition> result=new ArrayList<FSOAcquisition>(45);
		Props.acquire();
		try {
	        int phnum1=0;
        	for (Phase phase : profile.phases().get()) {
       			int stnum1=0;
        		for (Stage stage1 : phase.stages().get()) {
        			if (AnalysisUtils.cycle(stage1)!=-1) {
		        		final Iterator<FSOAcquisition> iterator = this.fsoContents(
		        			new AcquisitionIndex(wellIndex, phnum1, stnum1, StageState.HOLD)).iterator();
		        		if (iterator.hasNext()) {
		        			FSOAcquisition acq= iterator.next();
		        			result.add(acq);
		        		}     
	        		}
	        		stnum1++;
    			}
	        	phnum1++;
	        }
		} finally {
			Props.release();
		}
        
		return result;
	}

	
	@Override
	public List<double[]> meltSpectra(final Profile profile, final int wellIndex) {
		final List<double[]> result=new ArrayList<double[]>(45);
		
		Props.acquire();
		try {
	        int phnum=0;
        	for (Phase phase : profile.phases().get()) {
       			int stnum=0;
        		for (Stage stage : phase.stages().get()) {
    				if (stage.annotations().get().containsKey("MELT_ACQUISITIONS")) {
	            		for (final FSOAcquisition acquisition : 
		        					fsoContents(new AcquisitionIndex(wellIndex, phnum, stnum, StageState.RAMP))) {
		        			result.add(acquisition.getChannels());
		        		}     
	        		}
	        		stnum++;
    			}
	        	phnum++;
	        }
		} finally {
			Props.release();
		}

        return result;
	}
	
	/**
	 * Same walk as meltSpectra, but it returns the acquisitions rather than their channel arrays.
	 */
	public List<FSOAcquisition> meltAcquisitions(final Profile profile, final int wellIndex) {
		final List<FSOAcquisition> result=new ArrayList<FSOAcquisition>(45);
		
		Props.acquire();
		try {
	        int phnum=0;
        	for (Phase phase : profile.phases().get()) {
       			int stnum=0;
        		for (Stage stage : phase.stages().get()) {
    				if (stage.annotations().get().containsKey("MELT_ACQUISITIONS")) {
	            		for (final FSOAcquisition acquisition : 
		        					fsoContents(new AcquisitionIndex(wellIndex, phnum, stnum, StageState.RAMP))) {
		        			result.add(acquisition);
		        		}     
	        		}
	        		stnum++;
    			}
	        	phnum++;
	        }
		} finally {
			Props.release();
		}

        return result;
	}

	
    @Override
    public Set<Integer> saturatedWellIndices() { return umSaturatedWellIndices; }
	
	/** 
	 * Apply the flat field correction adjustment to all data in this object 
	 * 
	 * @param factors an array whose length is an integral multiple of the number of wells. The
	 * factors for well zero are first in the list, then those for well one, etc.
	 */
	public void adjustFlatField(java.util.List<Float> factors) {
		startRawChange();
		try {
			final Map<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> oldContents
								=new TreeMap<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>>(getContents());
			final Set<AcquisitionIndex> indices= oldContents.keySet();
			// We figure out the number of wells by looking at the oldContents
			int nWells=0;
			for (AcquisitionIndex selection : indices) 
				nWells= Math.max(selection.getWellIndex() + 1, nWells);
			// Nothing to correct
			if (nWells == 0)
				return;
			// sanity check
			if (factors.size()%nWells !=0)
				System.out.println("Error in adjustFlatField : the number of wells is " +
						nWells + ". The number of correction factors is " + factors.size() +
						", which is not an integer multiple of the number of wells.");
			final int channels= factors.size()/nWells; // the number of correction factors for each
					// well
			for (AcquisitionIndex selection : indices) {
				final int well= selection.getWellIndex();
				if (well <0 || well >= factors.size())
					continue;
				final List<Float> wellFactors= factors.subList(well*channels, (well+1)*
										channels);
				for (FSOAcquisition acquisition : oldContents.get(selection)) {
					acquisition.flatFieldCorrect(wellFactors);
				}
			}

		} finally {
			endRawChange();
		}		
	}

	/**
	 * Multiply the contents of this data by correction matrices
	 * @param matrices a List with one correction Matrix per well, indexed by well
	 */
	public void adjustByMatrices(java.util.List<Matrix> matrices) {
		startRawChange();
		try {
			final Map<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> oldContents
								=new TreeMap<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>>(getContents());
			final Set<AcquisitionIndex> indices= oldContents.keySet();
			// We figure out the number of wells by looking at the oldContents
			int nWells=0;
			for (AcquisitionIndex selection : indices) 
				nWells= Math.max(selection.getWellIndex() + 1, nWells);
			// sanity check
			if (matrices.size() !=nWells)
				System.out.println("Error in adjustByMatrices : the number of wells is " +
						nWells + ". The number of correction matrices is " + matrices.size() +
						", which is not the same!");
			for (AcquisitionIndex selection : indices) {
				final int well= selection.getWellIndex();
				final Matrix wellmatrix= matrices.get(well);
				for (FSOAcquisition acquisition : oldContents.get(selection)) {
					acquisition.matrixCorrect(wellmatrix);
				}
			}

		} finally {
			endRawChange();
		}		
	}
	
	/**
	 * Combines Iterable with Cached so anonymous instances can report whether their data came from
	 * the cache.
	 */
	private static abstract class DyeIterator implements Iterable<Map<Dye, Acquisition>>, Cached {}

	private static abstract class CachedIterableAcquisition implements Iterable<Acquisition>, Cached {}
	

	/**
	 * Turns each stored acquisition into a single value from one channel, keeping time,
	 * temperature, setpoint and saturation. Values come from the already-scaled spectra that
	 * fsoContents returns.
	 */
	private static final class ChannelIterator implements Iterator<Acquisition> {
		
		private final Iterator<FSOAcquisition> fsoIterator;
		private final FSOChannel channel;

		ChannelIterator(final Iterator<FSOAcquisition> fsoIterator, final FSOChannel channel) {
			this.fsoIterator = fsoIterator;
			this.channel=channel;
		}
		
		@Override
		public boolean hasNext() {
			return fsoIterator.hasNext();
		}

		@Override
		public Acquisition next() {
			final FSOAcquisition fsoAcq= fsoIterator.next();
			final double value= channel.extract(fsoAcq.getChannels());
			return new Acquisition(fsoAcq.getTime(), fsoAcq.getTemp(), fsoAcq.getSetpoint(),
						value, fsoAcq.getSaturated());
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Cannot remove acquisitions");
		}
	}

	@Override
	public Iterable<SpectralAcquisition> spectralContents(AcquisitionIndex selection) throws NoSuchAcquisitionException {
		final Iterable<FSOAcquisition> fsoIt=fsoContents(selection);
		return new Iterable<SpectralAcquisition>() {

			@Override
			public Iterator<SpectralAcquisition> iterator() {
				final Iterator<FSOAcquisition> fsoIter=fsoIt.iterator();

				return new Iterator<SpectralAcquisition>() {
					@Override
					public boolean hasNext() {
						return fsoIter.hasNext();
					}

					@Override
					public SpectralAcquisition next() {
						return fsoIter.next();
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("The Iterable returned by FSOAcquisitions.spectralContents does not support remove().");
					}
				};
			}
		};
	}

				
}
