/*
 * Holds a dye's full spectrum calibration: a spectrum list and a filter list of equal length,
 * optional per-well spectra, and a spec string from which a DyeCalSpec is calculated. Calibrations
 * are ordered, compared and hashed by dye and instrument type only, so two with different spectra
 * can be equal. The with-methods and rescale build new instances through the constructor and copy
 * the spec string across, while setSpec and its callers rewrite the spec string of an existing
 * instance. Static loaders and savers handle the .fsd type and a tab separated text form, and a
 * nested calculation turns a list property into a sorted list.
 */
package com.norratro.fso;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.util.MathsUtils;
import com.norratro.pcr.PCR;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.DyeCalSpec;
import com.norratro.pcr.dye.DyeInstrumentType;
import com.norratro.pcr.dye.DyeScope;
import com.norratro.pcr.dye.DyeSource;
import com.norratro.pcr.dye.impl.DyeDefault;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.io.Using;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.io.filetypes.impl.IOFileLoader;
import org.tornetro.io.filetypes.impl.IOFileSaver;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

public final class FSODyeCalibration extends BeanDefault implements Comparable<FSODyeCalibration>, Immutable {

	/**
	 * File type for the native calibration format, matched by the .fsd extension.
	 */
	private static final FileType FILE_TYPE = new FileTypeDefault(FileTypeDefault.ext(
			"PCR Full Spectrum Dye Calibration", ".fsd"));

	/**
	 * Writes calibrations in the .fsd type through the PCR IO system.
	 */
	private static final FileSaver<FSODyeCalibration> FILE_SAVER = new IOFileSaver<FSODyeCalibration>(PCR.getIOSystem(),
			FILE_TYPE);

	/**
	 * Reads .fsd files back into calibrations through the same IO system.
	 */
	private static final FileLoader<FSODyeCalibration> FILE_LOADER = new IOFileLoader<FSODyeCalibration>(PCR.getIOSystem(), FSODyeCalibration.class, FILE_TYPE);

	// Loads a tab separated file with a "Spectrum\tFilter" header and one spectrum/filter pair per line
	private static final FileLoader<FSODyeCalibration> CSV_FILE_LOADER = new FileLoader<FSODyeCalibration> () {

		@Override
		public FSODyeCalibration load(File file) throws IOException {
			// Assigned inside the try so the finally block can close the reader only when it was
			// actually opened.
			BufferedReader in = null;
			
			// The dye is named after the file, with an empty third field and zero numeric values,
			// because the text form stores no dye data.
			Dye dye = new DyeDefault(file.getName(), "loaded from " + file.getAbsolutePath(), "", 0.0, 0.0);
			List<Double> filter = null;
			List<Double> spectrum = null;
			
			try {
				String line = "";
				String separator = "\t";
				in = new BufferedReader (new FileReader(file));
				
				filter = new LinkedList<Double>();
				spectrum = new LinkedList<Double>();
				
				while((line = in.readLine()) != null) {
					// The header is skipped wherever it appears. Any other line must hold at least
					// two tab separated numbers: a blank or one-column line throws on parsing or
					// indexing.
					if (!line.equals("Spectrum" + separator + "Filter")) {
						String[] values = line.split(separator);
						spectrum.add(Double.parseDouble(values[0]));
						filter.add(Double.parseDouble(values[1]));	
					}
				}
				
			} catch (FileNotFoundException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						throw e;
					}
				}
			}
			// No per-well spectra are read. A file holding only the header leaves both lists
			// empty, so the constructor throws IllegalArgumentException.
			return new FSODyeCalibration(dye, filter, spectrum, null);
		}

		@Override
		public FileType getFileType() {
			return FileTypes.csv();
		}

		@Override
		public int priority() {
			return 200;
		}
		
	};
	
	private static final FileSaver<FSODyeCalibration> CSV_FILE_SAVER = new FileSaver<FSODyeCalibration> () {

		@Override
		public void save(FSODyeCalibration t, File file, Map<String, String> opt) throws IOException {
			// The options map is ignored and the plain two-argument save is used.
			save(t, file);
		}
		
		@Override
		public void save(FSODyeCalibration t, File file) throws IOException {
			FileWriter writer = new FileWriter(file);
			writer.append("Spectrum\tFilter\n");
			Iterator<Double> specIter = t.spectrum().get().iterator();
			Iterator<Double> filterIter = t.filter().get().iterator();
			// Rows are paired index by index and writing stops at the shorter list, although the
			// constructor keeps both lists the same length.
			while (specIter.hasNext() && filterIter.hasNext()) {
				writer.append(specIter.next() + "\t" + filterIter.next()
						);
				// A newline is written only between rows, so the file has no trailing newline. For
				// example, spectrum [1.0, 2.0] and filter [0.5, 0.6] give the header, then
				// "1.0\t0.5", a newline, and "2.0\t0.6".
				if (specIter.hasNext() && filterIter.hasNext()) {
					writer.append('\n');
				}
			}
			writer.flush();
			writer.close();
		}
		
		@Override
		public FileType getFileType() {
			return FileTypes.csv();
		}

		@Override
		public int priority() {
			return 200;
		}

		@Override
		public boolean isExporter() {
			return true;
		}
		
	};
	
	private final ListProp<Double> spectrum;
	private final ListProp<Double> filter;
	private final Prop<Integer> size;
	private final Prop<Dye> dye;
	/**
	 * Filled only when per-well deconvolution is enabled in the PCR settings at construction time;
	 * otherwise it stays an empty list.
	 */
	private final ListProp<WellSpectrum> wellSpectra;
	/**
	 * Editable text form of the spec. Changing it causes spec to be recalculated.
	 */
	private final Prop<String> specString = editable("specString", "");
	/**
	 * Derived from specString and size, never set directly.
	 */
	private final Prop<DyeCalSpec> spec;

	/**
	 * Maps a calibration to its dye property, for use where a Transformer is expected.
	 */
	public static final Transformer<FSODyeCalibration, Prop<Dye>> toDye = new Transformer<FSODyeCalibration, Prop<Dye>>() {
		@Override
		public Prop<Dye> transform(FSODyeCalibration calibration) {
			return calibration.dye();
		}
	};

	@Using({
		"dye",
		"filter",
		"spectrum",
		"wellSpectra"})
	public FSODyeCalibration(
			Dye dye, 
			List<Double> filter, 
			List<Double> spectrum,
			List<WellSpectrum> wellSpectra) {
		int siz;
		// The expected length comes from the filter when one is given, otherwise from the
		// spectrum.
		if (filter==null) siz = spectrum.size();
		else siz = filter.size();
		
		// Rejects empty input and any length mismatch. For example, a three-entry filter with a
		// four-entry spectrum throws.
		if (siz < 1) throw new IllegalArgumentException("FSODyeCalibration filter and spectrum must have at least one entry");
		if (siz != spectrum.size()) throw new IllegalArgumentException(
				"FSODyeCalibration filter and spectrum must be the same size - filter size is " + filter.size() + ", but spectrum size is " + spectrum.size());
		this.dye = create(Dye.class, "dye", dye);
		this.size = create("size", siz);
		this.spectrum = createList(Double.class, "spectrum", CListDefault.create(spectrum));
		// With no filter, the filter list is built from the spectrum values.
		if (filter!=null) this.filter = createList(Double.class, "filter", CListDefault.create(filter));
		else this.filter = createList(Double.class, "filter", CListDefault.create(spectrum));
		// With the setting off, any well spectra passed in are ignored.
		if (PCR.settings().enablePerWellDyeDeconvolution()) {
			if (wellSpectra!=null) this.wellSpectra = createList(WellSpectrum.class, "wellSpectra", CListDefault.create(wellSpectra));
			else this.wellSpectra = createList(WellSpectrum.class, "wellSpectra", CListDefault.create(new LinkedList<WellSpectrum>()));
		} else {
			this.wellSpectra = ListPropDefault.create(WellSpectrum.class, "wellSpectra");
		}
		// Recalculated from specString and size, so DyeCalSpec.parse sees the current text and the
		// entry count.
		this.spec = calculated(DyeCalSpec.class, "spec", specString, size).returning(new Source<DyeCalSpec>() {
			@Override
			public DyeCalSpec get() throws NoInstanceAvailableException {
				return DyeCalSpec.parse(specString.get(), size.get());

			}
		});
	}

	/**
	 * Simple array of filter and spectrum version
	 * @param dye
	 * @param filterArray 
	 * @param spectrum
	 */
	public static FSODyeCalibration create(
			Dye dye, 
			double[] filterArray, 
			double[] spectrum) {
		Arrays.asList(filterArray);
		
		// Boxes each primitive into a list. The constructor still checks that both arrays have the
		// same length.
		List<Double> filter = new ArrayList<Double>(filterArray.length);
		for (double d : filterArray) filter.add(d);
		
		List<Double> spec = new ArrayList<Double>(spectrum.length);
		for (double d : spectrum) spec.add(d);
		
		return new FSODyeCalibration(dye, filter, spec, null);
	}
	
	
	public final Prop<Integer> size() {
		return size;
	}
	
	public final Prop<Dye> dye() {
		return dye;
	}
	
	public final ListProp<Double> spectrum() {
		return spectrum;
	}
	
	public final ListProp<Double> filter() {
		return filter;
	}
	
	public final ListProp<WellSpectrum> wellSpectra() {
		return wellSpectra;
	}
	
	public final Prop<DyeCalSpec> spec() {
		return spec;
	}
	
	public static final FileLoader<FSODyeCalibration> fileLoader() {
		return FILE_LOADER;
	}

	public static final FileLoader<FSODyeCalibration> CSVfileLoader() {
		return CSV_FILE_LOADER;
	}
	
	public static final FileSaver<FSODyeCalibration> fileSaver() {
		return FILE_SAVER;
	}
	
	public static final FileSaver<FSODyeCalibration> CSVfileSaver() {
		return CSV_FILE_SAVER;
	}
	
	
	/**
	 * Orders by dye first, then by instrument type ordinal. A calibration with no instrument type
	 * gets -1 and so sorts before any typed one with the same dye.
	 */
	@Override
	public int compareTo(FSODyeCalibration other) {
		// Sort using the dye first, then the instrument type
		int dyecompare = dye().get().compareTo(other.dye.get());
		if (dyecompare != 0) return dyecompare;
		else return (Integer.compare(this.typeOrdinal(), other.typeOrdinal()));
	}

	private int typeOrdinal() {
		// Reads the calculated spec, so the ordinal follows the current specString.
		final DyeInstrumentType ident = this.spec.get().instrumentType();
		
		return ident == null ? -1 : ident.ordinal();
	}
	
	/**
	 * Matches compareTo by checking only dye and type ordinal, so a TreeSet and a HashSet agree on
	 * which calibrations are duplicates.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o instanceof FSODyeCalibration) {
			FSODyeCalibration other = (FSODyeCalibration) o;

			// Just like compareTo, we just check dye and type - not the spectrum itself
			return dye().get().equals(other.dye().get()) && this.typeOrdinal() == other.typeOrdinal();
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Combines the same two values used by equals, keeping hashCode consistent with it.
		return dye().get().hashCode() * 31 + this.typeOrdinal();
	}
	
	/**
	 * Builds a label such as "A (UNKNOWN)" for dye A with no type, version, id or well spectra. It
	 * adds ", cc" when well spectra exist, " F" for factory calibrated, and the spectrum maximum
	 * in god mode.
	 */
	@Override
	public String toString() {
		DyeCalSpec spec = this.spec.get();
		final DyeInstrumentType ident = spec.instrumentType();
		String version = spec.version();
		String id = spec.instrumentId();
		DyeSource src = spec.source();
		return dye().get().name().get() + " (" + (ident == null ? "UNKNOWN" : ident) +
				(wellSpectra().get() == null || wellSpectra().get().size() <= 0 ? "" : ", cc") +
				(version == null ? "" : ", " + version) + 
				(src == DyeSource.FACTORY_CALIBRATED ? " F" : "") +
				(id == null ? "" : ", " + id) + 
				(PCR.godModeEnabled() ? ", max=" + CurveUtils.max(spectrum().get()) : "") + ")";
	}
	
	public Prop<String> specString() {
		return specString;
	}
	
	/**
	 * Stores the spec as text, from which spec is calculated again.
	 */
	public void setSpec(DyeCalSpec spec) {
		this.specString.set(spec.toString());
	}
	
	/**
	 * Returns a new calibration that is rescaled so that the peak intensity of 
	 * the overall spectrum is equal to the given target. The per-well spectra
	 * are rescaled the same way.
	 * 
	 * This does not rescale the filter.
	 * 
	 * @param target
	 */
	public FSODyeCalibration rescale(double target) {
		// Every spectrum value is scaled by target over the peak. For example, [2, 4, 1] with
		// target 100 has peak 4 and becomes [50, 100, 25].
		List<Double> a = new ArrayList<Double>(spectrum.get());
		double max = MathsUtils.minAndMax(a).y();
		
		for (int i = 0; i < a.size(); i++) {
			a.set(i, a.get(i) / max * target);
		}
		// The filter is copied unchanged.
		ArrayList<Double> f = new ArrayList<Double>(filter.get());
		
		List<WellSpectrum> c = new ArrayList<WellSpectrum>(wellSpectra.size());
		for (WellSpectrum w : wellSpectra) c.add(w.rescale(target));

		FSODyeCalibration result = new FSODyeCalibration(dye.get(), f, a, c);
		// Copying the spec string keeps the instrument type and other spec fields of the original.
		result.specString.set(specString.get());
		return result;
	}
	
	/**
	 * Opens a file chooser on the Swing event thread and prints each chosen .fsd calibration, its
	 * spectrum entry at index 60 and its spec string.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				new DyeCalSpec(DyeSource.FACTORY_CALIBRATED, 
						DyeInstrumentType.POTATO, DyeScope.UNIVERSAL, null, null, "2.1.0", null, null, null);
				
				final FileLoader<FSODyeCalibration> calLoader = fileLoader();
				fileSaver();
				
				JFileChooser jfc = new JFileChooser();
				jfc.setDialogTitle("Choose dyes to inspect.");
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setMultiSelectionEnabled(true);
				if(jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					File[] dyeFilesToInspect = jfc.getSelectedFiles();
					
					for(File dyeFileToInspect : dyeFilesToInspect) {
						try {
							FSODyeCalibration c = calLoader.load(dyeFileToInspect);
							System.out.println(c);
							System.out.println("\t" + c.spectrum().get().get(60));
							System.out.println("\t" + c.specString().get());
						} catch (IOException e) {
							System.out.println("Couldn't load " + dyeFileToInspect + ": " + e.getMessage());
						}
					}
				}
			}
		});
		
	}
	
	/**
	 * Returns the index of the peak value of the spectrum
	 */
	public int peakIndex() {
		// The read is bracketed by Props.acquire and release, with release in finally so it runs
		// even if reading throws.
		Props.acquire();
		try {
			List<Double> vals = spectrum.get();
			// Unreachable for a constructed calibration, since the constructor rejects empty
			// spectra.
			if (vals.isEmpty()) return 0;
			else {
				double max = vals.get(0);
				int maxIndex = 0;
				for(int i = 0; i<vals.size(); i++){
					// The strict comparison keeps the first index on ties. For example, [1, 3, 3]
					// returns 1.
					if (vals.get(i) > max){
						max = vals.get(i);
						maxIndex=i;
					}
				}
				return maxIndex;
			}
		} finally {
			Props.release();
		}
	}
	
	/**
	 * Create a new calibration with a new dye, but the same
	 * spectrum and filter as the current one
	 * @param newDye
	 */
	public FSODyeCalibration withNewDye(Dye newDye) {
		// The new calibration keeps this one's spec string, so its spec is unchanged.
		FSODyeCalibration result = new FSODyeCalibration(newDye, filter.get(),
				spectrum.get(), wellSpectra.get());
		result.specString.set(specString.get());
		return result;
	}
	
	/**
	 * Create a new calibration with a new spectrum, but the same
	 * dye and filter as the current one
	 * @param newSpectrum
	 */
	public FSODyeCalibration withNewSpectrum(List<Double> newSpectrum) {
		FSODyeCalibration result = new FSODyeCalibration(dye.get(), filter.get(),
				newSpectrum, wellSpectra.get());
		result.specString.set(specString.get());
		return result;
	}
	
	/**
	 * Create a new calibration with a new filter, but the old
	 * spectrum and dye 
	 * @param newFilter
	 */
	public FSODyeCalibration withNewFilter(List<Double> newFilter) {
		FSODyeCalibration result = new FSODyeCalibration(dye.get(), newFilter,
				spectrum.get(), wellSpectra.get());
		result.specString.set(specString.get());
		return result;
	}
	
	/**
	 * Create a new calibration with new per-well spectra, but the same
	 * dye, filter and spectrum as the current one
	 * @param wellSpectra
	 */
	public FSODyeCalibration withNewWellSpectra(List<WellSpectrum> wellSpectra) {
		FSODyeCalibration result = new FSODyeCalibration(dye.get(), filter.get(),
				spectrum.get(), wellSpectra);
		result.specString.set(specString.get());
		return result;
	}
	
	/**
	 * Return a new calibration where the instrument id has been cleared.
	 */
	public FSODyeCalibration withNoInstrumentId() {
		// The spec is rebuilt from the cleared spec rather than copied as text.
		FSODyeCalibration result = new FSODyeCalibration(dye.get(), filter.get(),
				spectrum.get(), wellSpectra.get());
		result.setSpec(DyeCalSpec.clearInstrumentId(spec().get()));
		return result;
	}
	
	/**
	 * Return a new calibration whose spec is made universal factory.
	 */
	public FSODyeCalibration asUniversalFactory() {
		FSODyeCalibration result = new FSODyeCalibration(dye.get(), filter.get(),
				spectrum.get(), wellSpectra.get());
		result.setSpec(DyeCalSpec.universalFactory(spec().get()));
		return result;
	}
	
	/**
	 * Make this calibration's spec universal factory.
	 */
	public void makeUniversalFactory() {
		// Rewrites this instance's spec string, so spec and anything ordered by instrument type
		// can change afterward.
		setSpec(DyeCalSpec.universalFactory(spec().get()));
	}
	

	/**
	 * Change the instrument id of the calibration's spec.
	 * 
	 * @param id
	 */
	public void changeInstrumentId(String id) {
		// Rewrites this instance's spec string with the new id.
		setSpec(DyeCalSpec.changeInstrumentId(spec().get(), id));
	}
	
	/**
	 * Calculation for creating the sorted list of calibrations directly
	 * from the calibration list.
	 *
	 */
	public static class SortedCalibrationsListCalculation implements Calculation<List<FSODyeCalibration>> {

		/**
		 * Only calList is a source, so the sorted result is recalculated when that property
		 * changes.
		 */
		private final Set<Prop<?>> sourceProps;
		private final Prop<CList<FSODyeCalibration>> calList;
		
		public SortedCalibrationsListCalculation(Prop<CList<FSODyeCalibration>> calList) {
			this.calList = calList;
			
			IdentityHashSet<Prop<?>> pSet = new IdentityHashSet<Prop<?>>();
			pSet.add(calList);
			sourceProps = Collections.unmodifiableSet(pSet);
		}

		
		@Override
		public List<FSODyeCalibration> calculate() {
			final TreeSet<FSODyeCalibration> sorted;
			
			// A null list gives an empty result.
			if (calList.get() == null) {
				sorted = new TreeSet<>();
			}
			else {
				   // The TreeSet uses compareTo, so calibrations with the same dye and instrument
				   // type collapse into one entry.
				   sorted = new TreeSet<FSODyeCalibration>(calList.get());
			}
			
			return new ArrayList<FSODyeCalibration>(sorted);
		}

		@Override
		public Set<Prop<?>> getSources() {
			return sourceProps;
		}
		
	}
	
}
