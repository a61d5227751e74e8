/*
 * Builds the dye calibration settings panel. Spinners and checkboxes bound to the settings
 * reference edit its cycle ranges and, in god mode, extra correction parameters. A "Use wells"
 * combo links one sample name to the per-well dye flags, and two tasks keep the combo and the
 * flags consistent. One task pushes a chosen name onto the flags; the other infers the name from
 * the flags, or drops it, when wells or flags change. Each created editor goes into one list,
 * which is returned with both task executors as a single scrollable composite view.
 */
package com.norratro.pcr.view.analysis.fsodyecal;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalAnalysisSettingsAuto;
import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalWellAuto;
import com.norratro.pcr.analysis.fsodyecal.impl.TubeBleachCorrection;
import com.norratro.pcr.wells.Well;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.util.PropUtils;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.HidingView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;
import org.tornetro.view.primitive.impl.StringPropTextFieldEditor;

/**
 * Holds only the static factory method and no instance state.
 */
public class FSODyeCalAnalysisSettingsViewFactoryAuto {

    /**
     * Create the dye and cycle selection view giving access to the selected cycles and wells
     * @param auto {@link FSODyeCalAnalysisSettingsAuto} to get/set values
     * @param wells all the wells
     * @param FSOwells the dye calibration wells, in the same order as the wells
     * @return the {@link JView} representing the view
     */
    public static JView makeDyeCycleView(final Reference<? extends FSODyeCalAnalysisSettingsAuto> auto,
                                         final Prop<CList<Well>> wells, final Prop<CList<FSODyeCalWellAuto>> FSOwells) {

        // Every editor and sub-view created below is added here, and the list becomes the child
        // views of the returned composite. Their components are placed in the forms separately,
        // further down.
        List<View> debugViews = new LinkedList<View>();
        //=====================================================================
        //  DYE and CYCLE PROPERTIES

        //-------------------------------
        // Start and count properties for dye cycles
        Prop<Integer> propDyeCycleStart = Props.editableFromRef(Integer.class, auto)
                .to(FSODyeCalAnalysisSettingsAuto.toDyeCycleStart);
        Prop<Integer> propDyeCycleCount = Props.editableFromRef(Integer.class, auto)
                .to(FSODyeCalAnalysisSettingsAuto.toDyeCycleCount);

        // Start and count properties for background cycles
        Prop<Integer> propBgCycleStart = Props.editableFromRef(Integer.class, auto)
                .to(FSODyeCalAnalysisSettingsAuto.toBgCycleStart);
        Prop<Integer> propBgCycleCount = Props.editableFromRef(Integer.class, auto)
                .to(FSODyeCalAnalysisSettingsAuto.toBgCycleCount);


        //-------------------------------
        // Start and count editors for dye cycles in the panel we're building
        NumberPropSpinnerEditor<Integer> editBgCycleStart = NumberPropSpinnerEditor
                .createOneBasedDisplayInteger(propBgCycleStart, null);
        NumberPropSpinnerEditor<Integer> editBgCycleCount = NumberPropSpinnerEditor
                .createInteger(propBgCycleCount, null);
        NumberPropSpinnerEditor<Integer> editDyeCycleStart = NumberPropSpinnerEditor
                .createOneBasedDisplayInteger(propDyeCycleStart, null);
        NumberPropSpinnerEditor<Integer> editDyeCycleCount = NumberPropSpinnerEditor
                .createInteger(propDyeCycleCount, null);

        debugViews.add(editBgCycleStart);
        debugViews.add(editBgCycleCount);
        debugViews.add(editDyeCycleStart);
        debugViews.add(editDyeCycleCount);

        // This one flag drives both the checkbox below and the HidingView that wraps the four
        // cycle spinners.
        Prop<Boolean> useDefaultCycles = Props.editableFromRef(Boolean.class, auto)
                .to(FSODyeCalAnalysisSettingsAuto.toUseDefaultCycles);

        // The checkbox label is a fixed property holding the localised name of the
        // useDefaultCycles setting.
        BooleanPropCheckboxEditor editUseDefaultCycles = BooleanPropCheckboxEditor.create(useDefaultCycles,
                Props.create("useDefaultCyclesName",
                        PropUtils.localisedName(FSODyeCalAnalysisSettingsAuto.class, "useDefaultCycles")));
        debugViews.add(editUseDefaultCycles);

        //CList of sample names with (manual selection) and all names (skipping null)


        final Prop<CList<String>> sampleNames = Props.calculatedList(
                String.class, "uniqueSampleNames", new uniqueSampleNames(wells));

        // Combo entries come from uniqueSampleNames, which recalculates whenever wells changes. It
        // yields the default entry first, then the sorted distinct sample names, each prefixed
        // with "all ". For example, wells named S2, S1, S2 give (manual selection), all S1, all
        // S2. The selection starts at a literal equal to uniqueSampleNames.DEFAULT_STRING.
        final Prop<String> uniqueSampleNamesSelected = Props.editable("uniqueSampleNamesSelected", "(manual selection)");

        // The combo writes straight into uniqueSampleNamesSelected, so a user's choice reaches
        // both tasks below through that property.
        ListComboView sampleNameView = ListComboView.create(String.class, sampleNames, uniqueSampleNamesSelected);

        // Runs whenever the selection, the calibration wells or the name list changes. FSOwells is
        // read at the same index as wells, so the two lists must match in length and order.
        Task task = BuildTask.on(uniqueSampleNamesSelected, FSOwells, sampleNames)
                .withResponse(new CancellableResponse() {
                    public void respond(AtomicBoolean cancel) {
                        // Setting selected name based on dye...
                        if (uniqueSampleNamesSelected.get().equals(uniqueSampleNames.DEFAULT_STRING)) {
                            // With the default entry selected, this branch only tries to pick a
                            // name, and it holds the Props lock while reading the lists.
                            Props.acquire();
                            try {
                                // Size 2 means the default entry plus exactly one distinct sample
                                // name. For example, [(manual selection), all NTC] selects all
                                // NTC, but only when no calibration well has its dye flag set, so
                                // wells already flagged by hand keep the manual entry.
                                if (sampleNames.get().size() == 2) {
                                    boolean clear = true;
                                    for (int i = 0; i < wells.get().size(); i++) {
                                        if (FSOwells.get().get(i).dye().get()) {
                                            clear = false;
                                            break;
                                        }
                                    }
                                    if (clear) {
                                        // Changing the selection fires this task again, and that
                                        // run takes the name branch below and marks the matching
                                        // wells.
                                        uniqueSampleNamesSelected.set(sampleNames.get().get(1));
                                    }
                                }
                            } finally {
                                Props.release() ;
                            }
                            // Returning here keeps the default entry from reaching the
                            // prefix-stripping code below.
                            return;
                        }
                        // Setting FSOwell's dye based on selected name
                        Props.acquire();
                        try {
                            // Strips the "all " prefix, so "all NTC" becomes "NTC". Past the early
                            // return, the selection is one of the prefixed names.
                            String struName = uniqueSampleNamesSelected.get()
                                    .substring(uniqueSampleNames.PREFIX.length());
                            // Named wells whose sample name equals the selection get dye true, and
                            // every other named well gets false. Wells lacking a sample or a name
                            // keep their current flag.
                            for (int j = 0; j < wells.get().size(); j++) {
                                Well well = wells.get().get(j);
                                FSODyeCalWellAuto FSOwell = FSOwells.get().get(j);
                                if ((well.sample() != null) && (well.sample().get() != null) &&
                                        (well.sample().get().name() != null) &&
                                        (well.sample().get().name().get() != null)) {
                                    if (well.sample().get().name().get().equals(struName)) {
                                        // A flag is written only when it differs, so wells already
                                        // in the right state are not set again.
                                        if (!FSOwell.dye().get()) {
                                            FSOwell.dye().set(true);
                                        }
                                    } else if (FSOwell.dye().get()) {
                                        FSOwell.dye().set(false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Abandon the update if the wells change underneath us
                        } finally {
                            // Released in finally, so the lock is freed even when the update is
                            // abandoned by the catch.
                            Props.release() ;
                        }
                    }
                });

        // Both executors go into this list, which the returned view stores in its taskExe field.
        List<TaskExecutor> taskExes = new LinkedList<TaskExecutor>();
        taskExes.add(new TaskExecutor(task));

        // Runs when wells or their calibration flags change, and moves the selection to match the
        // flags. This is the reverse direction of the first task.
        Task reTask = BuildTask.on(FSOwells, wells)
                .withResponse(new CancellableResponse() {
                    public void respond(AtomicBoolean cancel) {
                        // Cleared as soon as some name is found whose wells carry exactly the
                        // current dye flags.
                        boolean shouldSetDefault = true;

                        // In default mode, latch onto the first name, in sorted order, whose
                        // pattern matches: every well with that name flagged and every other named
                        // well unflagged. Wells without a sample name are ignored. For example,
                        // wells A:S1, B:S2, C:S1 with A and C flagged select all S1.
                        if (uniqueSampleNamesSelected.get().equals(uniqueSampleNames.DEFAULT_STRING)) {
                            if ((sampleNames != null) && (sampleNames.get() != null) &&
                                    (wells != null) && (wells.get() != null)) {
                                // Index 0 is the default entry, so candidates start at 1.
                                for (int i = 1; i < sampleNames.get().size(); i++) {
                                    String struName = sampleNames.get().get(i)
                                            .substring(uniqueSampleNames.PREFIX.length());
                                    boolean subChecked = true;
                                    for (int j = 0; j < wells.get().size(); j++) {
                                        Well well = wells.get().get(j);
                                        FSODyeCalWellAuto FSOwell = FSOwells.get().get(j);
                                        if ((well.sample() != null) && (well.sample().get() != null) &&
                                                (well.sample().get().name() != null) &&
                                                (well.sample().get().name().get() != null)) {
                                            if (well.sample().get().name().get().equals(struName)) {
                                                if (!FSOwell.dye().get()) {
                                                    subChecked = false;
                                                }
                                            } else {
                                                if (FSOwell.dye().get()) {
                                                    subChecked = false;
                                                }
                                            }
                                        }
                                    }
                                    // The first match wins, and with no match the selection stays
                                    // at the default entry. The new selection fires the first
                                    // task, which finds every flag already correct and writes
                                    // nothing.
                                    if (subChecked) {
                                        shouldSetDefault = false;
                                        // "Latch" to this name
                                        uniqueSampleNamesSelected.set(sampleNames.get().get(i));
                                        break;
                                    }
                                }
                            }
                        } else {
                            // A name is already selected. It is kept if its pattern still holds,
                            // and here any well without a sample name counts as a mismatch.
                            if ((wells != null) && (wells.get() != null)) {
                                String struName = uniqueSampleNamesSelected.get()
                                        .substring(uniqueSampleNames.PREFIX.length());
                                boolean subChecked = true;
                                for (int j = 0; j < wells.get().size(); j++) {
                                    Well well = wells.get().get(j);
                                    FSODyeCalWellAuto FSOwell = FSOwells.get().get(j);
                                    if ((well.sample() != null) && (well.sample().get() != null) &&
                                            (well.sample().get().name() != null) &&
                                            (well.sample().get().name().get() != null)) {
                                        if (well.sample().get().name().get().equals(struName)) {
                                            if (!FSOwell.dye().get()) {
                                                subChecked = false;
                                            }
                                        } else {
                                            if (FSOwell.dye().get()) {
                                                subChecked = false;
                                            }
                                        }
                                    } else {
                                        subChecked = false;
                                    }
                                }
                                if (subChecked) {
                                    shouldSetDefault = false;
                                } else {
                                    // The selection no longer fits, so every name is tried again.
                                    // In this search an unnamed well fails a candidate only when
                                    // its dye flag is set. For example, with A:S1, B:S2, C:S1 and
                                    // all S1 selected, unflagging C fails both all S1 and all S2.
                                    if ((sampleNames != null) && (sampleNames.get() != null)) {
                                        for (int i = 1; i < sampleNames.get().size(); i++) {
                                            String subStruName = sampleNames.get().get(i)
                                                    .substring(uniqueSampleNames.PREFIX.length());
                                            subChecked = true;
                                            for (int j = 0; j < wells.get().size(); j++) {
                                                Well well = wells.get().get(j);
                                                FSODyeCalWellAuto FSOwell = FSOwells.get().get(j);
                                                if ((well.sample() != null) && (well.sample().get() != null) &&
                                                        (well.sample().get().name() != null) &&
                                                        (well.sample().get().name().get() != null)) {
                                                    if (well.sample().get().name().get().equals(subStruName)) {
                                                        if (!FSOwell.dye().get()) {
                                                            subChecked = false;
                                                        }
                                                    } else {
                                                        if (FSOwell.dye().get()) {
                                                            subChecked = false;
                                                        }
                                                    }
                                                } else {
                                                    if (FSOwell.dye().get()) {
                                                        subChecked = false;
                                                    }
                                                }
                                            }
                                            if (subChecked) {
                                                shouldSetDefault = false;
                                                // "Latch" to this name
                                                uniqueSampleNamesSelected.set(sampleNames.get().get(i));
                                                break;
                                            }
                                        }
                                    }
                                    // No candidate matched the flags, so the selection returns to
                                    // the manual entry.
                                    if (shouldSetDefault) {
                                        uniqueSampleNamesSelected.set(uniqueSampleNames.DEFAULT_STRING);
                                    }
                                }
                            } else {
                                // Without a wells list there is nothing to compare, so the
                                // selection is reset to the manual entry.
                                uniqueSampleNamesSelected.set(uniqueSampleNames.DEFAULT_STRING);
                            }
                        }
                    }
                });

        taskExes.add(new TaskExecutor(reTask));


        //=====================================================================
        //  LAYOUT

        // All views/editors should now have been created, so we can now construct a panel
        // to hold them.
        FormLayout layout = new FormLayout(
                Views.getViewSystem().getStandard3ColumnDefinition(),
                "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");


        //-------------------------------
        // Add separate dye and cycle panels

        // Cycle view is a panel with start and count numbers
        DefaultFormBuilder bCycleBuilder = new DefaultFormBuilder(layout);
        // Four label and editor pairs, matching the four pref rows declared in layout: background
        // start and count, then dye start and count.
        bCycleBuilder.append(PropUtils.localisedName(FSODyeCalAnalysisSettingsAuto.class, "bgCycleStart") + ":");
        bCycleBuilder.append(editBgCycleStart.getComponent());
        bCycleBuilder.nextRow(); // Next row on form
        bCycleBuilder.append(PropUtils.localisedName(FSODyeCalAnalysisSettingsAuto.class, "bgCycleCount") + ":");
        bCycleBuilder.append(editBgCycleCount.getComponent());
        bCycleBuilder.nextRow(); // Next row on form
        bCycleBuilder.append(PropUtils.localisedName(FSODyeCalAnalysisSettingsAuto.class, "dyeCycleStart") + ":");
        bCycleBuilder.append(editDyeCycleStart.getComponent());
        bCycleBuilder.nextRow(); // Next row on form
        bCycleBuilder.append(PropUtils.localisedName(FSODyeCalAnalysisSettingsAuto.class, "dyeCycleCount") + ":");
        bCycleBuilder.append(editDyeCycleCount.getComponent());
        bCycleBuilder.nextRow(); // Next row on form

        // The finished cycle panel is wrapped so that its visibility follows useDefaultCycles.
        JPanel defaultCyclesPanel = bCycleBuilder.getPanel();
        HidingView dyeOptionsView = new HidingView(useDefaultCycles, false,
                defaultCyclesPanel);

        // The HidingView is registered as a child view, and its component is also placed in the
        // settings form below.
        debugViews.add(dyeOptionsView);
        //=====================================================================
        //  SETTINGS PANEL LAYOUT
        FormLayout wellLayout = new FormLayout(
                Views.getViewSystem().getStandard3ColumnDefinition(),
                "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");

        // wellLayout declares nine pref rows. Three are always filled below, and the other six are
        // used only in god mode.
        DefaultFormBuilder builder = new DefaultFormBuilder(wellLayout);

        // An empty label fills the label column so the checkbox lands in the editor column.
        builder.append(new JLabel());
        builder.append(editUseDefaultCycles.getComponent());
        builder.nextRow();
        // The hideable cycle panel spans three columns rather than sitting in a single editor
        // cell.
        builder.append(dyeOptionsView.getComponent(), 3);
        builder.nextRow();

        // This row hosts the sample-name combo built above; picking an entry here drives the first
        // task.
        builder.append("Use wells");
        builder.append(sampleNameView.getComponent(), 1);
        builder.nextRow();

        // Extra parameters, only shown in god mode
        if (PCR.godModeEnabled()) {
            // The six god-mode editors exist only when god mode is on; otherwise their settings
            // are left as they are. This combo offers every TubeBleachCorrection constant, and its
            // selection is bound to the settings' bleach correction.
            Prop<CList<TubeBleachCorrection>> bleachCorrections = Props.createList(TubeBleachCorrection.class,
                    "bleachCorr", new CListDefault(Arrays.asList(TubeBleachCorrection.values())));

            Prop<TubeBleachCorrection> selectedBleachCorrection = Props.editableFromRef(TubeBleachCorrection.class, auto)
                    .to(FSODyeCalAnalysisSettingsAuto.toTubeBleachCorrection);
            ListComboView bleachView = ListComboView.create(TubeBleachCorrection.class,
                    bleachCorrections, selectedBleachCorrection);
            builder.append("Tube bleach correction");
            builder.append(bleachView.getComponent(), 1);
            builder.nextRow();


            // Amplitude factor and concentration use the double spinner factory, bound to the
            // settings like the other fields.
            Prop<Double> amplitudeCorr = Props.editableFromRef(Double.class, auto)
                    .to(FSODyeCalAnalysisSettingsAuto.toAmplitudeCorrection);
            NumberPropSpinnerEditor<Double> editAmpCorrection = NumberPropSpinnerEditor
                    .createDouble(amplitudeCorr);
            debugViews.add(editAmpCorrection);

            builder.append("Amplitude factor");
            builder.append(editAmpCorrection.getComponent(), 1);
            builder.nextRow();


            Prop<Double> concentration = Props.editableFromRef(Double.class, auto)
                    .to(FSODyeCalAnalysisSettingsAuto.toConcentration);
            NumberPropSpinnerEditor<Double> editConcentration = NumberPropSpinnerEditor
                    .createDouble(concentration);
            debugViews.add(editConcentration);

            builder.append("Concentration (n mol)");
            builder.append(editConcentration.getComponent(), 1);
            builder.nextRow();


            // The version is edited as free text through the settings' version accessor.
            Prop<String> versionProp = Props.editableFromRef(String.class, auto)
                    .to(FSODyeCalAnalysisSettingsAuto.toVersion);
            StringPropTextFieldEditor version = StringPropTextFieldEditor.create(versionProp);
            debugViews.add(version);

            builder.append("Version");
            builder.append(version.getComponent(), 1);
            builder.nextRow();


            // Both god-mode checkboxes use fixed English labels, unlike the useDefaultCycles
            // checkbox, whose label is localised.
            Prop<Boolean> deviationProp = Props.editableFromRef(Boolean.class, auto)
                    .to(FSODyeCalAnalysisSettingsAuto.toShowDeviation);
            Prop<String> deviationName = Props.create("sdName", "Show deviation");
            BooleanPropCheckboxEditor deviation = BooleanPropCheckboxEditor.create(deviationProp, deviationName);
            debugViews.add(deviation);

            // An empty label again pushes the checkbox into the editor column.
            builder.append(new JLabel());
            builder.append(deviation.getComponent(), 1);
            builder.nextRow();


            Prop<Boolean> perWellDataProp = Props.editableFromRef(Boolean.class, auto)
                    .to(FSODyeCalAnalysisSettingsAuto.toExportPerWellData);
            Prop<String> perWellName = Props.create("exName", "Export per-well data");
            BooleanPropCheckboxEditor perWell = BooleanPropCheckboxEditor.create(perWellDataProp, perWellName);
            debugViews.add(perWell);

            builder.append(new JLabel());
            builder.append(perWell.getComponent(), 1);
            builder.nextRow();

        }


        //-------------------------------
        // Finish up
        JPanel trendPanel = builder.getPanel();
        // The form is wrapped in a borderless scroll pane, which becomes the composite view's
        // content.
        JScrollPane sp = new JScrollPane(trendPanel);
        // The composite receives all collected views, this scroll pane, false for its
        // hiding-listener flag, and both task executors.
        sp.setBorder(null);

        //=====================================================================
        //  FINISH
        return new viewWithTask(debugViews, sp, false, taskExes);

    }
}
