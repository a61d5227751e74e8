/*
 * Gives one view for whichever quantifier the reference currently holds. makeView registers a view
 * source for each of the two supported quantifier classes, each delegating to its own factory with
 * the same three well props, and a FlexibleView picks among them or shows a message when no
 * quantifier is set. The result is wrapped in FlexibleQuantGraphView, whose graph getters check
 * the current quantifier's class and build a view of the matching type on first request. That view
 * is cached and its graph or secondary view is returned.
 */
package com.norratro.pcr.view.analysis.quantification;

import com.norratro.pattern.Layout;
import com.norratro.pcr.analysis.quantification.Quantifier;
import com.norratro.pcr.analysis.quantification.impl.EfficiencyQuantifier;
import com.norratro.pcr.analysis.quantification.impl.StandardsQuantifier;

import java.util.Arrays;

import org.tornetro.collection.CCollection;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceWithClassFilter;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.View;
import org.tornetro.view.impl.FlexibleView;
import org.tornetro.view.impl.ViewSystemDefault;

/**
 * Dynamic view factory for Quantifiers
 * 
 * 
 */
public class QuantifierViewFactory {
    
    /**
     * Create new view
     * @param model
     * @param analysedWells list of idx for analysed wells
     * @param selectedWellsPool
     * @param totalWellsNum
     * @return view
     */
    public static final QuantGraphView makeView(Reference<? extends Quantifier> model, final Prop<? extends CCollection<Integer>> analysedWells, final Prop<Layout> selectedWellsPool, final Prop<Integer> totalWellsNum) {
        //Construct view source to handle multiple types of quantifier
        final ViewSystemDefault viewSystem = new ViewSystemDefault();
        // Both sources close over the same analysed wells, selected wells pool and well count, so
        // either quantifier type is shown against the same well data.
        viewSystem.registerJViewSourceFor(EfficiencyQuantifier.class, new JViewSource<EfficiencyQuantifier>() {
            
            @Override
            public JView get(Reference<? extends EfficiencyQuantifier> reference) {
                return EfficiencyQuantifierViewFactory.makeView(reference, analysedWells, selectedWellsPool, totalWellsNum);
            }});
        viewSystem.registerJViewSourceFor(StandardsQuantifier.class, new JViewSource<StandardsQuantifier>() {
            
            @Override
            public JView get(Reference<? extends StandardsQuantifier> reference) {
                return StandardsQuantifierViewFactory.makeView(reference, analysedWells, selectedWellsPool, totalWellsNum);
            }});
       
        // The message is shown when the reference holds no quantifier the view system can display.
        FlexibleView view = new FlexibleView(model, viewSystem, true, Messages.getString("QuantifierViewFactory.no_quantifier_selected")); //$NON-NLS-1$
        
        return new FlexibleQuantGraphView(view, model, analysedWells, selectedWellsPool, totalWellsNum);
    }
    
    /**
     * Uses the FlexibleView as its only child view and component, and serves graph requests from
     * views built separately for the current quantifier type.
     */
    static class FlexibleQuantGraphView extends QuantGraphView {
        
        /**
         * One cached view per quantifier type, null until the first getGraph or getSecondaryView
         * call for that type; it is kept afterwards, so switching the model back to a type reuses
         * its view.
         */
        QuantGraphView standardsQuantifierView = null;
        QuantGraphView efficiencyQuantifierView = null;
        
        final Reference<? extends Quantifier> model;
        
        final Prop<? extends CCollection<Integer>> analysedWells;
        final Prop<Layout> selectedWellsPool;
        final Prop<Integer> totalWellsNum;
        
        
        /**
         * Create from flexible view
         * @param view
         * @param model
         * @param analysedWells
         * @param selectedWellsPool
         * @param totalWellsNum
         */
        public FlexibleQuantGraphView(FlexibleView view, Reference<? extends Quantifier> model, final Prop<? extends CCollection<Integer>> analysedWells, final Prop<Layout> selectedWellsPool, final Prop<Integer> totalWellsNum) {
            // The graph is passed to super as null because getGraph and getSecondaryView are
            // overridden to resolve it from the current model.
            super(Arrays.asList((View) view), view.getComponent(), false, null);
            this.model = model;
            this.analysedWells = analysedWells;
            this.selectedWellsPool = selectedWellsPool;
            this.totalWellsNum = totalWellsNum;
        }

        @Override
        public JView getGraph() {
            // Null is returned when there is no reference, no value prop or no quantifier set,
            // checked in that order.
            if (model == null || model.value() == null || model.value().get() == null) {
                return null;
            }
            // The instanceof check ensures the current quantifier fits the class-filtered
            // reference made for it.
            if (model.value().get() instanceof StandardsQuantifier) {
                if (standardsQuantifierView == null) {
                    standardsQuantifierView = StandardsQuantifierViewFactory.makeView(ReferenceWithClassFilter.createUnsafe(StandardsQuantifier.class, model), analysedWells, selectedWellsPool, totalWellsNum);
                }
                return standardsQuantifierView.getGraph();
            }
            if (model.value().get() instanceof EfficiencyQuantifier) {
                if (efficiencyQuantifierView == null) {
                    efficiencyQuantifierView = EfficiencyQuantifierViewFactory.makeView(ReferenceWithClassFilter.createUnsafe(EfficiencyQuantifier.class, model), analysedWells, selectedWellsPool, totalWellsNum);
                }
                return efficiencyQuantifierView.getGraph();
            }
            // Any quantifier of another class has no graph.
            return null;
        }
        
        @Override
        public JView getSecondaryView() {
            // Uses the same checks and the same caches as getGraph, so a view built by one getter
            // is reused by the other.
            if (model == null || model.value() == null || model.value().get() == null) {
                return null;
            }
            if (model.value().get() instanceof StandardsQuantifier) {
                if (standardsQuantifierView == null) {
                    standardsQuantifierView = StandardsQuantifierViewFactory.makeView(ReferenceWithClassFilter.createUnsafe(StandardsQuantifier.class, model), analysedWells, selectedWellsPool, totalWellsNum);
                }
                return standardsQuantifierView.getSecondaryView();
            }
            if (model.value().get() instanceof EfficiencyQuantifier) {
                if (efficiencyQuantifierView == null) {
                    efficiencyQuantifierView = EfficiencyQuantifierViewFactory.makeView(ReferenceWithClassFilter.createUnsafe(EfficiencyQuantifier.class, model), analysedWells, selectedWellsPool, totalWellsNum);
                }
                return efficiencyQuantifierView.getSecondaryView();
            }
            return null;
        }
    }
}
