/*
 * Loads a saved project file and rewrites the FSO acquisition spectra of its run in place, then
 * returns the project as a single-item sequence. It first checks that the file holds a Project,
 * that the experiment's run is a Real32Run, and that the run is AFTER_EXECUTION, throwing
 * IOException on each failure. It then asks the user for a spectral calibration file through Swing
 * dialogs. Finally it applies interleaved dark subtraction followed by spectral conversion,
 * mapping wells to regions with the Nano10 ordering.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.fso.opticalcalibration.SpectralCalibrationData;
import com.norratro.fso.opticalcalibration.SpectralConverter;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisitions;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.project.Project;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.tornetro.io.IOSystem;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.util.Sequences;

public class DarkInterleavedProjectRespectralisationFileLoader implements
		FileLoader<Iterable<Project>> 
{
	  
	  private final IOSystem io;
	  private final FileType type;
	  
	  public DarkInterleavedProjectRespectralisationFileLoader(IOSystem io, FileType type) {
	    this.io = io;
	    this.type = type;
	  }

	@Override
	public int priority() {
		return 9999;
	}

	@Override
	public FileType getFileType() {
		return type;
	}
	
	@Override
	public Iterable<Project> load(File file) throws IOException
	  {
		Object loaded = io.read(file);
		if (!(loaded instanceof Project))
			throw new IOException("File did not contain expected data");
		
		Project project = (Project) loaded;
		
		// The experiment is cast directly, so an experiment of another type raises
		// ClassCastException rather than IOException.
		Run run = ((Experiment) project.experiment().get()).run().get();
		
		if (!(run instanceof Real32Run))
			throw new IOException("Run is not suitable for respectralisation");
		
		Real32Run real32Run = (Real32Run) run;
		
		if (real32Run.state().get() != RunState.AFTER_EXECUTION)
			throw new IOException("Only completed experiments can be respectralised");
		
		//Only the Nano10 plate configuration is supported.
		FSOWellOrdering wellOrdering = FSOWellOrdering.nano10Ordering();
		
		// Produce the spectral calibration data		
		JFileChooser c = new JFileChooser();
		c.setDialogTitle("Choose a spectral calibration .bsc file");
		// Blocks the calling thread until the dialog closes. Cancelling throws before anything is
		// changed, so the project stays untouched.
		int result = c.showOpenDialog(null);				
		if (result != JFileChooser.APPROVE_OPTION)  
		  throw new IOException("No spectral calibration file selected.");

		File cFile = c.getSelectedFile();    

		SpectralCalibrationData calibData = SpectralCalibrationData.loadFromFile(cFile);
		
		SpectralConverter converter = new SpectralConverter(calibData, Real32Targets.SPECTRAL_WAVELENGTHS,
			0.5, 400, 10);

		// Both respectralise passes change this acquisitions object in place. That is how the
		// returned project carries the rewritten spectra.
		FSOAcquisitions acquisitions = real32Run.fsoAcquisitions().get();
		
		//Warn the user that the Nano10 well ordering is assumed.
		JOptionPane.showMessageDialog(null, "Using 'Nano10' well ordering, please make sure this is right!");
		
		//Subtract the interleaved dark first, then apply the spectral calibration.
		acquisitions.respectralise(new InterleavedDarkSubtractor(), wellOrdering.wellToRegion());
		acquisitions.respectralise(converter, wellOrdering.wellToRegion());
				
		return Sequences.single(project);
	  }


}
