/*
 * Builds an editable Swing view of the endpoint analysis settings held by a reference. Each
 * setting is reached through a property path from that reference, so edits in the widgets write
 * back into the settings object the reference points to. The view has two target combo boxes that
 * choose from the shared targets list, three threshold editors and three integer cycle spinners.
 * These are laid out in three JGoodies forms shown as cards titled Targets, Thresholds and Cycles.
 * Only the threshold and cycle editors are kept as sub-views of the returned CompositeView; the
 * target combos add just their components to the cards.
 */
package com.norratro.pcr.view.analysis.endpoint;

import com.norratro.pcr.analysis.endpoint.impl.EndpointAnalysisSettings;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.wells.PCRTarget;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

import org.tornetro.collection.CList;
import org.tornetro.graph.threshold.AngleThreshold;
import org.tornetro.graph.threshold.RadiusThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.PropUtils;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;

public class EndPointAnalysisSettingsViewFactory {

    /**
     * One editable property-view factory, shared by every call, builds the three threshold
     * editors.
     */
    private static final PropViewFactory VIEW_FACTORY = new PropViewFactoryEditable();
    /**
     * Builds a new view tree on every call; the targets property supplies the choices for both
     * target combos.
     */
    public static JView makeView(Reference<? extends EndpointAnalysisSettings> reference, Prop<CList<PCRTarget>> targets) {
        List<JView> subViews = new LinkedList<JView>();

        // An editable path from the reference to the first target, so picking an entry in the
        // combo stores it into the settings.
        Prop<PCRTarget> target1Prop = PathPropBuilder.editableFromRef(PCRTarget.class, reference).to(EndpointAnalysisSettings.toTarget1);
        ListComboView target1View = ListComboView.create(PCRTarget.class, targets, target1Prop);

        Prop<PCRTarget> target2Prop = PathPropBuilder.editableFromRef(PCRTarget.class, reference).to(EndpointAnalysisSettings.toTarget2);
        ListComboView target2View = ListComboView.create(PCRTarget.class, targets, target2Prop);

        // The thresholds are taken as references to the nested threshold objects rather than as
        // values, so the factory below edits one named property inside whichever threshold object
        // the path reaches.
        Reference<AngleThreshold> minAngleRef = PathPropBuilder.fromRef(AngleThreshold.class, reference).toRef(EndpointAnalysisSettings.toMinAngle);
        Reference<AngleThreshold> maxAngleRef = PathPropBuilder.fromRef(AngleThreshold.class, reference).toRef(EndpointAnalysisSettings.toMaxAngle);
        Reference<RadiusThreshold> minRadiusRef = PathPropBuilder.fromRef(RadiusThreshold.class, reference).toRef(EndpointAnalysisSettings.toMinRadius);

        Prop<Integer> earlyCycleStart = Props.editableFromRef(Integer.class, reference).to(EndpointAnalysisSettings.toEarlyCycleStart);
        Prop<Integer> earlyCycleCount = Props.editableFromRef(Integer.class, reference).to(EndpointAnalysisSettings.toEarlyCycleCount);
        Prop<Integer> endpointCycleCount = Props.editableFromRef(Integer.class, reference).to(EndpointAnalysisSettings.toEndpointCycleCount);

        // Both angle thresholds expose only their degree property for editing, and the radius
        // threshold exposes its radius.
        JView minAngleView = VIEW_FACTORY.viewFor(minAngleRef, AngleThreshold.ANGLE_IN_DEGREES);
        subViews.add(minAngleView);
        JView maxAngleView = VIEW_FACTORY.viewFor(maxAngleRef, AngleThreshold.ANGLE_IN_DEGREES);
        subViews.add(maxAngleView);
        JView minRadiusView = VIEW_FACTORY.viewFor(minRadiusRef, RadiusThreshold.RADIUS);
        subViews.add(minRadiusView);

        // The cycle start uses the one-based display variant of the spinner, while the two counts
        // below use the plain integer spinner.
        JView earlyCycleStartView = NumberPropSpinnerEditor.createOneBasedDisplayInteger(earlyCycleStart, null);
        subViews.add(earlyCycleStartView);
        JView earlyCycleCountView = NumberPropSpinnerEditor.createInteger(earlyCycleCount, null);
        subViews.add(earlyCycleCountView);
        JView endpointCycleCountView = NumberPropSpinnerEditor.createInteger(endpointCycleCount, null);
        subViews.add(endpointCycleCountView);

        FormLayout layout;
        DefaultFormBuilder builder;

        // Two preferred-height rows with a 3dlu gap between them, on the view system's standard
        // three-column layout.
        layout = new FormLayout(
                Views.getViewSystem().getStandard3ColumnDefinition(),
                "pref, 3dlu, pref");
        builder = new DefaultFormBuilder(layout);
        // Row labels are the localised names of the settings properties with a colon appended, so
        // renaming a property also changes its label lookup.
        builder.append(PropUtils.localisedName(EndpointAnalysisSettings.class, "target1") + ":");
        builder.append(target1View.getComponent());
        builder.nextRow();
        builder.append(PropUtils.localisedName(EndpointAnalysisSettings.class, "target2") + ":");
        builder.append(target2View.getComponent());
        builder.nextRow();
        JPanel targetsPanel = builder.getPanel();

        // The layout and builder variables are reused, but each section gets a new FormLayout and
        // builder, so the three panels stay independent.
        layout = new FormLayout(
                Views.getViewSystem().getStandard3ColumnDefinition(),
                "pref, 3dlu, pref, 3dlu, pref");
        builder = new DefaultFormBuilder(layout);
        builder.append(PropUtils.localisedName(EndpointAnalysisSettings.class, "minAngle") + ":");
        builder.append(minAngleView.getComponent());
        builder.nextRow();
        builder.append(PropUtils.localisedName(EndpointAnalysisSettings.class, "maxAngle") + ":");
        builder.append(maxAngleView.getComponent());
        builder.nextRow();
        builder.append(PropUtils.localisedName(EndpointAnalysisSettings.class, "minRadius") + ":");
        builder.append(minRadiusView.getComponent());
        builder.nextRow();
        JPanel thresholdsPanel = builder.getPanel();

        // Uses the same three-row spec as the thresholds form, one row for each cycle setting.
        layout = new FormLayout(
                Views.getViewSystem().getStandard3ColumnDefinition(),
                "pref, 3dlu, pref, 3dlu, pref");
        builder = new DefaultFormBuilder(layout);
        builder.append(PropUtils.localisedName(EndpointAnalysisSettings.class, "earlyCycleStart") + ":");
        builder.append(earlyCycleStartView.getComponent());
        builder.nextRow();
        builder.append(PropUtils.localisedName(EndpointAnalysisSettings.class, "earlyCycleCount") + ":");
        builder.append(earlyCycleCountView.getComponent());
        builder.nextRow();
        builder.append(PropUtils.localisedName(EndpointAnalysisSettings.class, "endpointCycleCount") + ":");
        builder.append(endpointCycleCountView.getComponent());
        builder.nextRow();
        JPanel cyclesPanel = builder.getPanel();

        // The list order sets the order in which the cards appear; the card titles are literal
        // strings rather than localised names.
        List<CardComponent> cardComponents = new ArrayList<CardComponent>();
        cardComponents.add(new CardComponent(targetsPanel, "Targets"));
        cardComponents.add(new CardComponent(thresholdsPanel, "Thresholds"));
        cardComponents.add(new CardComponent(cyclesPanel, "Cycles"));
        CardsBuilderComponent component = CardsBuilder.build(cardComponents);

        // The sub-view list keeps the order the editors were added in: the three thresholds, then
        // the three cycle spinners.
        return new CompositeView(subViews, component, false);
    }
}
