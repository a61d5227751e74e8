/*
 * Builds Swing editors for an FP dye settings reference. The main view stacks a bean editor for
 * all settings, an auto check box, and an OptionView. The OptionView switches between an automatic
 * panel holding the two SNR fields and a manual panel holding the values of the quantification and
 * positive thresholds. It reads the auto flag through a read-only property, so only the check box
 * edits that flag. Each builder collects the sub-views it creates into a keepAlive list and hands
 * the list to a CompositeView together with the panel. SOURCE exposes makeView as a JViewSource.
 */
package com.norratro.pcr.view.analysis.fp;

import com.norratro.pcr.analysis.IntensityThreshold;
import com.norratro.pcr.analysis.cq.fp.impl.FPDyeSettings;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.reference.Reference;
import org.tornetro.util.PropUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.OptionView;

public class FPDyeSettingsViewFactory {

    /**
     * Column spec shared by the bean editor and both sub-panels: a right-aligned growing label
     * column, a gap, and an 80px field column; the outer form uses 100px instead.
     */
    static final String layoutString = "right:pref:grow, $lcgap, 80px";
    /** Source using default factory. */
    private static final JViewSource<FPDyeSettings> SOURCE = new JViewSource<FPDyeSettings>() {

        @Override
        public JView get(Reference<? extends FPDyeSettings> settings) {
            // Builds a new view on every call; nothing is cached per reference.
            return makeView(settings);
        }
    };
    /** View factory used for leaf-view construction. */
    private static final PropViewFactory VIEW_FACTORY =
            new PropViewFactoryEditable();

    /** Source using default factory. */
    public static final JViewSource<FPDyeSettings> source() {
        return SOURCE;
    }

    /**
     * @param settings of e.g. analysis settings, to build a view for
     * @return a view presenting the given settings reference
     * @see FPDyeSettings
     */
    public static JView makeView(
            Reference<? extends FPDyeSettings> settings) {
        // The views are added here so the returned CompositeView keeps them referenced for as long
        // as it lives.
        List<Object> keepAlive = new LinkedList<Object>();

        // Auto switch
        Prop<Boolean> autoProp = PathPropBuilder.fromRef(Boolean.class, "auto",
                settings, ReadOnlyProcessor.<Boolean>get()).to(FPDyeSettings.toAuto);

        // Auto check-box
        JView autoToggleView = VIEW_FACTORY.viewFor(settings, FPDyeSettings.AUTO);
        keepAlive.add(autoToggleView);

        // Display automatic/manual views
        OptionView optionView = new OptionView(autoProp,
                makeAutoView(settings), makeManualView(settings));
        // Both the automatic and the manual panels are built now; autoProp only decides which one
        // is shown.
        keepAlive.add(optionView);

        // Edit all settings
        BeanEditor settingsEditor = BeanEditor.create(settings, layoutString);

        // Assemble
        FormLayout layout = new FormLayout("right:pref:grow, $lcgap, 100px",
                "pref, 3dlu, pref, 5dlu, pref, 3dlu, pref, 3dlu, pref");
        // The odd rows hold content: row 1 is the cycle settings separator, row 3 the bean editor,
        // row 5 the thresholds separator, row 7 the check box and row 9 the option view; the even
        // rows are gaps.
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        CellConstraints cc = new CellConstraints();

        builder.addSeparator(Messages.getString("FPDyeSettingsViewFactory.cycle_settings"), //$NON-NLS-1$
                cc.xyw(1, 1, 3));
        builder.add(settingsEditor.getComponent(), cc.xyw(1, 3, 3));
        
        builder.addSeparator(Messages.getString("FPDyeSettingsViewFactory.thresholds"), //$NON-NLS-1$
                cc.xyw(1, 5, 3));
        
        // Placed only in the field column, with no label, so the check box lines up with the
        // editor fields above it.
        builder.add(autoToggleView.getComponent(), cc.xy(3, 7));
        builder.add(optionView.getComponent(), cc.xyw(1, 9, 3));

        JPanel panel = builder.getPanel();

        return new CompositeView<FPDyeSettings>(keepAlive, panel, false);
    }

    /**
     *
     * @param settings to build a view for
     * @return a view for the manual thresholds part of the settings
     */
    public static JView makeManualView(
            Reference<? extends FPDyeSettings> settings) {
        // The threshold values live in nested IntensityThreshold objects, so the references are
        // derived by path from the settings and edited through CoordinateThreshold.VALUE.
        List<Object> keepAlive = new LinkedList<Object>();


        // Get references
        Reference<IntensityThreshold> qtRef = PathPropBuilder.fromRef(
                IntensityThreshold.class, settings).toRef(FPDyeSettings.toQuantThreshold);
        Reference<IntensityThreshold> ptRef = PathPropBuilder.fromRef(
                IntensityThreshold.class, settings).toRef(FPDyeSettings.toPositiveThreshold);

        // Get views
        JView qtView = VIEW_FACTORY.viewFor(qtRef, CoordinateThreshold.VALUE);
        JView ptView = VIEW_FACTORY.viewFor(ptRef, CoordinateThreshold.VALUE);

        // Keep all view references
        keepAlive.add(qtView);
        keepAlive.add(ptView);

        // Place in form
        FormLayout layout = new FormLayout(layoutString, "pref, 3dlu, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);

        // Labels are the localized property names with a colon appended, each followed by its
        // field in the next column.
        builder.append(
                PropUtils.localisedName(FPDyeSettings.class, "quantThreshold") + ":");
        builder.append(qtView.getComponent());
        builder.nextRow();
        builder.append(
                PropUtils.localisedName(FPDyeSettings.class, "positiveThreshold") + ":");
        builder.append(ptView.getComponent());

        JPanel panel = builder.getPanel();

        return new CompositeView<FPDyeSettings>(keepAlive, panel, false);
    }

    /**
     *
     * @param settings to build a view for
     * @return a view for the automatic settings part of the settings
     */
    public static JView makeAutoView(
            Reference<? extends FPDyeSettings> settings) {
        // Unlike the manual panel, the SNR values are properties of the settings themselves, so
        // the editors bind straight to the settings reference.
        List<Object> keepAlive = new LinkedList<Object>();

        // Get views
        JView qtSnrView = VIEW_FACTORY.viewFor(settings, FPDyeSettings.QUANT_SNR);
        JView ptSnrView = VIEW_FACTORY.viewFor(settings, FPDyeSettings.POSITIVE_SNR);

        // Keep all view references
        keepAlive.add(qtSnrView);
        keepAlive.add(ptSnrView);

        // Place in form
        FormLayout layout = new FormLayout(layoutString, "pref, 3dlu, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);

        builder.append(PropUtils.localisedName(
                FPDyeSettings.class, "quantSNR") + ":");
        builder.append(qtSnrView.getComponent());
        builder.nextRow();
        builder.append(PropUtils.localisedName(FPDyeSettings.class, "positiveSNR") + ":");
        builder.append(ptSnrView.getComponent());

        JPanel panel = builder.getPanel();

        return new CompositeView<FPDyeSettings>(keepAlive, panel, false);
    }
}
