/*
 * Builds a two-card melt analysis settings panel: one card edits the target and a few settings
 * bean properties, and the other holds a table of threshold regions with add and delete buttons.
 * User-entered thresholds are read from the settings bean via the "thresholds" path. The table,
 * its renderer and the buttons all work on a calculated list that
 * AutomaticThresholdsCalculationAuto builds from the melt calls, peak temperatures, user
 * thresholds and selection index. selectIndexProp is shared by that calculation, the table
 * selection and both buttons. Adding or deleting changes the user list and moves the selection.
 * The sub-views and cards are wrapped in one CompositeView returned by getMainView.
 */
package com.norratro.pcr.view.analysis.melt.auto;

import com.norratro.pcr.analysis.melt.auto.impl.HMeltAnalysisSettingsAuto;
import com.norratro.pcr.analysis.melt.auto.impl.MeltPeakRegionAuto;
import com.norratro.pcr.analysis.melt.auto.impl.UserModifiedSignedHThresholdAuto;
import com.norratro.pcr.analysis.melt.impl.MeltCallAuto;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.wells.PCRTarget;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.graph.threshold.SignedHThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.util.PropUtils;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

/**
 * Views for settings of melt analysis
 *
 */
public class MeltAnalysisSettingsViewsAuto {

    /**
     * Composite of both cards, built once in the constructor.
     */
    private JView mainView;
    /**
     * Pairs the calculated threshold list with the shared selection index; the table is built on
     * it.
     */
    private ListAndSelectionAndValueReference<SignedHThreshold> thresholdsRef;
    /**
     * Calculated list that the table rows, the overlap renderer and the delete fallback all index
     * into.
     */
    private final Prop<CList<SignedHThreshold>> autoThresholdsProp;

    public MeltAnalysisSettingsViewsAuto(Reference<? extends HMeltAnalysisSettingsAuto> analysisSettingsRef, Prop<CList<PCRTarget>> targetsProp,
                                         Prop<Boolean> enabledProp, Prop<CList<Double>> peakTemperatures, Reference<CList<MeltCallAuto>> meltCallsRef) {
        List<JView> views = new LinkedList<JView>();


        // User thresholds reached from the current settings through the "thresholds" path; the add
        // and delete buttons modify this list, not the calculated one.
        Prop<CList<UserModifiedSignedHThresholdAuto>> thresholdsProp = PathPropBuilder.listFromRef(UserModifiedSignedHThresholdAuto.class, "thresholds", analysisSettingsRef,
                ReadOnlyProcessor.get()).to(HMeltAnalysisSettingsAuto.toThresholds);

        // Selection index shared by the calculation, the table reference and the buttons; it
        // starts at the first row.
        Prop<Integer> selectIndexProp = Props.editable("selectIndex", 0); //$NON-NLS-1$

        Prop<CList<SignedHThreshold>> autoThresholds = Props.calculatedList(SignedHThreshold.class, "autoThresholds",
                new AutomaticThresholdsCalculationAuto(meltCallsRef, peakTemperatures, thresholdsProp, selectIndexProp));

        this.autoThresholdsProp = autoThresholds;

        // A row selected in the table is written to selectIndexProp, and the row values come from
        // the calculated list.
        thresholdsRef = new ListAndSelectionAndValueReferencePAuto<>(SignedHThreshold.class, autoThresholds, selectIndexProp);

        // Columns of each threshold row are defined by MeltPeakRegionAuto.
        BeanRowView<SignedHThreshold> row = new BeanRowView<SignedHThreshold>(new MeltPeakRegionAuto());

        final SingleSelectionListTableView<SignedHThreshold> thresholdTableView = new SingleSelectionListTableView<SignedHThreshold>(
                thresholdsRef, row);

        // The order matters: index 0 stands for NEGATIVE, 1 for ZERO and 2 for POSITIVE, in both
        // the editor and the renderer.
        final Icon[] values = new Icon[]{Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "list-remove"), Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "emblems", "emblem-system"), Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "list-add")};

        final Icon warningIcon = Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "emblems", "emblem-important");
        final JComboBox editBox = new JComboBox(values);

        // SignedEnum cells are edited with an icon combo: the enum becomes an icon when editing
        // starts, and the chosen combo index becomes the enum when it ends.
        thresholdTableView.setDefaultEditor(SignedEnum.class, new DefaultCellEditor(editBox) {

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                // The value is passed to the combo as the matching icon, so the combo preselects
                // that icon.
                switch ((SignedEnum) value) {
                    case NEGATIVE:
                        return super.getTableCellEditorComponent(table, values[0], isSelected, row, column);
                    case ZERO:
                        return super.getTableCellEditorComponent(table, values[1], isSelected, row, column);
                    case POSITIVE:
                        return super.getTableCellEditorComponent(table, values[2], isSelected, row, column);
                    default:
                        return null;
                }
            }

            @Override
            public Object getCellEditorValue() {
                // The selected combo index is mapped back through the same order as the icon
                // array; no selection (-1) gives null.
                switch (editBox.getSelectedIndex()) {
                    case 0:
                        return SignedEnum.NEGATIVE;
                    case 1:
                        return SignedEnum.ZERO;
                    case 2:
                        return SignedEnum.POSITIVE;
                    default:
                        return null;
                }
            }
        });

        // A manual threshold that overlaps other regions shows a warning icon, a count and the
        // names of those regions. Otherwise the cell shows the sign's icon and tooltip with no
        // text.
        thresholdTableView.setDefaultRenderer(SignedEnum.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable jtable, Object obj,
                                                           boolean flag, boolean flag1, int row, int i1) {
                int overlapCount = 0;
                String tip = Messages.getString("MeltAnalysisSettingsViewsAuto.overlap_with"); //$NON-NLS-1$
                // The table row is used directly as an index into the calculated list, so row
                // order must match that list.
                SignedHThreshold t = autoThresholdsProp.get().get(row);

                String disp = ""; //$NON-NLS-1$
                if (t.isManual()) {
                    List<SignedHThreshold> list = autoThresholdsProp.get();

                    for (SignedHThreshold threshold : list) {
                        // Another region overlaps unless it lies wholly at or above t.maxX or
                        // wholly at or below t.minX. Example: t = [60,70]; [70,80] does not
                        // overlap because touching ends don't count, but [65,75] does.
                        if (threshold != t && !(threshold.maxX().get() >= t.maxX().get() && threshold.minX().get() >= t.maxX().get())
                                && !(threshold.maxX().get() <= t.minX().get() && threshold.minX().get() <= t.minX().get())) {
                            // Commas go only between names, so a single overlap lists just one
                            // quoted name.
                            if (overlapCount > 0) {
                                tip += " , "; //$NON-NLS-1$

                            }
                            tip += "\"" + threshold.name().get() + "\""; //$NON-NLS-1$ //$NON-NLS-2$

                            overlapCount++;

                        }
                    }
                }
                // The warning replaces the sign icon and tooltip; it is never shown for a
                // non-manual row, because overlapCount stays 0.
                if (overlapCount > 0) {
                    setIcon(warningIcon);
                    setToolTipText(tip);

                    // One overlap uses its own message; for example, three overlaps give "3"
                    // followed by the n_overlaps text.
                    if (overlapCount == 1) {
                        disp = Messages.getString("MeltAnalysisSettingsViewsAuto.one_overlap"); //$NON-NLS-1$

                    } else {
                        disp = overlapCount + Messages.getString("MeltAnalysisSettingsViewsAuto.n_overlaps"); //$NON-NLS-1$

                    }


                } else {
                    // With no overlaps disp stays empty, so the cell shows only the sign icon and
                    // its tooltip.
                    switch ((SignedEnum) obj) {
                        case NEGATIVE:
                            setIcon(values[0]);
                            setToolTipText(Messages.getString("MeltAnalysisSettingsViewsAuto.ignore_peaks_in_range")); //$NON-NLS-1$
                            break;
                        case ZERO:
                            setIcon(values[1]);
                            setToolTipText(Messages.getString("MeltAnalysisSettingsViewsAuto.default_no_influence_on_peak_finding_in_range")); //$NON-NLS-1$
                            break;
                        case POSITIVE:
                            setIcon(values[2]);
                            setToolTipText(Messages.getString("MeltAnalysisSettingsViewsAuto.find_extra_peaks_in_range")); //$NON-NLS-1$
                            break;
                    }
                }
                // The computed text is passed in place of the enum, so the cell text is the
                // overlap message or empty.
                return super.getTableCellRendererComponent(jtable, disp, flag, flag1, row, i1);
            }
        });

        views.add(thresholdTableView);

        // The buttons view is registered with the composite, and its component goes into the
        // manual-areas card.
        JView listButtons = makeListButtons(selectIndexProp, thresholdsProp, autoThresholdsProp);
        views.add(listButtons);

        // The table is scrolled inside its card, and its form row grows from 120px.
        JScrollPane scroll = new JScrollPane(thresholdTableView.getComponent());

        scroll.setPreferredSize(new Dimension(100, 100));

        // Target property bound to the settings bean; both combos below edit this one property.
        Prop<PCRTarget> targetProp = PathPropBuilder.editableFromRef(PCRTarget.class, analysisSettingsRef).to(HMeltAnalysisSettingsAuto.toTarget);
        ListComboView<PCRTarget> targetCombo = ListComboView.create(PCRTarget.class, targetsProp, targetProp);
        views.add(targetCombo);

        // A second combo over the same lists, because a Swing component can belong to only one
        // container and each card needs its own.
        ListComboView<PCRTarget> targetComboTabs = ListComboView.create(PCRTarget.class, targetsProp, targetProp);
        views.add(targetComboTabs);

        //edit some properties of the analysis settings bean
        List<String> properties = Arrays.asList(new String[]{"negateDerivative", "minSmoothFactor", "STNRatio",});

        //Descriptions for properties
        Map<String, String> descriptions = new TreeMap<String, String>();
        // Only minSmoothFactor gets a description; the other listed properties have none.
        descriptions.put("minSmoothFactor", Messages.getString("MeltAnalysisSettingsViewsAuto.noise_above_frequency_removed"));

        // Editor for the three listed bean properties of the current settings.
        BeanEditor bEditor = BeanEditor.create(analysisSettingsRef, properties, descriptions);

        //Arrange some components in a form
        FormLayout layout = new FormLayout(
                Views.getViewSystem().getStandard3ColumnDefinition(),
                "pref, 3dlu, pref, " +
                        "7dlu, pref ," +
                        "7dlu,pref," +
                        "7dlu, pref");

        // First card: target label and combo in row 1, the bean editor across all columns in row
        // 3, and a centred warning label in row 5.
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        CellConstraints cc = new CellConstraints();

        builder.addLabel(PropUtils.localisedName(HMeltAnalysisSettingsAuto.class, "target") + ":", cc.xy(1, 1)); //$NON-NLS-1$ //$NON-NLS-2$
        builder.add(targetCombo.getComponent(), cc.xy(3, 1));
        builder.add(bEditor.getComponent(), cc.xyw(1, 3, 3));

        builder.add(new JLabel(Messages.getString("MeltAnalysisSettingsViewsAuto.obsolete_warning"), SwingConstants.CENTER), cc.xyw(1, 5, 3)); //$NON-NLS-1$

        JPanel panel0 = builder.getPanel();

        FormLayout layout1 = new FormLayout(
                Views.getViewSystem().getStandard3ColumnDefinition(),
                "pref, 3dlu, " +
                        "fill:120px:grow, 3dlu, pref");

        // Second card: target combo in row 1, the growing scrolled table in row 3 and the buttons
        // in row 5.
        DefaultFormBuilder builder1 = new DefaultFormBuilder(layout1);
        CellConstraints cc1 = new CellConstraints();

        builder1.addLabel(PropUtils.localisedName(HMeltAnalysisSettingsAuto.class, "target") + ":", cc1.xy(1, 1)); //$NON-NLS-1$ //$NON-NLS-2$
        builder1.add(targetComboTabs.getComponent(), cc1.xy(3, 1));
        builder1.add(scroll, cc1.xyw(1, 3, 3));
        builder1.add(listButtons.getComponent(), cc1.xyw(1, 5, 3));

        JPanel panel1 = builder1.getPanel();

        // Arrange the two cards
        List<CardComponent> cards = new ArrayList<>();
        // Card order: automatic settings first, manual peak areas second.
        cards.add(new CardComponent(panel0,
                Messages.getString("MeltAnalysisSettingsViewsAuto.auto_settings"))); //$NON-NLS-1$
        cards.add(new CardComponent(panel1,
                Messages.getString("MeltAnalysisSettingsViewsAuto.manual_peak_areas"))); //$NON-NLS-1$
        CardsBuilderComponent comp = CardsBuilder.build(cards);

        // Collects the sub-views with the cards component as the main view.
        mainView = new CompositeView<>(views, comp, false);

    }

    /**
     * Builds centred Add and Delete buttons. Add appends a user threshold placed in a gap between
     * regions and selects it. Delete removes the selected user threshold, or, for a selection
     * outside the user list, can set the calculated row's sign to NEGATIVE.
     */
    private JView makeListButtons(final Prop<Integer> selectIndex, final Prop<CList<UserModifiedSignedHThresholdAuto>> thresholdsProp,
                                  final Prop<CList<SignedHThreshold>> autoThresholdsProp) {

        List<JView> buttons = new LinkedList<JView>();

        Icon add = Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "list-add"); //$NON-NLS-1$ //$NON-NLS-2$
        Icon del = Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "list-remove"); //$NON-NLS-1$ //$NON-NLS-2$

        final JButton addButtonJ = new JButton(Messages.getString("MeltAnalysisSettingsViewsAuto.add_button"), add); //$NON-NLS-1$
        final JButton delButtonJ = new JButton(Messages.getString("MeltAnalysisSettingsViewsAuto.delete_button"), del); //$NON-NLS-1$

        addButtonJ.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Creates the user list on the first add.
                if (thresholdsProp.get() == null) {
                    thresholdsProp.set(new CListDefault<UserModifiedSignedHThresholdAuto>());
                }

                double newMin;
                double newMax;
                // With no calculated regions there is no gap to find, so a default threshold is
                // added and selected.
                if (autoThresholdsProp == null || autoThresholdsProp.get() == null || autoThresholdsProp.get().size() <= 0) {
                    thresholdsProp.get().add(new UserModifiedSignedHThresholdAuto());
                    selectIndex.set(thresholdsProp.get().size() - 1);
                    return;
                } else {

                    //Put it in the middle of the closest gap above the first region
                    newMin = autoThresholdsProp.get().get(0).maxX().get();
                    // The search starts at the first region's top; infinity means no region above
                    // it has been found yet.
                    newMax = Double.POSITIVE_INFINITY;

                    // A single region gets a neighbour one to two units above it; for example,
                    // maxX 72 gives [73,74].
                    if (autoThresholdsProp.get().size() == 1) {
                        newMin = autoThresholdsProp.get().get(0).maxX().get() + 1.0;
                        newMax = autoThresholdsProp.get().get(0).maxX().get() + 2.0;
                    } else {
                        // Keeps the lowest minX strictly above newMin, which is the upper edge of
                        // the nearest gap above the first region.
                        for (SignedHThreshold threshold1 : autoThresholdsProp.get()) {
                            if (threshold1.minX().get() < newMax && threshold1.minX().get() > newMin) {
                                newMax = threshold1.minX().get();
                            }
                        }

                        // No region starts above the first one, so the same one-to-two-unit offset
                        // is used.
                        if (Double.isInfinite(newMax)) {
                            newMin = autoThresholdsProp.get().get(0).maxX().get() + 1.0;
                            newMax = autoThresholdsProp.get().get(0).maxX().get() + 2.0;
                        } else {
                            // The new region is centred in the gap and is two fifths of its width;
                            // for example, the gap 70..80 gives mid 75, delta 10 and the region
                            // [73,77].
                            double newMid = (newMin + newMax) / 2.0;
                            double delta = newMax - newMin;
                            newMin = newMid - delta / 5.0;
                            newMax = newMid + delta / 5.0;
                        }
                    }
                }

                // Named from the "manual" message plus the new count, so with two existing user
                // entries the suffix is 3. It starts with value 0.0 and sign ZERO.
                thresholdsProp.get().add(new UserModifiedSignedHThresholdAuto(Messages.getString("MeltAnalysisSettingsViewsAuto.manual") + (1 + thresholdsProp.get().size()), newMin, newMax, 0.0, SignedEnum.ZERO, -1)); //$NON-NLS-1$

                // Selects the index of the just-appended entry in the user list.
                selectIndex.set(thresholdsProp.get().size() - 1);
            }
        });

        delButtonJ.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                // Nothing to delete when there is no user list.
                if (thresholdsProp == null || thresholdsProp.get() == null) {
                    return;
                }
                // An empty user list, or a selection at or past its end, makes the index refer to
                // the calculated list, so the row is excluded instead of removed.
                if (thresholdsProp.get().size() <= 0 || selectIndex.get() >= thresholdsProp.get().size()) {
                    //if it is not manual, give them an explanation
                    Object[] options = {Messages.getString("MeltAnalysisSettingsViewsAuto.cancel"), //$NON-NLS-1$
                            Messages.getString("MeltAnalysisSettingsViewsAuto.exclude")}; //$NON-NLS-1$

                    // The exclude option is the default; Cancel, or closing the dialog (result
                    // -1), leaves everything unchanged.
                    int n = JOptionPane.showOptionDialog(delButtonJ,
                            Messages.getString("MeltAnalysisSettingsViewsAuto.deletion_message"), //$NON-NLS-1$
                            Messages.getString("MeltAnalysisSettingsViewsAuto.deletion_title"), //$NON-NLS-1$
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
                    if (n == 1) {
                        // Sets the calculated row's sign to NEGATIVE, which the renderer shows
                        // with its ignore-peaks tooltip.
                        autoThresholdsProp.get().get(selectIndex.get()).sign().set(SignedEnum.NEGATIVE);
                    }

                    return;
                }

                // Casting to int selects remove by index rather than remove by object; the
                // selection then resets to the first row.
                thresholdsProp.get().remove((int) selectIndex.get());
                selectIndex.set(0);
            }
        });

        // Because the row count is nonzero, GridLayout ignores the column count and gives the two
        // buttons equal width.
        JPanel panel = new JPanel(new GridLayout(1, 4, 3, 3));
        panel.add(addButtonJ);
        panel.add(delButtonJ);
        panel.setOpaque(false);

        // Growing columns on both sides centre the button panel; nextColumn skips the left one so
        // that append puts the panel in the middle.
        FormLayout layout = new FormLayout("fill:0dlu:grow, pref, fill:0dlu:grow");

        DefaultFormBuilder builder = new DefaultFormBuilder(layout);

        builder.nextColumn();
        builder.append(panel);
        JPanel rightPanel = builder.getPanel();
        rightPanel.setOpaque(false);
        // Wraps the centred panel as a view with an empty sub-view list.
        JView right = new CompositeView<>(buttons, rightPanel, false);
        return right;
    }

    public JView getMainView() {
        return mainView;
    }

    public ListAndSelectionAndValueReference<SignedHThreshold> getThresholdsReference() {
        return this.thresholdsRef;
    }

    /**
     * Returns the calculated list, not the user-entered list.
     */
    public Prop<CList<SignedHThreshold>> getThresholdsProp() {
        return this.autoThresholdsProp;
    }

}
