/*
 * Presents each MeltCall as a read-only table row with one Double column per threshold in a shared
 * thresholds property, where column i shows the temperature of the call's i-th melt peak. The view
 * listens to the thresholds property and passes every change on to its own row-view listeners so
 * that tables can rebuild their columns. Calling dispose detaches it from that property again.
 */
package com.norratro.pcr.view.analysis.melt;

import com.norratro.pcr.analysis.melt.MeltCall;
import com.norratro.pcr.analysis.melt.MeltPeak;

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

/**
 * Row view showing the melt peak temperatures of a call, one column per threshold
 */
public class MeltCallRowView implements TableRowView<MeltCall>, ChangeListener {

	/** Logging */
	private static final Logger logger = GeneralUtils.logger(MeltCallRowView.class);

	/**
	 * Regions for melt peak analysis
	 */
	private final Prop<CList<HThreshold>> thresholds;
	
	/**
	 * Listeners to this view
	 */
	private final Listeners<TableRowViewListener> listeners = new Listeners<TableRowViewListener>();

	/**
	 * Construct
	 * 
	 * @param t the thresholds, one column per threshold
	 */
	public MeltCallRowView(Prop<CList<HThreshold>> t) {
		thresholds = t;
		// The property keeps this view registered until dispose removes it.
		thresholds.features().addListener(this);
	}

	@Override
	public void change(List<Changeable> firedBy, Map<Changeable, Change> changes) {
		// Which changes fired is ignored: any change to the thresholds, such as a renamed or added
		// region, is reported as a full change.
		fireChange();
	}
	
	/**
	 * Fire that this view has changed, in case this affects cell rendering
	 */
	private void fireChange()
	{
		for(TableRowViewListener l : listeners) {
			l.tableRowViewChanged(this, true);
		}
	}

	@Override
	public Object getColumn(MeltCall object, int col) {
		CList<MeltPeak> peaks = object.meltPeaks().get();
		if (peaks == null){
			return null;
		}
		
		CList<HThreshold> th = thresholds.get();
		if(th == null) {
			return null;
		}

		// The index must fit both lists, so with 3 thresholds but 2 peaks, column 2 yields null
		// rather than reading past the peak list.
		if(col < 0 || col >= th.size() || col >= peaks.size()) {
			return null;
		}

		MeltPeak mp = peaks.get(col);
		if (mp == null){
			return null;
		}
		
		return mp.getTemperature();
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return Double.class;
	}

	@Override
	public int getColumnCount() {
		CList<HThreshold> th = thresholds.get();
		if(th == null) {
			return 0;
		}

		// The column count follows the thresholds only, so a call with fewer peaks shows empty
		// trailing cells.
		return th.size();
	}

	@Override
	public String getColumnName(int col) {
		CList<HThreshold> th = thresholds.get();
		if(th == null) {
			return null;
		}

		if(col < 0 || col >= th.size()) {
			return null;
		}
		
		HThreshold map = thresholds.get().get(col);
		if (map == null){
			return null;
		}
		return map.name().get();
	}

	@Override
	public boolean isEditable(MeltCall object, int col) {
		return false;
	}

	@Override
	public void setColumn(MeltCall object, int col, Object value) {
		
	}

	@Override
	public void addListener(TableRowViewListener l) {
		listeners.add(l);
	}

	@Override
	public void removeListener(TableRowViewListener l) {
		boolean success = listeners.remove(l);
		// An unregistered listener is only logged at FINE with a stack trace; nothing is thrown.
		if(!success) {
			logger.log(Level.FINE, "Removed TableRowViewListener which was not registered.",
					new Exception("Stack Trace"));
		}
	}

	@Override
	public void dispose() {
		thresholds.features().removeListener(this);
	}
	
}
