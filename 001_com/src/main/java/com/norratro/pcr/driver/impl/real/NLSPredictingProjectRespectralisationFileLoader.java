/*
 * Loads a saved project and rewrites the fluorescence acquisitions of its completed Real32 run in
 * two passes. A non-light signal converter is applied first and a spectral converter second, both
 * keyed by the Nano10 well ordering. Both calibration files are picked through Swing dialogs while
 * the load runs.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.fso.opticalcalibration.SpectralCalibrationData;
import com.norratro.fso.opticalcalibration.SpectralConverter;
import com.norratro.pcr.acquisition.fso.PerWellSpectralConverter;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisitions;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.project.Project;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.tornetro.io.IOSystem;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.util.Sequences;

/**
 * Loads a project and respectralises its acquisitions, applying a non-light signal correction first.
 *
 */
public class NLSPredictingProjectRespectralisationFileLoader implements FileLoader<Iterable<Project>> {
    private final IOSystem io;
    private final FileType type;

    public NLSPredictingProjectRespectralisationFileLoader(IOSystem io, FileType type) {
        this.io = io;
        this.type = type;
    }
    @Override
    public int priority() {
        // Returns the same fixed priority as ProjectRespectralisationFileLoader.
        return 9999;
    }

    @Override
    public FileType getFileType() {
        return type;
    }

    @Override
    public Iterable<Project> load(File file) throws IOException {
        // Check if this file is a valid project
        Object o = io.read(file);
        if (!(o instanceof Project)) {
            throw new IOException("File did not contain expected data");
        }

        Project p = (Project) o;

        // Check valid run
        Run r = p.experiment().get().run().get();
        // A null run also fails this instanceof test, so it is rejected with the same message.
        if (!(r instanceof Real32Run)) {
            // Run is not Real32
            throw new IOException("Run is not suitable for respectralisation");
        }

        // Cast and check run complete
        Real32Run realRun = (Real32Run) r;
        // Only the exact AFTER_EXECUTION state passes; any other state is refused.
        if (realRun.state().get() != RunState.AFTER_EXECUTION) {
            throw new IOException("Only completed experiments can be respectralised");
        }

        //TODO is there a way to integrate this onto the FSO side?
        FSOWellOrdering ordering = FSOWellOrdering.nano10Ordering();

        // Load Spectral Calibration data
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choose a spectral calibration .bsc file");
        // Cancelling the spectral file dialog aborts the load, whereas cancelling the NLS dialog
        // further on does not.
        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            throw new IOException("No spectral calibration file selected.");
        }
        SpectralCalibrationData calib = SpectralCalibrationData.loadFromFile(fc.getSelectedFile());
        // The converter is built with the Real32 spectral wavelengths and fixed numeric settings,
        // the same ones ProjectRespectralisationFileLoader uses.
        SpectralConverter scorr = new SpectralConverter(calib, Real32Targets.SPECTRAL_WAVELENGTHS, .5, 400, 10);

        PerWellSpectralConverter nlsCorr = null;
        fc.setDialogTitle("Choose a Non-Light Signal calibration .nls file");
        // The chooser is reused, so the second dialog opens in the directory of the spectral file.
        // A cancel here falls back to a Subtractor rather than failing.
        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            nlsCorr = new Subtractor();
            System.out.println("use Subtractor");
        } else {
            boolean rcor = false;
            // Only YES turns row correction on; NO, CANCEL or closing the dialog leaves it off.
            if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(null, "Do you want to use row correction?")) {
                rcor = true;
            }
            // The predictor receives regionToWell because its convert gets a region index and must
            // look up the well's calibration rows.
            nlsCorr = NLSPredictor.loadFromFile(fc.getSelectedFile(), ordering.regionToWell());
            ((NLSPredictor)nlsCorr).setDoRowCorrection(rcor);
            System.out.println("use NLSPredictor " + (rcor ?"with":"without") + " row correction");
        }

        // Apply the non-light signal correction, then the spectral conversion
        FSOAcquisitions acqs = realRun.fsoAcquisitions().get();
        JOptionPane.showMessageDialog(
            null, "Using 'Nano10' well ordering, please make sure this is right!");
        // Both passes use the same wellToRegion mapping. They run in this order so the NLS
        // converter is applied before the spectral one.
        acqs.respectralise(nlsCorr, ordering.wellToRegion());
        acqs.respectralise(scorr, ordering.wellToRegion());

        // Returns the project that was read, whose run acquisitions have just been passed through
        // both converters.
        return Sequences.single(p);
    }
}
