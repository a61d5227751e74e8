package com.norratro.fso.opticalcalibration;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.pcr.PCR;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.IOFileLoader;
import org.tornetro.io.filetypes.impl.IOFileSaver;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * The white light data for all regions
 */
public class WhiteLightCurves extends BeanDefault {

	/** The {@link FileType} used for {@link WhiteLightCurves} */
	private static final FileType FILE_TYPE = new FileTypeDefault(FileTypeDefault.ext(
			"White Light Curves", ".wlc"));

	/** The {@link FileLoader} for {@link WhiteLightCurves} */
	private static final FileLoader<WhiteLightCurves> FILE_LOADER = new IOFileLoader<WhiteLightCurves>(
			PCR.getIOSystem(), WhiteLightCurves.class, FILE_TYPE);

	/** The {@link FileSaver} for {@link WhiteLightCurves} */
	private static final FileSaver<WhiteLightCurves> FILE_SAVER = new IOFileSaver<WhiteLightCurves>(
			PCR.getIOSystem(), FILE_TYPE);

	/** @see #whiteLightCurves() */
	private final Prop<CList<WhiteLightCurve>> whiteLightCurves;

	/**
	 * @return the {@link FileLoader} for {@link WhiteLightCurves}
	 */
	public static final FileLoader<WhiteLightCurves> fileLoader() {
		return FILE_LOADER;
	}

	/**
	 * @return the {@link FileSaver} for {@link WhiteLightCurves}
	 */
	public static final FileSaver<WhiteLightCurves> fileSaver() {
		return FILE_SAVER;
	}

	/**
	 * Creates with an empty list
	 */
	public WhiteLightCurves() {
		// The property starts with an empty editable list, so toString's null branch is not
		// reached from this constructor.
		whiteLightCurves = editableList(WhiteLightCurve.class,
				"whiteLightCurves");
	}

	/**
	 * Creates with given list
	 * 
	 * @param whiteLightCurves
	 *            the initial list
	 */
	public WhiteLightCurves(List<WhiteLightCurve> whiteLightCurves) {
		// The given list seeds a new CList through CListDefault.create; later edits go through the
		// property.
		this.whiteLightCurves = editableList(WhiteLightCurve.class,
				"whiteLightCurves", CListDefault
						.<WhiteLightCurve> create(whiteLightCurves));
	}

	/**
	 * @return the white light curves
	 */
	public Prop<CList<WhiteLightCurve>> whiteLightCurves() {
		return whiteLightCurves;
	}

	@Override
	public String toString() {
		if (whiteLightCurves().get() == null) {
			return "Empty white light curves";
		}
		// Assumes the list property is non-null here; toString reports the entry count as the
		// number of regions.
		return "White light curves for " + whiteLightCurves().get().size()
				+ " regions.";
	}

	/**
	 * Replaces the curves in a range of rows with their mean
	 * 
	 * @param i
	 *            starting index
	 * @param j
	 *            ending index (selects [i, j))
	 */
	public void meanRows(int i, int j) {
		// Indices follow List semantics: i must be at least 0, j at most the list size, and i <=
		// j, or get/set throws.
		CList<WhiteLightCurve> whiteLightCurves_ = whiteLightCurves.get();

		List<List<Vec>> toAverage = new ArrayList<List<Vec>>();

		// When i == j nothing is collected, so the mean is taken over an empty list.
		for (int index = i; index < j; index++) {
			toAverage.add(whiteLightCurves_.get(index).curve().get());
		}

		// Get the mean
		List<Vec> mean = CurveUtils.meanByComponent(toAverage, 0);

		// Create a new curve to set as the mean for all applicable rows
		WhiteLightCurve meanLight = new WhiteLightCurve(mean);

		// Every row in [i, j) gets the same WhiteLightCurve instance, not a copy. Example:
		// meanRows(2, 5) makes rows 2, 3 and 4 share one curve.
		for (int index = i; index < j; index++) {
			whiteLightCurves().get().set(index, meanLight);
		}

	}
}
