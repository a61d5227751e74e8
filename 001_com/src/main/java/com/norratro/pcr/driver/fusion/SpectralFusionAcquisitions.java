/*
 * Presents the spectral acquisitions of several projects as one spectral source whose wells are
 * the projects' wells laid end to end in list order. Each lookup walks the projects, adding up
 * each run's well count, until the requested global well index falls inside a run. It then
 * forwards the call to that run's acquisitions with the index shifted to be local to that run. The
 * constructor insists that every project's run provides spectral acquisitions, which the later
 * casts depend on.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.fso.PerWellDyeSpectrumSource;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.acquisition.SpectralAcquisition;
import com.norratro.pcr.acquisition.SpectralAcquisitions;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.project.Project;

import java.util.List;

class SpectralFusionAcquisitions extends FusionAcquisitions implements SpectralAcquisitions, PerWellDyeSpectrumSource {

    public SpectralFusionAcquisitions(List<Project> projects) {
        super(projects);
        for(Project p : projects) {
        	Experiment e = p.experiment().get();
            Run r = e.run().get();
            // Rejects the whole list as soon as one project's run lacks spectral acquisitions.
            if (!(r.acquisitions().get() instanceof SpectralAcquisitions))
            	throw new IllegalArgumentException("SpectralFusionAcquisitions construcor needs Projects that provide SpectralAcquisitions");
        }
    }

    @Override
    public Iterable<SpectralAcquisition> spectralContents(AcquisitionIndex ai)
            throws NoSuchAcquisitionException 
    {
        // Worked example: with runs of 96 and 48 wells, global well 100 is not below 96, so
        // startWell becomes 96; 100 is below 144, so the second run is asked for local well 4 with
        // phase, stage and state unchanged.
        int startWell = 0;
        for(Project p : projects) {
            Experiment e = p.experiment().get();
            Run r = e.run().get();           
            if(ai.getWellIndex() < startWell + r.summary().get().wellCount().get()) {
                return ((SpectralAcquisitions)r.acquisitions().get()).spectralContents(
                        new AcquisitionIndex(ai.getWellIndex() - startWell, ai.getPhaseIndex(), ai.getStageIndex(), ai.getState())); 
            }
            startWell += r.summary().get().wellCount().get();
        }
        // Reached when the well index is at or beyond the total well count of all runs.
        throw new NoSuchAcquisitionException();    
    }

	@Override
	public List<Double> dyeSpectrum(Dye dye, int wellIndex) {
        int startWell = 0;
        for(Project p : projects) {
            Experiment e = p.experiment().get();
            Run r = e.run().get();           
            if(wellIndex < startWell + r.summary().get().wellCount().get()) {
            	Acquisitions a = r.acquisitions().get();
            	// A run whose acquisitions cannot give per-well dye spectra yields null rather
            	// than an error, as does a well index past the end.
            	if (a instanceof PerWellDyeSpectrumSource)
            		return ((PerWellDyeSpectrumSource)a).dyeSpectrum(dye, wellIndex - startWell);
                return null; 
            }
            startWell += r.summary().get().wellCount().get();
        }
		return null;
	}

	@Override
	public List<double[]> cyclingSpectra(Profile profile, int wellIndex) {
        int startWell = 0;
        for(Project p : projects) {
            Experiment e = p.experiment().get();
            Run r = e.run().get();           
            if(wellIndex < startWell + r.summary().get().wellCount().get()) {
                // The profile is narrowed using the global well index, while the run receives the
                // local one; the other two spectra methods split the indexes the same way.
                return ((SpectralAcquisitions)r.acquisitions().get()).cyclingSpectra(
                       profile.getProfileForWell(wellIndex), wellIndex - startWell); 
            }
            startWell += r.summary().get().wellCount().get();
        }
        // Thrown without a throws clause, so this exception type is unchecked.
        throw new NoSuchAcquisitionException();    
	}

	@Override
	public List<double[]> lastCyclingPhaseSpectra(Profile profile, int wellIndex) {
        int startWell = 0;
        for(Project p : projects) {
            Experiment e = p.experiment().get();
            Run r = e.run().get();           
            if(wellIndex < startWell + r.summary().get().wellCount().get()) {
                return ((SpectralAcquisitions)r.acquisitions().get()).lastCyclingPhaseSpectra(
                       profile.getProfileForWell(wellIndex), wellIndex - startWell); 
            }
            startWell += r.summary().get().wellCount().get();
        }
        throw new NoSuchAcquisitionException();    
	}

	@Override
	public List<double[]> meltSpectra(Profile profile, int wellIndex) {
        int startWell = 0;
        for(Project p : projects) {
            Experiment e = p.experiment().get();
            Run r = e.run().get();           
            if(wellIndex < startWell + r.summary().get().wellCount().get()) {
                return ((SpectralAcquisitions)r.acquisitions().get()).meltSpectra(
                        profile.getProfileForWell(wellIndex), wellIndex - startWell); 
            }
            startWell += r.summary().get().wellCount().get();
        }
        throw new NoSuchAcquisitionException();    
	}
}
