/*
 * Holds the user settings for an automatic dye calibration from spectral well data, and turns
 * per-well, per-cycle spectra into a calibrated dye spectrum. analyse picks the wells flagged as
 * dye and checks that they share one sample name. It then sets background and dye cycle windows
 * for each well, pulls outlying windows back to the median and records that in the warning list,
 * and averages and background-subtracts each well. An SVD of the corrected spectra gives a quality
 * score that is checked against a limit that depends on the peak wavelength; the mean spectrum is
 * then rescaled, bleach-corrected and packed into a result. Settings live in Prop fields reached
 * through accessors and static PathStep objects, resizeToWellCount keeps the per-well lists in
 * step with the plate, and the warning updates and resizing both run under Props.acquire/release.
 */
package com.norratro.pcr.analysis.fsodyecal.impl;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.fso.SpectralWavelengths;
import com.norratro.fso.WellSpectrum;
import com.norratro.maths.curve.PiecewiseLinearFit;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ResizesToWellCount;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.DyeCalSpec;
import com.norratro.pcr.dye.impl.DyeDefault;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.wells.Well;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.comparison.ComparisonType;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.impl.ViewProp;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.values.Values;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.info.Illustrated;

/** Settings for automatic FSO dye calibration
 *
 */
public class FSODyeCalAnalysisSettingsAuto extends BeanDefault implements AnalysisSettings, Illustrated, ResizesToWellCount {

    public static final boolean NORMALISE_FROM_MAX_VALUE = false;

    /**
     * When true, a failed quality test in analyse becomes a warning added to the problems list
     * instead of an exception.
     */
    private final Prop<Boolean> ignoreQualityTest = editable("ignoreQualityTest", false);
    /**
     * When true, analyse derives each well's cycle windows from the peakCycles and dyeCycles lists
     * with a fixed width of 5. When false, it uses the four cycle props below for every dye well.
     */
    private final Prop<Boolean> useDefaultCycles = editable("useDefaultCycles", true);
    private final Prop<Boolean> subtractBackground = editable("subtractBackground", true);
    /**
     * analyse divides the mean spectrum and its deviation, max and min by this value; null or 0
     * leaves them unscaled.
     */
    private final Prop<Double> amplitudeCorrectionFactor = editable("amplitudeCorrectionFactor", 1.0);
    /**
     * Chooses how negative values in the mean spectrum are handled: HEAVISIDE clamps them to zero,
     * and EXPONENTIAL fits and removes a decaying dip before the peak.
     */
    private final Prop<TubeBleachCorrection> tubeBleachCorrection = editable(TubeBleachCorrection.class, "tubeBleachCorrection", TubeBleachCorrection.EXPONENTIAL);
    private final Prop<Double> concentration = editable("concentration", 100.0);
    private final Prop<String> version = editable("version", DyeCalSpec.VER_CURRENT);
    private final Prop<Boolean> showDeviation = editable("showDeviation", false);
    private final Prop<Boolean> exportPerWellData = editable("exportPerWellData", false);
    /**
     * Manual window settings, read only when useDefaultCycles is false. The validators keep starts
     * at 0 or above and counts at 1 or above.
     */
    private final Prop<Integer> bgCycleStart = create("bgCycleStart", 3, Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0));
    private final Prop<Integer> bgCycleCount = create("bgCycleCount", 5, Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1));
    private final Prop<Integer> dyeCycleStart = create("dyeCycleStart", 25, Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0));
    private final Prop<Integer> dyeCycleCount = create("dyeCycleCount", 5, Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1));
    private final Prop<Boolean> filterIncludesDye = editable("filterIncludesDye", false);
    private final Prop<Double> lowerWavelength = editable("lowerWavelength", 520.0);
    private final Prop<Double> upperWavelength = editable("upperWavelength", 560.0);
    private final Prop<Double> lowerWavelengthSpread = editable("lowerWavelengthSpread", 5.0);
    private final Prop<Double> upperWavelengthSpread = editable("upperWavelengthSpread", 5.0);
    /**
     * Starts as null and is tagged with NO_DISPLAY metadata by the constructor.
     */
    private final Prop<Dye> existingDye = editable(Dye.class, "existingDye", (Bean) null);
    private final Prop<Boolean> createNewDye = editable("createNewDye", false);
    private final Prop<String> name = editable("name", "Dye Name");
    private final Prop<String> description = editable("description", "Dye Description");
    private final Prop<String> family = editable("family", "");
    private final Prop<Double> dominantExcitation = editable("dominantExcitation", 0.0);
    private final Prop<Double> dominantEmission = editable("dominantEmission", 0.0);
    /**
     * One entry per well. analyse reads each entry's dye flag to pick the calibration wells, and
     * resizeToWellCount keeps the list's length equal to the well count.
     */
    private final Prop<CList<FSODyeCalWellAuto>> wells = editableList(FSODyeCalWellAuto.class, "wells");
    /**
     * Read-only view over wellsWarningModifiable, registered on the bean in the constructor so
     * that outside code can observe per-well warnings without editing them.
     */
    private final Prop<CList<FSODyeCalWellWarningAuto>> wellsWarning;
    /**
     * Backing list of per-well warnings, written within this class by analyse and
     * resizeToWellCount. It is created through Props rather than the bean's own factory, so only
     * the read-only view is added as a property of this bean.
     */
    private final Prop<CList<FSODyeCalWellWarningAuto>> wellsWarningModifiable;
    private final Prop<Boolean> preferMeltData = editable("preferMeltData", false);

    Prop<ImmutableIcon> illustration = create("illustration",
            ImmutableIcon.fromImage(
                    PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "spectrum")));

    /**
     * Calculated list whose calculation returns a new empty list and has no source props.
     */
    @SuppressWarnings({"rawtypes", "unchecked", "unused"})
    private final ListProp<Object> thresholds = createList(Object.class, "thresholds",
            new CListCalculated(new AllThresholdsCalculation()));

    /**
     * Each static path step maps a settings instance to one of its props, so other code can
     * address a setting by path; each returns the Prop from the matching accessor.
     */
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, TubeBleachCorrection>
            toTubeBleachCorrection
            = new PathStep<FSODyeCalAnalysisSettingsAuto, TubeBleachCorrection>() {
        @Override
        public Prop<TubeBleachCorrection> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.tubeBleachCorrection();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Double>
            toConcentration
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Double>() {
        @Override
        public Prop<Double> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.concentration();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, String>
            toVersion
            = new PathStep<FSODyeCalAnalysisSettingsAuto, String>() {
        @Override
        public Prop<String> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.version();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Double>
            toAmplitudeCorrection
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Double>() {
        @Override
        public Prop<Double> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.amplitudeCorrectionFactor();
        }
    };
    /**
     * Resolves to the calculated thresholds list, whose calculation yields an empty list.
     */
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, CList<Object>>
            toThresholds
            = new PathStep<FSODyeCalAnalysisSettingsAuto, CList<Object>>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Prop<CList<Object>> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.thresholds();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Dye>
            toExistingDye
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Dye>() {
        @Override
        public Prop<Dye> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.existingDye();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, CList<FSODyeCalWellAuto>>
            toWells
            = new PathStep<FSODyeCalAnalysisSettingsAuto, CList<FSODyeCalWellAuto>>() {
        @Override
        public Prop<CList<FSODyeCalWellAuto>> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.wells();
        }
    };
    /**
     * Resolves to the read-only warning view, not the modifiable backing list.
     */
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, CList<FSODyeCalWellWarningAuto>>
            toWarnings
            = new PathStep<FSODyeCalAnalysisSettingsAuto, CList<FSODyeCalWellWarningAuto>>() {
        @Override
        public Prop<CList<FSODyeCalWellWarningAuto>> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.warnings();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Integer>
            toDyeCycleStart
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Integer>() {
        @Override
        public Prop<Integer> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.dyeCycleStart();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Integer>
            toDyeCycleCount
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Integer>() {
        @Override
        public Prop<Integer> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.dyeCycleCount();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Integer>
            toBgCycleStart
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Integer>() {
        @Override
        public Prop<Integer> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.bgCycleStart();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Integer>
            toBgCycleCount
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Integer>() {
        @Override
        public Prop<Integer> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.bgCycleCount();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>
            toSubtractBackground
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>() {
        @Override
        public Prop<Boolean> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.subtractBackground();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>
            toUseDefaultCycles
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>() {
        @Override
        public Prop<Boolean> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.useDefaultCycles();
        }
    };

    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>
            toCreateNewDye
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>() {
        @Override
        public Prop<Boolean> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.createNewDye();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>
            toIgnoreQualityTest
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>() {
        @Override
        public Prop<Boolean> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.ignoreQualityTest();
        }
    };
    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>
            toShowDeviation
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>() {
        @Override
        public Prop<Boolean> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.showDeviation();
        }
    };

    public static final PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>
            toExportPerWellData
            = new PathStep<FSODyeCalAnalysisSettingsAuto, Boolean>() {
        @Override
        public Prop<Boolean> transform(FSODyeCalAnalysisSettingsAuto source) {
            return source.exportPerWellData();
        }
    };

    // Constructor creates wellsWarning
    public FSODyeCalAnalysisSettingsAuto() {
        // Tags the icon, the existing-dye choice and the raw well list with the bean view's
        // NO_DISPLAY metadata.
        illustration.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        existingDye.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        wells.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        // The backing list is created first because the read-only view built on the next line
        // wraps it; both fields are final and so must be assigned here.
        wellsWarningModifiable = Props.editableList(
                FSODyeCalWellWarningAuto.class, "wellsWarningModifiable");
        wellsWarning = addProp(ViewProp.unmodifiableProp(
                "wellsWarning", wellsWarningModifiable));
    }

    public Prop<Boolean> ignoreQualityTest() {
        return ignoreQualityTest;
    }

    @Override
    public Prop<ImmutableIcon> illustration() {
        return illustration;
    }

    @Override
    public Analysis makeAnalysis(Experiment experiment) {
        // Builds a new analysis for the experiment, passing these settings and a fixed display
        // name.
        return new FSODyeCalAnalysisAuto(experiment, this, "FSO Dye Cal.");
    }

    /**
     * Analyse the data, returning a result.
     *
     * @param spectra
     * @param wavelengths
     * @param progressListener may be null
     * @param cancelled
     * @param peakCycles
     * @param dyeCycles
     * @param eWells
     * @param problems
     * @return
     * @throws FSODyeCalExceptionAuto If we encountered a problem which would prevent us from producing a spectrum
     * @throws IgnorableFSODyeCalExceptionAuto If we failed the quality test, which can be ignored by the user
     */
    public FSODyeCalResultAuto analyse(List<List<double[]>> spectra,
                                       SpectralWavelengths wavelengths,
                                       ListAnalysis.AnalysisProgressListener progressListener,
                                       AtomicBoolean cancelled,
                                       Prop<CList<Integer>> peakCycles,
                                       Prop<CList<Integer>> dyeCycles,
                                       Prop<CList<Well>> eWells,
                                       List<Problem> problems)
            throws IgnorableFSODyeCalExceptionAuto, FSODyeCalExceptionAuto {

        // Works on a copy of the well settings, so the loops below index a fixed list even if the
        // prop's list is replaced meanwhile.
        List<FSODyeCalWellAuto> wListMod = new ArrayList<FSODyeCalWellAuto>(wells.get());

        // On first use, the warning list is filled with one cleared warning per well, so that the
        // index-based reads and writes in the median step find an entry for each well.
        if (wellsWarningModifiable.get() == null || wellsWarningModifiable.get().size() == 0) {
            CList<FSODyeCalWellWarningAuto> wwList = new CListDefault<FSODyeCalWellWarningAuto>(wListMod.size());
            for (int i = 0; i < wListMod.size(); i++) {
                wwList.add(new FSODyeCalWellWarningAuto(false));
            }
            wellsWarningModifiable.set(wwList);
        }

        //Number of data values for each spectrum
        int n = spectra.get(0).get(0).length;
        //Number of wells recorded
        int m = spectra.size();
        //Starting index for background cycles
        int[] bgCycleStartAll = new int[m];
        //Number of background cycles
        int[] bgCycleCountAll = new int[m];
        //Starting index for dye cycles
        int[] dyeCycleStartAll = new int[m];
        //Number of dye cycles
        int[] dyeCycleCountAll = new int[m];
        // Cycle count taken from the first well; the window clamping below uses it for every well.
        int numC = spectra.get(0).size();

        // Get the dye wells
        List<Integer> realDyeWellIxs = new LinkedList<>();
        // A well counts as a dye well only if it has spectra and a settings entry with its dye
        // flag set. Indices beyond the settings list are ignored.
        for (int i = 0; i < m; i++) {
            if (i < wListMod.size()) {
                if (wListMod.get(i).dye().get()) {
                    realDyeWellIxs.add(i);
                }
            }
        }

        if (realDyeWellIxs.size() <= 0) {
            throw new FSODyeCalExceptionAuto("Please select at least one dye well");
        }

        // Get dye names of the selected dye wells
        String finalDyeName = "";
        int ctr = 0;
        // All named dye wells must share one sample name, which becomes the dye name. Wells with a
        // null anywhere along the well, sample and name chain are skipped, and the first mismatch
        // throws. For example, names A, A, B throw at the third well, while A, (none), A yield A.
        for (int wIx : realDyeWellIxs) {
            if (eWells == null ||
                    eWells.get() == null ||
                    ((eWells.get().get(wIx)) == null) ||
                    ((eWells.get().get(wIx).sample() == null)) ||
                    ((eWells.get().get(wIx).sample().get()) == null) ||
                    ((eWells.get().get(wIx).sample().get().name()) == null) ||
                    ((eWells.get().get(wIx).sample().get().name().get()) == null)) {
                continue;
            }
            String nm = eWells.get().get(wIx).sample().get().name().get();
            if (ctr == 0) {
                finalDyeName = nm;
                ctr++;
            } else {
                if (!finalDyeName.equals(nm)) {
                    throw new FSODyeCalExceptionAuto("Different names selected : \"" + finalDyeName + "\" , \"" + nm + "\"");
                } else {
                    ctr++;
                }
            }
        }

        //Make sure dye name is not empty
        if (finalDyeName.length() == 0) {
            // Reached when no selected well supplied a name, since finalDyeName is only assigned
            // from a named well.
            throw new FSODyeCalExceptionAuto("Invalid dye name. In the \"samples\" tab, ensure a sample with a " +
                    "non-empty name is assigned to all wells that you want to use for dye calibration.");
        }

        // Prompt user to select file to save per-well data
        final String fDyeName = finalDyeName;
        // A list serves as a holder that the Runnable can fill from the Swing thread; it stays
        // empty if export is off or the user cancels.
        List<File> selectedFile = new LinkedList<>();
        if (exportPerWellData().get() == true) {
            try {
                // invokeAndWait blocks this thread until the save dialog closes on the event
                // dispatch thread, so analyse must not be called on that thread. An interruption
                // or dialog failure is printed and leaves no file selected.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        JFileChooser fc = new JFileChooser();
                        File defFile = new File(fDyeName + ".csv");
                        fc.setSelectedFile(defFile);
                        fc.setDialogTitle("Select file to save per-well data");
                        if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
                            selectedFile.add(fc.getSelectedFile());
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // fw stays null when no file was chosen or the file could not be opened, and every later
        // write is skipped in that case.
        FileWriter fw = null;
        if (selectedFile.size() > 0) {
            try {
                fw = new FileWriter(selectedFile.get(0));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Populate cycle data - start cycle & number of cycles
        if ((boolean) useDefaultCycles().get()) {
            // Default windows: the background is the 5 cycles just before the well's peak cycle,
            // with its start clamped to 0. The dye window is 5 cycles from the well's dye cycle,
            // moved back so that it ends at the last cycle. For example, with 40 cycles, peak
            // cycle 12 and dye cycle 38, the background covers 7..11 and the dye window covers
            // 35..39.
            for (int i : realDyeWellIxs) {
                bgCycleStartAll[i] = peakCycles.get().get(i) - 5;
                bgCycleCountAll[i] = 5;
                if (bgCycleStartAll[i] < 0) bgCycleStartAll[i] = 0;
                dyeCycleStartAll[i] = dyeCycles.get().get(i);
                dyeCycleCountAll[i] = 5;
                if (dyeCycleStartAll[i] + dyeCycleCountAll[i] > numC) {
                    dyeCycleStartAll[i] = numC - dyeCycleCountAll[i];
                }
            }
        } else {
            // Manual windows use the same four prop values for every dye well, with the same
            // clamping as the default branch.
            for (int i : realDyeWellIxs) {
                bgCycleStartAll[i] = bgCycleStart().get();
                bgCycleCountAll[i] = bgCycleCount().get();
                if (bgCycleStartAll[i] < 0) bgCycleStartAll[i] = 0;
                dyeCycleStartAll[i] = dyeCycleStart().get();
                dyeCycleCountAll[i] = dyeCycleCount().get();
                if (dyeCycleStartAll[i] + dyeCycleCountAll[i] > numC) {
                    dyeCycleStartAll[i] = numC - dyeCycleCountAll[i];
                }
            }
        }

        // FIXME: Better way to do all this?
        // Find the median start cycles for background and dye
        List<Integer> valuesBgStart = new LinkedList<Integer>();
        List<Integer> valuesDyeStart = new LinkedList<Integer>();
        for (int i : realDyeWellIxs) {
            valuesBgStart.add(bgCycleStartAll[i]);
            valuesDyeStart.add(dyeCycleStartAll[i]);
        }
        Collections.sort(valuesBgStart);
        Collections.sort(valuesDyeStart);
        // Odd counts take the middle element. For even counts, the two middle values are averaged
        // with integer division; for example, starts 3, 5, 8, 10 give (5 + 8) / 2 = 6.
        int medianBg = valuesBgStart.get(valuesBgStart.size() / 2);
        int medianDye = valuesDyeStart.get(valuesDyeStart.size() / 2);
        if (valuesBgStart.size() % 2 == 0) {
            medianBg = (valuesBgStart.get(valuesBgStart.size() / 2) + valuesBgStart.get(valuesBgStart.size() / 2 - 1)) / 2;
            medianDye = (valuesDyeStart.get(valuesDyeStart.size() / 2) + valuesDyeStart.get(valuesDyeStart.size() / 2 - 1)) / 2;
        }


        // Reset the warning flag of wells that are no longer selected as dye wells,
        // and move start cycles far from the median back to the median
        Props.acquire();
        // The warning updates below run under the global props lock, so other lock holders never
        // see the warning list half updated.
        try {
            // Wells that are no longer dye wells lose any warning left over from an earlier run.
            for (int i = 0; i < wListMod.size(); i++) {
                if (!realDyeWellIxs.contains(i)) {
                    if (wellsWarningModifiable.get().get(i).warning().get()) {
                        wellsWarningModifiable.get().get(i).warning().set(false);
                    }
                }
            }

            // A window start more than 5 cycles from its median is replaced by the median and the
            // well is flagged, with bgIndexModified set to medianBg + 5 and dyeIndexModified set
            // to medianDye. Those values are written only when the flag was not already set. The
            // background is checked first, and a well whose background moved does not have its dye
            // window checked. For example, with median 20, a start of 27 shifts by 7 and becomes
            // 20, while a start of 24 is kept and clears the flag.
            for (int i : realDyeWellIxs) {
                int bgShift = bgCycleStartAll[i] - medianBg;
                int dyeShift = dyeCycleStartAll[i] - medianDye;
                if (Math.abs(bgShift) > 5) {
                    bgCycleStartAll[i] = medianBg;
                    System.out.println("Fixing bgCycleStart " + (i + 1));
                    if (!wellsWarningModifiable.get().get(i).warning().get()) {
                        wellsWarningModifiable.get().get(i).warning().set(true);
                        wellsWarningModifiable.get().get(i).bgIndexModified().set(medianBg + 5);
                        wellsWarningModifiable.get().get(i).dyeIndexModified().set(medianDye);
                    }
                } else if (Math.abs(dyeShift) > 5) {
                    dyeCycleStartAll[i] = medianDye;
                    System.out.println("Fixing dyeCycleStart " + (i + 1));
                    if (!wellsWarningModifiable.get().get(i).warning().get()) {
                        wellsWarningModifiable.get().get(i).warning().set(true);
                        wellsWarningModifiable.get().get(i).bgIndexModified().set(medianBg + 5);
                        wellsWarningModifiable.get().get(i).dyeIndexModified().set(medianDye);
                    }
                } else {
                    if (wellsWarningModifiable.get().get(i).warning().get()) {
                        wellsWarningModifiable.get().get(i).warning().set(false);
                    }
                }
            }
        } finally {
            Props.release();
        }

        //FIXME This loop does not need to be done serially but it's hard to prove it
        //FIXME would also be nice to make this robust to cancellation
        //Populate spectra data
        //Dye cycle average for each selected well index
        TreeMap<Integer, double[]> dyeAverages = new TreeMap<Integer, double[]>();
        //Background cycle average for each selected well index
        TreeMap<Integer, double[]> bgAverages = new TreeMap<Integer, double[]>();
        //Background subtracted Dye spectra for each well index
        final TreeMap<Integer, double[]> correctedSpectra = new TreeMap<Integer, double[]>();
        // Calculate average spectra for each cycle section, and subtract background
        TreeMap<Integer, Double> wellRatios = new TreeMap<Integer, Double>();
        // One row per wavelength and one column per dye well, in the order of realDyeWellIxs; aCtr
        // is the current column.
        Matrix aMatrix = new Matrix(n, realDyeWellIxs.size());
        int aCtr = 0;
        for (final Integer wellIx : realDyeWellIxs) {
            double[] corrSpec = new double[n];
            for (int k = 0; k < n; k++) {
                corrSpec[k] = 0;
            }

            double[] dyeAvg = new double[n];
            double dyeSum = 0;
            for (int k = 0; k < n; k++) {
                dyeAvg[k] = 0;
            }
            // Sums the spectra of the dye window, then divides by the window length to give a
            // per-wavelength mean.
            for (int i = dyeCycleStartAll[wellIx]; i < (dyeCycleStartAll[wellIx] + dyeCycleCountAll[wellIx]); i++) {
                for (int k = 0; k < n; k++) {
                    dyeAvg[k] += spectra.get(wellIx).get(i)[k];
                }
            }
            for (int k = 0; k < n; k++) {
                dyeAvg[k] /= dyeCycleCountAll[wellIx];
                corrSpec[k] += dyeAvg[k];
                dyeSum += dyeAvg[k];
            }
            dyeAverages.put(wellIx, dyeAvg);

            double[] backAvg = new double[n];
            double bgSum = 0;
            for (int k = 0; k < n; k++) {
                backAvg[k] = 0;
            }
            // The background mean is subtracted from the dye mean in the same pass that writes the
            // difference into the matrix, so corrSpec and its matrix column are final once this
            // loop ends.
            for (int i = bgCycleStartAll[wellIx]; i < (bgCycleStartAll[wellIx] + bgCycleCountAll[wellIx]); i++) {
                for (int k = 0; k < n; k++) {
                    backAvg[k] += spectra.get(wellIx).get(i)[k];
                }
            }
            for (int k = 0; k < n; k++) {
                backAvg[k] /= bgCycleCountAll[wellIx];
                corrSpec[k] -= backAvg[k];
                bgSum += backAvg[k];
                aMatrix.set(k, aCtr, corrSpec[k]);
            }
            aCtr++;
            bgAverages.put(wellIx, backAvg);
            // Relative rise of total signal from the background window to the dye window; for
            // example, dyeSum 300 and bgSum 100 give 2 × 200 / 400 = 1.0.
            wellRatios.put(wellIx, 2.0 * (dyeSum - bgSum) / (dyeSum + bgSum));
            correctedSpectra.put(wellIx, corrSpec);

            // Each exported row is the well index followed by the corrected values, one per
            // wavelength and separated by tabs.
            if (fw != null) {
                try {
                    fw.append(Integer.toString(wellIx));
                    for (int k = 0; k < n; k++) {
                        fw.append("\t" + corrSpec[k]);
                    }
                    fw.append('\n');
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The quality score compares the first two singular values. When all dye wells have
        // spectra of the same shape, the matrix is near rank one and q nears 1. For singular
        // values 10 and 0.5, q = 1 − 0.05 = 0.95; with a single dye well there is one value and q
        // is 1.
        SingularValueDecomposition svd = new SingularValueDecomposition(aMatrix);
        double[] sVals = svd.getSingularValues();
        double quality = sVals.length > 1 ? (1 - sVals[1] / sVals[0]) : 1;

        // The new dye takes its name from the wells' samples, while description, family and the
        // dominant wavelengths come from the settings props.
        DyeDefault utDye = new DyeDefault(finalDyeName, description.get(), family.get(), dominantExcitation.get(), dominantEmission.get());

        // Uncalibrated spectrum averaged across selected wells
        List<Double> utSpectrum = new ArrayList<Double>(n);
        // utSpectrum starts as the plain mean of the corrected spectra over the dye wells.
        for (int i = 0; i < n; i++) {
            utSpectrum.add(0.);
        }
        for (int cix : realDyeWellIxs) {
            for (int i = 0; i < n; i++) {
                utSpectrum.set(i, utSpectrum.get(i) + correctedSpectra.get(cix)[i]);
            }
        }
        List<Double> utStDev = new ArrayList<Double>(n);
        List<Double> utMax = new ArrayList<Double>(n);
        List<Double> utMin = new ArrayList<Double>(n);
        double utPkAmp = Double.NEGATIVE_INFINITY;
        int utPkIx = -1;
        // While dividing, the index of the largest mean value is kept as the peak. It stays -1
        // only if no value compares greater than negative infinity, as with an empty or all-NaN
        // spectrum.
        for (int i = 0; i < n; i++) {
            utSpectrum.set(i, utSpectrum.get(i) / realDyeWellIxs.size());
            utStDev.add(0.);
            utMax.add(Double.NEGATIVE_INFINITY);
            utMin.add(Double.POSITIVE_INFINITY);
            if (utSpectrum.get(i) > utPkAmp) {
                utPkAmp = utSpectrum.get(i);
                utPkIx = i;
            }
        }
        // For each well, estCoeff = <c, u> / <c, c> is the least-squares factor that scales the
        // well spectrum c onto the mean u. The scaled spectra feed the per-wavelength squared
        // deviation and the max/min envelope. For example, c = (1, 2) and u = (2, 4) give 10 / 5 =
        // 2. An all-zero well spectrum gives 0 / 0, which is NaN.
        for (int cix : realDyeWellIxs) {
            double ip = 0;
            double np = 0;
            for (int i = 0; i < n; i++) {
                ip += correctedSpectra.get(cix)[i] * utSpectrum.get(i);
                np += Math.pow(correctedSpectra.get(cix)[i], 2);
            }
            double estCoeff = ip / np;
            for (int i = 0; i < n; i++) {
                utStDev.set(i, utStDev.get(i) + Math.pow(correctedSpectra.get(cix)[i] * estCoeff - utSpectrum.get(i), 2));
                utMax.set(i, Math.max(utMax.get(i), correctedSpectra.get(cix)[i] * estCoeff));
                utMin.set(i, Math.min(utMin.get(i), correctedSpectra.get(cix)[i] * estCoeff));
            }
        }
        // Root-mean-square deviation of the scaled well spectra from the mean, divided by the
        // number of dye wells.
        for (int i = 0; i < n; i++) {
            utStDev.set(i, Math.sqrt(utStDev.get(i) / realDyeWellIxs.size()));
        }

        // Check quality; the critical q value depends on the peak wavelength
        if (utPkIx > 0) {
            // The test is skipped when the peak is at index 0. The limit is the smaller of two
            // linear functions of the peak wavelength: at 520 nm they give about 0.960 and 1.055,
            // so qCrit is about 0.960.
            double lambda = wavelengths.indexToWavelength(utPkIx); //in nm
            double qCrit = 0.9735263158 - 2.63157894736842E-5 * lambda;
            qCrit = Math.min(qCrit, 1.575 - 0.001 * lambda);
            // If data does not pass the quality test
            if (ignoreQualityTest().get()) {
                if (quality <= qCrit) {
                    DecimalFormat decf = new DecimalFormat("#.##");
                    problems.add(PCR.ignorableProblem(
                            "Data does not pass quality test.<br>" +
                                    "q=" + decf.format(quality) + "\u2264" + decf.format(qCrit) + " (\u03BB=" + lambda + "nm)",
                            "FSO Dye Calibration",
                            Problem.ProblemSeverity.WARNING,
                            ignoreQualityTest()));
                }
            } else {
                if (quality <= qCrit) {
                    DecimalFormat decf = new DecimalFormat("#.##");
                    throw new IgnorableFSODyeCalExceptionAuto("Data does not pass quality test.<br>" +
                            "q=" + decf.format(quality) + "\u2264" + decf.format(qCrit) + " (\u03BB=" + lambda + "nm)");
                }
            }
        }
        // dCal pairs each wavelength with the scaled and bleach-handled mean value, and becomes
        // the curve handed to the result.
        List<Vec> dCal = new ArrayList<Vec>(n);

        // dipVal and lowCyc hold the lowest value so far and its index; list collects the rising
        // zero crossings before the peak.
        double dipVal = Double.POSITIVE_INFINITY;
        int lowCyc = -1;
        double lastY = 0;
        boolean negVal = false;
        List<Integer> list = new LinkedList<Integer>();
        for (int i = 0; i < utSpectrum.size(); i++) {
            double lambda = wavelengths.indexToWavelength(i);
            double val = utSpectrum.get(i);
            double sd = utStDev.get(i);
            double ma = utMax.get(i);
            double mi = utMin.get(i);
            // The deviation, max and min are scaled together with the mean, so all four stay in
            // the same units.
            if (amplitudeCorrectionFactor().get() != null && amplitudeCorrectionFactor().get() != 0) {
                val /= amplitudeCorrectionFactor().get();
                sd /= amplitudeCorrectionFactor().get();
                ma /= amplitudeCorrectionFactor().get();
                mi /= amplitudeCorrectionFactor().get();
            }

            // negVal is set from the scaled value before any clamping, so it reports negatives in
            // HEAVISIDE mode too.
            if (val < 0) { // Need to hide return value if there are negatives
                negVal = true;
            }
            if (tubeBleachCorrection().get() == TubeBleachCorrection.HEAVISIDE) {
                if (val < 0) {
                    val = 0;
                }
            } else if (tubeBleachCorrection().get() == TubeBleachCorrection.EXPONENTIAL) { // EXPONENTIAL
                // The minimum is tracked over the whole spectrum, including after the peak.
                if (val < dipVal) {
                    dipVal = val;
                    lowCyc = i;
                }
                // Records indices before the peak where the spectrum crosses from non-positive
                // to non-negative. The last one marks the end of the negative bleach dip.
                if (val >= 0 && lastY <= 0 && i > 0 && i < utPkIx) {
                    list.add(i);
                }
            }

            dCal.add(Vecs.xy(lambda, val));
            utStDev.set(i, sd);
            utMax.set(i, ma);
            utMin.set(i, mi);
            // lastY holds the previous value after scaling and clamping, for the crossing test
            // above.
            lastY = val;
        }
        // Example: values -1, -3, -2, 0.5, 4, 10 with the peak at index 5 give lowCyc 1 and
        // crossings [3], so the fit uses indices 1 and 2. The correction runs only when the
        // minimum lies before the last crossing and that crossing lies before the peak.
        if (tubeBleachCorrection().get() == TubeBleachCorrection.EXPONENTIAL && list.size() >= 1) {
            int cStart = lowCyc;
            int cStop = list.get(list.size() - 1);
            if (cStart < cStop && cStop < utPkIx) {
                List<Vec> logBleach = new ArrayList<Vec>(cStop - cStart);
                for (int i = cStart; i < cStop; i++) {
                    Vec vv = dCal.get(i);
                    double v = -vv.y();
                    // Only negative points enter the fit, as the log of the negated value, so a
                    // straight line in log space is an exponential in wavelength.
                    if (v > 0) {
                        double l = Math.log(v);
                        logBleach.add(Vecs.xy(vv.x(), l));
                    }
                }
                // The first segment's parameters act as the intercept and slope of log(-y) against
                // wavelength, as exp(fit[0] + fit[1] x) below shows. The correction is applied
                // only for a negative slope, that is, a dip that decays with wavelength.
                double[] fit = new PiecewiseLinearFit(logBleach, 2, 1).getSegmentParameters(0);
                if (fit[1] < 0) {
                    // Points before lowCyc are zeroed, and the rest get the fitted exponential
                    // added back. np ends one past the last still-negative index whose running
                    // count is below the peak index, and every point before np is then zeroed. For
                    // example, if index 3 stays negative and the peak is at 10, indices 0 to 3
                    // become 0.
                    List<Vec> newDCal = new ArrayList<>(n);
                    int np = 0;
                    for (Vec vv : dCal) {
                        double v = Math.exp(fit[0] + fit[1] * vv.x());
                        if (newDCal.size() < lowCyc) {
                            newDCal.add(Vecs.xy(vv.x(), 0));
                            continue;
                        }
                        double vals = vv.y() + v;
                        newDCal.add(Vecs.xy(vv.x(), vals));
                        if (vals < 0 && newDCal.size() < utPkIx) {
                            np = newDCal.size();
                        }
                    }
                    for (int i = 0; i < np; i++) {
                        newDCal.set(i, Vecs.xy(newDCal.get(i).x(), 0));
                    }
                    dCal = newDCal;
                }
            } else {
                // Here the spectrum keeps its uncorrected dip, and a warning is reported only in
                // god mode.
                if (PCR.godModeEnabled()) {
                    problems.add(new ProblemDefault("Bleach correction failed.",
                            "FSO Dye Calibration",
                            Problem.ProblemSeverity.WARNING));

                }
            }
        } else if (tubeBleachCorrection().get() == TubeBleachCorrection.EXPONENTIAL && list.size() < 1) {

        }
        // utSpectrum is overwritten with the corrected values, so the calibration object and the
        // result carry the same curve.
        for (int i = 0; i < dCal.size(); i++) {
            utSpectrum.set(i, dCal.get(i).y());
        }

        // WellSpectrum objects for wells 0 to m-1, m is the total well count
        List<WellSpectrum> wellSpectra = new ArrayList<WellSpectrum>();
        // If all wells are selected, also add the individual well spectra
        // Note this is kind of a guess as to which wells are selected
        if (correctedSpectra.size() == m && correctedSpectra.firstKey() == 0 && correctedSpectra.lastKey() == m - 1) {
            // Runs only when every well 0..m-1 was a dye well, since the map then has exactly m
            // keys from 0 to m-1. Each well spectrum goes through DyeSpectrumCorrection with the
            // same amplitude and bleach settings, and is wrapped without a well reference.
            for (int i = 0; i < m; i++) {

                double wellArray[] = correctedSpectra.get(i);
                List<Double> wellSpectrumArray = new ArrayList<>(wellArray.length);
                for (double v : wellArray) {
                    wellSpectrumArray.add(v);
                }

                List<Double> wellSpectrumArrayCorrected = DyeSpectrumCorrection.correct(wellSpectrumArray, wavelengths,
                        amplitudeCorrectionFactor.get(), tubeBleachCorrection.get());
                WellSpectrum well = new WellSpectrum(null, wellSpectrumArrayCorrected);
                wellSpectra.add(well);
            }
        }

        // Set up the FSODyeCalibration object
        // Separate spectrum properties are set equal to utSpectrum for now
        FSODyeCalibration fdc = new FSODyeCalibration(utDye, utSpectrum, utSpectrum, wellSpectra);

        // The same dCal list fills all three curve slots of the result, with negVal, the deviation
        // and the envelope passed alongside.
        FSODyeCalResultAuto result = new FSODyeCalResultAuto(utDye, fdc, dCal, dCal, dCal, null, negVal, utStDev, utMax, utMin);

        // The export ends with a row tagged -1 that holds the final corrected spectrum, and then
        // closes the file.
        if (fw != null) {
            try {
                fw.append("-1");
                for (int k = 0; k < n; k++) {
                    fw.append("\t" + dCal.get(k).y());

                }
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public Prop<Double> amplitudeCorrectionFactor() {
        return amplitudeCorrectionFactor;
    }

    public Prop<Boolean> useDefaultCycles() {
        return useDefaultCycles;
    }

    public Prop<Double> lowerWavelength() {
        return lowerWavelength;
    }

    public Prop<Double> upperWavelength() {
        return upperWavelength;
    }

    public Prop<Double> lowerWavelengthSpread() {
        return lowerWavelengthSpread;
    }

    public Prop<Double> upperWavelengthSpread() {
        return upperWavelengthSpread;
    }

    public Prop<Boolean> createNewDye() {
        return createNewDye;
    }

    public Prop<Boolean> filterIncludesDye() {
        return filterIncludesDye;
    }

    public Prop<Boolean> preferMeltData() {
        return preferMeltData;
    }

    public Prop<Dye> existingDye() {
        return existingDye;
    }

    public Prop<String> name() {
        return name;
    }

    public Prop<String> description() {
        return description;
    }

    public Prop<String> family() {
        return family;
    }

    public Prop<Double> dominantExcitation() {
        return dominantExcitation;
    }

    public Prop<Double> dominantEmission() {
        return dominantEmission;
    }

    public Prop<CList<FSODyeCalWellAuto>> wells() {
        return wells;
    }

    /**
     * Returns the read-only view, so callers cannot edit warnings through it.
     */
    public Prop<CList<FSODyeCalWellWarningAuto>> warnings() {
        return wellsWarning;
    }

    public Prop<Integer> bgCycleStart() {
        return bgCycleStart;
    }

    public Prop<Integer> bgCycleCount() {
        return bgCycleCount;
    }

    public Prop<Integer> dyeCycleStart() {
        return dyeCycleStart;
    }

    public Prop<Integer> dyeCycleCount() {
        return dyeCycleCount;
    }

    public Prop<Boolean> subtractBackground() {
        return subtractBackground;
    }

    /**
     * @return the thresholds
     */
    public ListProp<Object> thresholds() {
        return thresholds;
    }

    public Prop<TubeBleachCorrection> tubeBleachCorrection() {
        return tubeBleachCorrection;
    }

    public Prop<Double> concentration() {
        return concentration;
    }

    public Prop<String> version() {
        return version;
    }

    public Prop<Boolean> showDeviation() {
        return showDeviation;
    }

    public Prop<Boolean> exportPerWellData() {
        return exportPerWellData;
    }

    /**
     * Calculation behind the thresholds list. It has no source props, so nothing triggers a
     * recalculation, and each call returns a fresh empty list.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private class AllThresholdsCalculation implements Calculation<List<Object>> {

        private Set<Prop<?>> sourceProps;

        public AllThresholdsCalculation() {
            //No source props
            sourceProps = Collections.unmodifiableSet(
                    new IdentityHashSet<Prop<?>>());
        }

        @Override
        public List<Object> calculate() {
            return new LinkedList<Object>();
        }

        @Override
        public Set<Prop<?>> getSources() {
            return sourceProps;
        }

    }

    /**
     * Pads each per-well list with default entries, or trims it from the end, until it has
     * newCount entries. The new contents are written back through the existing list's replace
     * rather than by setting a new list, and a null list is left alone. For example, going from 96
     * to 48 wells drops entries 48..95.
     */
    @Override
    public void resizeToWellCount(int newCount) {
        // Lock to ensure no one else reads data while we put it back
        Props.acquire();
        try {
            // Get the existing wells list
            CList<FSODyeCalWellAuto> curWellsList = wells.get();

            // Resize wells list to match the new well count
            if (curWellsList != null) {
                if (curWellsList.size() != newCount) {
                    List<FSODyeCalWellAuto> newList = new ArrayList<FSODyeCalWellAuto>(curWellsList);
                    while (newList.size() < newCount) {
                        newList.add(new FSODyeCalWellAuto());
                    }
                    while (newList.size() > newCount) {
                        newList.remove(newList.size() - 1);
                    }
                    curWellsList.replace(newList);
                }
            }

            // wells warning list
            CList<FSODyeCalWellWarningAuto> curWellsWarningList = wellsWarningModifiable.get();
            // The warning list is resized the same way. If it is null, it stays null until analyse
            // creates it on its next run.
            if (curWellsWarningList != null) {
                if (curWellsWarningList.size() != newCount) {
                    List<FSODyeCalWellWarningAuto> newWarningList = new ArrayList<FSODyeCalWellWarningAuto>(curWellsWarningList);
                    while (newWarningList.size() < newCount) {
                        newWarningList.add(new FSODyeCalWellWarningAuto());
                    }
                    while (newWarningList.size() > newCount) {
                        newWarningList.remove(newWarningList.size() - 1);
                    }
                    curWellsWarningList.replace(newWarningList);
                }
            }
        } finally {
            Props.release();
        }
    }
}
