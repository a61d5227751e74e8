package com.norratro.pcr.view.analysis.melt.auto;

import com.norratro.pcr.analysis.melt.MeltCall;
import com.norratro.pcr.analysis.melt.MeltPeak;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.collection.CList;
import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.graph.threshold.SignedHThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.Listeners;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;

/**
 * Creates column and row views of {@link MeltCall} meltPeaks objects
 *
 */
public class SortedMeltCallRowViewAuto implements TableRowView<MeltCall>, ChangeListener{
	/**
	 * Logger
	 */
	private static final Logger logger = GeneralUtils.logger(MeltCallRowViewAuto.class);
	
	/**
	 * The thresholds for the rows.  Used when <code>useTresholdsForClustering</code>
	 * is true.
	 */
	private final Prop<CList<SignedHThreshold>> thresholds;

	/**
	 * Prop indicating if automated rows should be used.<p>
	 * 
	 * If true the (optionally available) thresholds are used to
	 * determine how MeltPeaks should be assigned to columns.  If
	 * <code>false</code>, of if no peaks are defined by the calls
	 * the <code>splitTemperatures</code> are used.
	 */

	private final Prop<Boolean> useTresholdsForClustering;

	/**
	 * List of {@link Double} values indicating the split temperatures used
	 * for allocating {@link MeltPeak}s to columns.
	 */
	private final Prop<CList<Double>> splitTemperatures;

	/**
	 * The {@link TableRowViewListener}s
	 */
	private final Listeners<TableRowViewListener> listeners =
		new Listeners<TableRowViewListener>();

	/**
	 * Constructor taking the {@link Prop}erties used to
	 * allocate peaks to columns.
	 * 
	 * @param peakAreaTemperatures
	 * @param splitTemperatures 
	 * @param useTresholdsForClustering
	 */
	public SortedMeltCallRowViewAuto(
			Prop<CList<SignedHThreshold>> peakAreaTemperatures,
			Prop<CList<Double>> splitTemperatures,
			Prop<Boolean> useTresholdsForClustering)
	{
		this.thresholds = peakAreaTemperatures;
		this.useTresholdsForClustering = useTresholdsForClustering;
		// Changes to the thresholds, the split temperatures or the clustering mode trigger a full
		// table change event. dispose must remove all three listeners.
		thresholds.features().addListener(this);
		useTresholdsForClustering.features().addListener(this);
		this.splitTemperatures = splitTemperatures;
		splitTemperatures.features().addListener(this);
	}

	public void change(List<Changeable> who, Map<Changeable, Change> changes)
	{
		// Any change is treated as a change to the columns, because the column count and names
		// depend on all three props.
		fireChange();
	}

	/**
	 * Fires a change event
	 */
	private void fireChange()
	{
		for (TableRowViewListener listener : listeners)
		{
			listener.tableRowViewChanged(this, true);
		}
	}

	/**
	 * Every column value is a list of peak temperatures. It is null where the column cannot be
	 * resolved, and an empty list where no peak falls in the column.
	 */
	public Object getColumn(MeltCall melt, int columnIndex) {
		CList<MeltPeak> meltPeaks = melt.meltPeaks().get();

		if(null==meltPeaks)
			return null;
		
		if(this.useTresholdsForClustering.get() != null && this.useTresholdsForClustering.get()){
			if(this.thresholds != null && thresholds.get() != null && thresholds.get().size() > 0){
				// Remember, we cant take into account any peaks that are considered NEGATIVE
				int actualIndex = -1;
				// Column indices count only thresholds that are not NEGATIVE. Example: signs
				// POSITIVE, NEGATIVE, POSITIVE map columns 0 and 1 to thresholds 0 and 2.
				for(int i=0;i<thresholds.get().size();i++){
					if(thresholds.get().get(i).sign().get() == SignedEnum.NEGATIVE) continue;
					
					actualIndex++;
					
					if(actualIndex != columnIndex) continue;
					
					SignedHThreshold threshold = thresholds.get().get(i);
					double fromX = threshold.minX().get();
					double toX = threshold.maxX().get();
					
					ComparableNumberListAuto peaksInRange = new ComparableNumberListAuto();
					
					for(MeltPeak peak : meltPeaks){
						double temp = peak.getTemperature();
						
						// Both bounds are inclusive, so a peak lying exactly on a shared boundary
						// appears in two columns.
						if(!(temp >= fromX && temp <= toX)) continue;
						
						peaksInRange.add(temp);
					}
					
					return peaksInRange;
				}
				return null;
			}else{
				return null;
			}
		}else{
			if(null == this.splitTemperatures)
				return null;
			if(null == this.splitTemperatures.get())
				return null;
			
			CList<Double> splits = this.splitTemperatures.get();
			
			double fromX = Double.NEGATIVE_INFINITY;
			double toX = Double.POSITIVE_INFINITY;
			
			// With n split temperatures there are n + 1 columns, indexed 0 to n. Example: splits
			// [70, 80] give columns up to 70, 70 to 80, and from 80 upwards.
			if(columnIndex > this.splitTemperatures.get().size())
				return null;
			
			if(columnIndex > 0)
				fromX = splits.get(columnIndex - 1);
			
			if(columnIndex < splits.size())
				toX = splits.get(columnIndex);
			
			ComparableNumberListAuto peaksInRange = new ComparableNumberListAuto();
			
			for(MeltPeak peak : meltPeaks){
				double temp = peak.getTemperature();
				
				if(!(temp >= fromX && temp <= toX)) continue;
				
				peaksInRange.add(temp);
			}
			
			return peaksInRange;
		}
	}

	public Class<?> getColumnClass(int columnIndex) {
		return Double.class;
	}

	public int getColumnCount() {
		if(this.useTresholdsForClustering.get() != null && this.useTresholdsForClustering.get()){
			if(this.thresholds != null && thresholds.get() != null && thresholds.get().size() > 0){
				int actualSize = 0;
				for(int i=0;i<thresholds.get().size();i++){
					if(thresholds.get().get(i).sign().get() == SignedEnum.NEGATIVE) continue;
					actualSize++;
				}
				// If every threshold is NEGATIVE, the count falls back to the split-temperature
				// columns, although getColumn still uses the threshold path and returns null.
				if(actualSize > 0)
					return actualSize;
			}
		}
		
		if(splitTemperatures != null && splitTemperatures.get() != null)
		{
			// One more column than there are split temperatures, so an empty split list gives a
			// single unbounded column.
			return splitTemperatures.get().size() + 1;
		}
		return 0;
	}

	public String getColumnName(int columnIndex) {
		if(this.useTresholdsForClustering.get() != null && this.useTresholdsForClustering.get()){
			if(this.thresholds != null && thresholds.get() != null && thresholds.get().size() > 0){
				// Remember, we cant take into account any peaks that are considered NEGATIVE
				int actualIndex = -1;
				for(int i=0;i<thresholds.get().size();i++){
					if(thresholds.get().get(i).sign().get() == SignedEnum.NEGATIVE) continue;
					
					actualIndex++;
					
					if(actualIndex != columnIndex) continue;
					
					return this.thresholds.get().get(i).name().get();
				}
			}
			// Reached when no non-NEGATIVE threshold matches the index, or when there are no
			// thresholds at all.
			return "No Peak Area";
		}else{
			if(null == this.splitTemperatures)
				return "Peak " + (columnIndex+1);
			if(null == this.splitTemperatures.get())
				return "Peak " + (columnIndex+1);
			
			CList<Double> splits = this.splitTemperatures.get();
			
			double fromX = Double.NEGATIVE_INFINITY;
			double toX = Double.POSITIVE_INFINITY;
			
			if(columnIndex > this.splitTemperatures.get().size())
				return "Peak " + (columnIndex+1);
			
			if(columnIndex > 0)
				fromX = splits.get(columnIndex - 1);
			
			if(columnIndex < splits.size())
				toX = splits.get(columnIndex);
			
			// In split mode a column takes the name of the first non-NEGATIVE threshold whose
			// whole range lies inside the column's range. Otherwise it falls back to "Peak n",
			// numbered from 1.
			CList<SignedHThreshold> tholds = this.thresholds.get();
			
			if(tholds == null)
				return "Peak " + (columnIndex+1);
			
			for(SignedHThreshold thold : tholds){
				if(thold.sign().get() == SignedEnum.NEGATIVE) continue;
				
				if(thold.minX().get() >= fromX && thold.maxX().get() <= toX){
					return thold.name().get();
				}
			}
			
			return "Peak " + (columnIndex+1);
		}
	}

	/**
	 * @return false always
	 */
	public boolean isEditable(MeltCall row, int columnIndex) {
		return false;
	}

	public void setColumn(MeltCall row, int columnIndex, Object value) {
		// Not used
	}

	public void addListener(TableRowViewListener listener) {
		listeners.add(listener);
	}

	public void removeListener(TableRowViewListener listener) {
		// Removing a listener that was never added is not an error; it is only logged at FINE with
		// a stack trace, to show the caller.
		boolean removed = listeners.remove(listener);
		
		if (!removed)
		{
			// Log with a stack trace to show where the removal came from
			logger.log(Level.FINE,
			"Removed TableRowViewListener which was not registered.",
			new Exception("Stack Trace"));
		}
	}

	public void dispose() {
		thresholds.features().removeListener(this);
		useTresholdsForClustering.features().removeListener(this);
		splitTemperatures.features().removeListener(this);
	}
	
	class DoubleIntPair implements Comparable<DoubleIntPair>{
		public double value;
		public int index;
		
		public int compareTo(DoubleIntPair o) {
			// Pairs order by value ascending; the index does not take part in the comparison.
			if(o.value < value) return 1;
			else if(o.value > value) return -1;
			else return 0;
		}
	}
	
}
