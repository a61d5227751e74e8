/*
 * Contract for supplying a decision-boundary view over per-target data of type DS. An implementer
 * decides from the target data whether the view is shown, whether the calling view mode may be
 * edited and which mode to use. It then builds the JView from the target data, a scatter graph,
 * call lists, the selected wells and that mode. Two boolean properties, xLog and yLog, are exposed
 * alongside.
 */
package com.norratro.pcr.view.analysis.quantification;

import com.norratro.pcr.analysis.cq.CQCallList;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.view.analysis.cq.CallingViewMode;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Well;

import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.graph.generic.scatter.ScatterGraphView;
import org.tornetro.graph.generic.selection.HierarchyID;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.view.JView;

public interface DecisionBoundaryViewSource<DS> {
	public boolean shouldShowView(Prop<CMap<PCRTarget, DS>> targetData);

	/**
	 * Returns a boxed Boolean, so the signature allows null as well as true or false.
	 */
	public Boolean callingViewModeEditable(
			Prop<CallingViewMode> callingViewMode,
			Prop<CMap<PCRTarget, DS>> targetData);

	public CallingViewMode callingViewModeToUse(
			Prop<CallingViewMode> callingViewMode,
			Prop<CMap<PCRTarget, DS>> targetData);

	public JView get(
			Reference<? extends CMap<PCRTarget, DS>> targetData,
			ScatterGraphView<HierarchyID<Dye>> scatterGraphView,
			Prop<? extends CMap<PCRTarget, CQCallList>> callLists,
			Prop<CList<Well>> wellsSelectedPCRTarget,
			Prop<CallingViewMode> callingViewMode);

	public Prop<Boolean> xLog();

	public Prop<Boolean> yLog();
}
