/*
 * Supplies read-only Double columns that show melt calls in a table. Each result has one column,
 * or two when the intensity setting is on: Tm first, then intensity. The result count is the
 * number of thresholds, or, when there are none, the number of intervals between dividers. A cell
 * comes from the call's thresholded peak at that index when that list has entries; otherwise it
 * comes from the first auto peak whose Tm falls between the two dividers. Any change to the
 * thresholds or dividers tells registered table listeners that the structure changed, and dispose
 * detaches from both properties.
 */
package com.norratro.pcr.view.analysis.melt.auto.std;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.melt.auto.std.DetailedMeltPeak;
import com.norratro.pcr.analysis.melt.auto.std.MeltCallAutoStd;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.collection.CList;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.Listeners;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;

/** TableRowView for multiple MeltCalls. */
public class MeltCallRowViewAutoStd implements TableRowView<MeltCallAutoStd>, ChangeListener {
	private static final Logger logger = GeneralUtils.logger(MeltCallRowViewAutoStd.class);
	private final Prop<CList<HThreshold>> thresholds;
	private final Prop<CList<Double>> dividers;
	private final Listeners<TableRowViewListener> listeners = new Listeners<TableRowViewListener>();

	public MeltCallRowViewAutoStd(Prop<CList<HThreshold>> thresholds, Prop<CList<Double>> dividers) {
		super();
		this.thresholds = thresholds;
		this.dividers = dividers;
		thresholds.features().addListener(this);
		dividers.features().addListener(this);
	}

	/**
	 * Read once when the view is built, so a later change to the setting does not alter an
	 * existing view's column layout.
	 */
	private final int columnsPerResult = PCR.settings().displayAutoMeltPeaksIntensity() ? 2 : 1;

	@Override
	public void change(List<Changeable> arg0, Map<Changeable, Change> arg1) {
		// When anything changes in thresholds or dividers, fire out a table structure change
		fireChange();
	}

	private void fireChange() {
		for (TableRowViewListener listener : listeners) {
			listener.tableRowViewChanged(this, true);
		}
	}

	/**
	 * Returns 0 when either the property or its list is null, which makes getColumnCount fall back
	 * to the dividers.
	 */
	private int thresholdsSize() {
		if (thresholds != null) {
			CList<HThreshold> thresholdsList = thresholds.get();
			if (thresholdsList != null) {
				return thresholdsList.size();
			}
		}
		// Nothing specified
		return 0;
	}

	@Override
	public int getColumnCount() {
		int numResults = thresholdsSize();
		if (numResults <= 0) {
			// n dividers bound n-1 intervals: for example, 4 dividers give 3 results, so 6 columns
			// when intensity is shown.
			numResults = dividers.get().size() - 1;
		}
		return numResults * columnsPerResult;
	}

	@Override
	public boolean isEditable(MeltCallAutoStd object, int columnIndex) {
		return false;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return Double.class;
	}

	@Override
	public String getColumnName(int columnIndex) {
		// Column says which series
		int seriesIndex = columnIndex % columnsPerResult;
		// With 2 columns per result, column 3 gives result 1 and series 1, so it is the intensity
		// of the second result.
		int thresholdIndex = columnIndex / columnsPerResult;
		String prefix = "";
		if (thresholdsSize() > 0) {
			// Columns that come from the dividers, or that lie beyond the threshold list, get no
			// name prefix.
			if (thresholdIndex < thresholds.get().size()) {
				prefix = thresholds.get().get(thresholdIndex).name().get() + " ";
			}
		}
		if (seriesIndex == 0) {
			// Tm column name
			return prefix + Messages.getString("MeltAnalysisViewFactoryAutoStd.tm_column_name");
		}
		else {
			// Intensity column name
			return prefix + Messages.getString("MeltAnalysisViewFactoryAutoStd.intensity_column_name");
		}
	}

	@Override
	public Object getColumn(MeltCallAutoStd mc, int columnIndex) {
		int seriesIndex = columnIndex % columnsPerResult;
		int thresholdIndex = columnIndex / columnsPerResult;
		if (mc == null) {
			return null;
		}
		Double ret = null;
		// Thresholded peaks are matched to columns by position; an index past the end or a null
		// entry gives an empty cell.
		if (!mc.meltPeaksThresholded().get().isEmpty()) {
			if (thresholdIndex < mc.meltPeaksThresholded().get().size()) {
				DetailedMeltPeak p = mc.meltPeaksThresholded().get().get(thresholdIndex);
				if (p != null) {
					if (seriesIndex == 0) {
						ret = p.getPeak().x();
					}
					else {
						ret = p.getPeak().y();
					}
				}
				else {
					ret = null;
				}
			}
			else {
				ret = null;
			}
		}
		else {
			//Before the thresholding is established
			List<Double> temps = dividers.get();
			// Requires at least thresholdIndex + 2 dividers; with fewer the cell is empty.
			if (thresholdIndex + 1 >= temps.size()) {
				return null;
			}
			double low = temps.get(thresholdIndex);
			double high = temps.get(thresholdIndex + 1);
			for (DetailedMeltPeak p : mc.meltPeaksAuto().get()) {
				double t = p.getPeak().x();
				// Each interval is open at low and closed at high, so a Tm equal to a divider
				// belongs to the lower interval; with dividers 60, 70, 80, a Tm of 70 lands in
				// result 0.
				if (low < t && high >= t) {
					// Found matching Tm
					if (seriesIndex == 0) {
						ret = t;
					}
					else {
						ret = p.getPeak().y();
					}
					break;
				}
			}
		}
		return ret;
	}

	@Override
	public void setColumn(MeltCallAutoStd object, int columnIndex, Object value) {
	}

	@Override
	public void addListener(TableRowViewListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(TableRowViewListener listener) {
		// Removing a listener that was never registered only logs at FINE with a stack trace and
		// does not throw.
		if (!listeners.remove(listener)) {
			logger.log(Level.FINE, "Removed TableRowViewListener which was not registered.", new Exception("Stack Trace"));
		}
	}

	@Override
	public void dispose() {
		// Without this the view stays registered on both properties and keeps notifying its table
		// listeners.
		thresholds.features().removeListener(this);
		dividers.features().removeListener(this);
	}
}
