/*
 * Loads a saved project and rewrites the acquisitions of its completed Real32 run through a
 * spectral converter built from a calibration file the user picks. Projects of the wrong type,
 * non-Real32 runs, unfinished runs and a cancelled file dialog all end the load with an
 * IOException. The acquisitions are changed in place, and the same project is returned.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.fso.opticalcalibration.SpectralCalibrationData;
import com.norratro.fso.opticalcalibration.SpectralConverter;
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
 * Loads a project and respectralises its acquisitions using a chosen spectral calibration.
 *
 */
public class ProjectRespectralisationFileLoader implements FileLoader<Iterable<Project>> {
	private final IOSystem io;
	private final FileType type;

	public ProjectRespectralisationFileLoader(IOSystem io, FileType type) {
		this.io = io;
		this.type = type;
	}
	@Override
	public int priority() {
		// Same fixed priority as the NLS-predicting respectralisation loader.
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
		if (!(r instanceof Real32Run)) {
			// Run is not Real32
			throw new IOException("Run is not suitable for respectralisation");
		}

		// Cast and check run complete
		Real32Run realRun = (Real32Run) r;
		// Only the exact AFTER_EXECUTION state passes.
		if (realRun.state().get() != RunState.AFTER_EXECUTION) {
			throw new IOException("Only completed experiments can be respectralised");
		}

		// Load Spectral Calibration data
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Choose a spectral calibration .bsc file");
		// Any result other than APPROVE_OPTION, including closing the dialog, aborts the load.
		if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			throw new IOException("No spectral calibration file selected.");
		}
		SpectralCalibrationData calib = SpectralCalibrationData.loadFromFile(fc.getSelectedFile());
		SpectralConverter scorr = new SpectralConverter(calib, Real32Targets.SPECTRAL_WAVELENGTHS, .5, 400, 10);
		
		// Respectralise the acquisitions
		FSOAcquisitions acqs = realRun.fsoAcquisitions().get();
		// The Nano10 ordering is always used; the dialog below only informs the user and cannot
		// change it.
		FSOWellOrdering ordering = FSOWellOrdering.nano10Ordering();
		JOptionPane.showMessageDialog(
				null,
				"Using 'Nano10' well ordering, please make sure this is right! Ordering is correct for standard Nano " +
                "and MyGo Pro at least up to Sep. 2015");
		// wellToRegion tells the converter which acquisition region belongs to each well.
		acqs.respectralise(scorr, ordering.wellToRegion());
		
		return Sequences.single(p);
	}
}
