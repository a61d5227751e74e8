package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisitions;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.device.run.RunStateException;
import com.norratro.pcr.driver.Driver;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.temperature.Temperatures;

import java.io.File;
import java.io.IOException;

import org.tornetro.io.IOSystem;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.system.Props;
import org.tornetro.util.Sequences;

/**
 * Loads a project as a playback device.  Returns the project to be shown.
 *
 */
public class ProjectAsPlaybackFileLoader implements FileLoader<Iterable<Project>> {
	private final IOSystem io;
	private final FileType type;
	
	@Override
	public int priority() {
		// A lower priority than the respectralisation loaders, which both return 9999.
		return 9000;
	}
	
	public ProjectAsPlaybackFileLoader(IOSystem io, FileType type) {
		this.io = io;
		this.type = type;
	}
	
	@Override
	public FileType getFileType() {
		return type;
	}

	@Override
	public Iterable<Project> load(File file) throws IOException {
		// Hold the Props lock for the whole load
		Props.acquire();
		try {
			
			// Load project from file
			Object o = io.read(file);
			
			// Check if this file is a valid project
			if (!(o instanceof Project)) {
				throw new IOException("File did not contain expected data");
			}
			Project p = (Project) o;
			
			// Check valid run
			Run r = p.experiment().get().run().get();
			if (!(r instanceof Real32Run)) {
				// Run is not Real32
				throw new IOException("Run is not suitable for playback");
			}
			
			// Cast and check run complete
			Real32Run realRun = (Real32Run) r;
			if (realRun.state().get() != RunState.AFTER_EXECUTION) {
				throw new IOException("Only completed experiments can be played back");
			}
			
			// Duplicate required properties
			FSOAcquisitions acquisitions = realRun.fsoAcquisitions().get();
			Temperatures temperatures = realRun.temperatures().get();
			// Copies are handed to the driver so that converting the run to a template below does
			// not clear the playback data.
			Temperatures temperatures2 = PCR.getIOSystem().duplicate(temperatures);
			FSOAcquisitions acquisitions2 = PCR.getIOSystem().duplicate(acquisitions);
			
			// Get the driver - should be real32, given the run has already been checked as a "realRun", but check again for compiler's sake.
			Driver driver = PCR.driverByType(Real32Driver.TYPE_NAME);
			if (!(driver instanceof Real32Driver)) {
				throw new IOException("Cannot access driver for playback function");
			}
			
			// Pass the cloned data to the driver
			((Real32Driver) driver).putPlaybackData(realRun, new PlaybackData(acquisitions2, temperatures2));
			
			// Convert the run in the project to a playback version and return the attached project
			try {
				// The run is read again from the project rather than reusing r, so the conversion
				// applies to whatever run the project holds now.
				r = p.experiment().get().run().get();
				r.convertToTemplate();
			} catch (RunStateException e1) {
				// Unchanged project
				throw new IOException("Cannot convert run to template: " + e1.getMessage());
			}
			
			return Sequences.single(p);
		} finally {
			Props.release();
		}
	}

}
