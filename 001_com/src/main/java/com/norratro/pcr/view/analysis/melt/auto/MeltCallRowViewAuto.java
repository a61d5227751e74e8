/*
 * Shows melt calls as table rows with one read-only column per threshold in the given list. Each
 * cell holds the temperature of the call's peak at the same position, so columns are matched by
 * index and not by temperature range. The constructor listens to the thresholds property and
 * passes any change on to the row-view listeners. dispose() removes that listener.
 */
package com.norratro.pcr.view.analysis.melt.auto;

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

public class MeltCallRowViewAuto implements TableRowView<MeltCall>, ChangeListener {

    private final static Logger logger = GeneralUtils.logger(MeltCallRowViewAuto.class);
    /**
     * Column source: its size gives the column count, and each threshold's name is its header.
     */
    private final Prop<CList<HThreshold>> thresholds;
    private final Listeners<TableRowViewListener> listeners = new Listeners<TableRowViewListener>();

    public MeltCallRowViewAuto(Prop<CList<HThreshold>> thresholds) {
        this.thresholds = thresholds;
        // Registered here and removed only in dispose(), so each instance should be disposed.
        this.thresholds.features().addListener(this);
    }

    public void change(List<Changeable> source, Map<Changeable, Change> change) {
        fireChange();
    }

    private void fireChange() {
        for (TableRowViewListener l : listeners) {
            l.tableRowViewChanged(this, true);
        }
    }

    /**
     * Returns null when peaks or thresholds are missing, the index is out of range, or the call
     * has fewer peaks than the index; for example, with 3 thresholds and 2 peaks, column 2 is
     * empty.
     */
    public Object getColumn(MeltCall bean, int columnIndex) {

        CList<MeltPeak> peaks = bean.meltPeaks().get();
        if (peaks == null) {
            return null;
        }

        CList<HThreshold> thresholds = this.thresholds.get();
        if (thresholds == null) {
            return null;
        }

        if (columnIndex < 0 || columnIndex >= thresholds.size()) {
            return null;
        }

        if (columnIndex >= peaks.size()) {
            return null;
        }

        MeltPeak peak = peaks.get(columnIndex);

        return peak == null ? null : peak.getTemperature();
    }

    public Class<?> getColumnClass(int columnIndex) {
        return Double.class;
    }

    /**
     * A missing threshold list gives zero columns.
     */
    public int getColumnCount() {
        CList<HThreshold> thresholds = this.thresholds.get();
        if (thresholds == null) {
            return 0;
        }

        return thresholds.size();
    }

    /**
     * The header is the threshold name, or null for a missing list, an out-of-range index or a
     * null entry.
     */
    public String getColumnName(int columnIndex) {


        CList<HThreshold> thresholds = this.thresholds.get();
        if (thresholds == null) {
            return null;
        }

        if (columnIndex < 0 || columnIndex >= thresholds.size()) {
            return null;
        }

        HThreshold t = this.thresholds.get().get(columnIndex);
        if (t == null) {

            return null;

        }

        return t.name().get();
    }

    public boolean isEditable(MeltCall arg0, int arg1) {
        return false;
    }

    public void setColumn(MeltCall arg0, int arg1, Object arg2) {
        //not editable
    }

    public void addListener(TableRowViewListener l) {
        listeners.add(l);
    }

    /**
     * Removing a listener that was not registered does not throw; it only logs at FINE with a
     * stack trace.
     */
    public void removeListener(TableRowViewListener l) {
        if (!this.listeners.remove(l)) {
            logger.log(Level.FINE,
                    "Removed TableRowViewListener which was not registered.", //$NON-NLS-1$
                    new Exception("Stack Trace")); //$NON-NLS-1$
        }
    }

    public void dispose() {
        this.thresholds.features().removeListener(this);
    }
}
