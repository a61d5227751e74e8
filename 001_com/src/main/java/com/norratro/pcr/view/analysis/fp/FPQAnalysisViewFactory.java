/*
 * Builds the main view of an FP quantification analysis from QAnalysisViews, then adds threshold
 * editing to the right-hand amplification graph. The thresholds on the graph are chosen by the
 * selected dye's auto flag: either the selected result's thresholds or the selected dye settings'
 * thresholds. A MoverEditor lets the user drag them. Whether dragging is enabled, whether the edit
 * button is added and which graph tool starts active all depend on
 * PCR.settings().canEditAnalysisSettings().
 */
package com.norratro.pcr.view.analysis.fp;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.IntensityThreshold;
import com.norratro.pcr.analysis.cq.fp.impl.FPDyeResult;
import com.norratro.pcr.analysis.cq.fp.impl.FPDyeSettings;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQAnalysis;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQSettings;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.view.analysis.quantification.QAnalysisViews;

import java.util.List;

import org.tornetro.collection.CList;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.generic.button.ButtonHandler;
import org.tornetro.graph.generic.button.ButtonOverlay;
import org.tornetro.graph.generic.overlay.movable.MoverEditor;
import org.tornetro.graph.threshold.impl.CoordinateThresholdDefault;
import org.tornetro.graph.threshold.impl.CoordinateThresholdMover;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BooleanChoiceCalculation;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.ui.IconFactory;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

/**
 * Factory for creating {@link JView} for {@link FPQAnalysis} objects
 */
public class FPQAnalysisViewFactory {
	/** Source using default factory. */
	private static final JViewSource<FPQAnalysis> SOURCE = 
		new JViewSource<FPQAnalysis>() {
		@Override
		public JView get(
				Reference<? extends FPQAnalysis> analysis) {
			// Builds a new view on every call.
			return makeView(analysis);
		}
	};
	
	/** Source using default factory. */
	public static final JViewSource<FPQAnalysis> source() {
		return SOURCE;
	}
	
	/**
	 * @param analysis to build a view for
	 * @return a view presenting the given analysis reference
	 * @see FPQAnalysis
	 */
	public static JView makeView(Reference<? extends FPQAnalysis> analysis) {
		
		// Construct basic list of views and references
		QAnalysisViews<FPQSettings, FPDyeSettings, FPDyeResult, FPQAnalysis> views =
			new QAnalysisViews<FPQSettings, FPDyeSettings, FPDyeResult, FPQAnalysis>(
				FPQSettings.class, FPDyeSettings.class, FPDyeResult.class,
				FPQAnalysis.class, analysis, FPDyeSettingsViewFactory.source());
		
		// Show dye thresholds in right graph view
		
		Prop<CList<IntensityThreshold>> dyeThresholdsProp =
			PathPropBuilder.listFromRef(IntensityThreshold.class,
				views.getSelectedDyeSettingsRef()).to(FPDyeSettings.toThresholds);
		// Both threshold lists follow the currently selected dye, so they change when the
		// selection moves to another dye.
		Prop<CList<IntensityThreshold>> resultThresholdsProp =
            PathPropBuilder.listFromRef(IntensityThreshold.class,
                views.getSelectedResultsRef()).to(FPDyeResult.toThresholds);
		
		// Create an object which fetches the correct thresholds list
		Reference<Boolean> autoRef = PathPropBuilder.fromRef(Boolean.class,
            views.getSelectedDyeSettingsRef()).toRef(FPDyeSettings.toAuto);
        // Recomputed from the auto flag, so toggling auto in the settings swaps the list the graph
        // shows and edits.
        Prop<List<IntensityThreshold>> selectedThresholdsProp =
            BooleanChoiceCalculation.createList(IntensityThreshold.class,
                "selectedThresholds",
                autoRef.value(),
                resultThresholdsProp,
                dyeThresholdsProp);
		
		// Create object to apply selection to
        ListAndSelectionAndValueReferenceDefault<IntensityThreshold> selectionAndThresholds =
            new ListAndSelectionAndValueReferenceDefault<IntensityThreshold>(
                IntensityThreshold.class,
                selectedThresholdsProp);
		
		// Binds the mover to the amplification graph's settings and the chosen threshold list
		// under the key "threshold", the same key used for the button and the overlay below.
		MoverEditor moveEditor =
				new MoverEditor(
					views.getRightGraphView(QAnalysisViews.AMPLIFICATION_STRING).getDataSource().settings(),
					selectionAndThresholds, "threshold");		
		
		// Register movers
		CoordinateThresholdMover itm = new CoordinateThresholdMover(false);
		
		// One mover serves both threshold classes, so thresholds of either type can be dragged.
		moveEditor.setMover(IntensityThreshold.class, itm);
		moveEditor.setMover(CoordinateThresholdDefault.class, itm);
		
		// Users who cannot edit analysis settings still see the thresholds but cannot move them.
		if (!PCR.settings().canEditAnalysisSettings()) {
			moveEditor.enableEditing(false);
		}
		
		// Button to add
		ButtonHandler bh = new ButtonHandler(5);
		
		ButtonOverlay buttonOverlay =
			new ButtonOverlay(bh,
				PCRIcons.getImage(IconFactory.IconSize.SMALL, "pcr", "edit-threshold"));
		
		// The edit-threshold button appears only for users who may edit analysis settings.
		if (PCR.settings().canEditAnalysisSettings()) {
			views.getRightGraphView(QAnalysisViews.AMPLIFICATION_STRING).addButton(
					"threshold", bh, buttonOverlay);
		}
		
		views.getRightGraphView(QAnalysisViews.AMPLIFICATION_STRING).add(
				"threshold", moveEditor, moveEditor);
		
		((GraphSettings) views.getRightGraphView(QAnalysisViews.AMPLIFICATION_STRING).getDataSource().settings().get()).active().set("zoom");
		
		// The graph starts on the zoom tool, and switches to the threshold tool only when editing
		// is allowed.
		if (PCR.settings().canEditAnalysisSettings()) {
			
			((GraphSettings) views.getRightGraphView(QAnalysisViews.AMPLIFICATION_STRING).getDataSource().settings().get()).active().set("threshold");
		}
		
		// Only the main view is returned; the threshold editor stays attached to the graph view it
		// was added to.
		return views.mainView();
	}
}
