package com.norratro.pcr.analysis.spectra.impl;

import com.norratro.fso.SpectralWavelengths;
import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.curve.LinearRegression;
import com.norratro.maths.function.Spline;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisition;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisitions;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.FSODeviceRunSettings;
import com.norratro.pcr.device.run.FSORun;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.Profile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.io.Using;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * {@link Analysis} displaying spectral data of an {@link Experiment}.
 */
public class SpectraAnalysis extends BeanDefault implements Analysis {

	private final Prop<AnalysisState> state;
	public Prop<AnalysisState> state() {
		return state;
	}

	private final Prop<Double> progress;
	@Override
	public Prop<Double> progress() {
		return progress;
	}
	
    private final Prop<DateTime> creationTime = editable("creationTime", new DateTime());
    public Prop<DateTime> creationTime() {
        return creationTime;
    }
    
	private final Prop<CList<Problem>> problems;
	@Override
	public Prop<CList<Problem>> problems() {
		return problems;
	}

	private final Prop<ImmutableIcon> illustration;
	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}

	/**
	 * Settings for this analysis.
	 */
	private final Prop<SpectraAnalysisSettings> fsoDyeCalSettings;
	public Prop<SpectraAnalysisSettings> fsoDyeCalSettings() {
		return fsoDyeCalSettings;
	}

	/**
	 * Experiment to which this analysis belongs.
	 */
	private final Prop<Experiment> experiment;
	public Prop<Experiment> experiment() {
		return experiment;
	}

	public static final PathStep<SpectraAnalysis, Experiment> toExperiment = new PathStep<SpectraAnalysis, Experiment>() {
		@Override
		public Prop<Experiment> transform(SpectraAnalysis input) {
			return input.experiment();
		}
	};

	/**
	 * Name of this analysis
	 */
	private final Prop<String> name;
	public Prop<String> name() {
		return name;
	}

	private final Prop<String> description;
	public Prop<String> description() {
		return description;
	}

	private final Prop<AnalysisSettings> settings;
	public Prop<AnalysisSettings> settings() {
		return settings;
	}

	/**
	 * @see org.tornetro.bean.Bean
	 */
	@Using({ "experiment", "settings", "name" })
	public SpectraAnalysis(Experiment experiment,
			SpectraAnalysisSettings settings, String name) {

		// Progress starts at 1.0 and the state at UP_TO_DATE, since this analysis does no
		// background computation.
		progress = create("progress", 1.0);
		// The same settings are exposed under a general AnalysisSettings prop, so generic code
		// sees the spectra settings.
		fsoDyeCalSettings = editable(SpectraAnalysisSettings.class, "spectraSettings", settings);
		this.settings = createSuper(AnalysisSettings.class, "settings",
				fsoDyeCalSettings);
		this.experiment = create(Experiment.class, "experiment", experiment);
		this.name = create("name", name);
		this.description = editable("description", "");

		illustration = create("illustration", ImmutableIcon.fromImage(PCRIcons
				.getImage(IconFactory.IconSize.MEDIUM, "analysis", "spectra-view")));

		state = create(AnalysisState.class, "state", AnalysisState.UP_TO_DATE);

		problems = createList(Problem.class, "problems");

	}

	@Override
	public void dispose() {

	}
		
	/**
	 * Perform a temperature correction based on measured spectra.
	 * 
	 * <p>Analysis involves these steps:
	 *   <ul>
	 *     <li>Fit a spline from mean band level to temperature, using cycling acquisitions.</li>
     *     <li>For melt acquisitions:</li>
     *     <ul>
     *       <li>Estimate the temperature from the mean band level using the spline.</li>
     *       <li>Wait for the setpoint threshold and settle time then:</li>
     *       <ul>
     *         <li>Fit a line to the log of the difference between the tail temperature and the estimated temperature.</li>
     *       </ul>
     *     </ul>
     *   </ul>
	 * @param lowWavelength lower wavelength of the band
	 * @param highWavelength upper wavelength of the band
	 * @param deltaSetpointThreshold setpoint at which the setpoint is considered reached
	 * @param deltaSettleTime time after reaching the setpoint before the analysis window starts
	 * @param deltaAnalysisTime length of the analysis window
	 * @param deltaTailPoints number of final points used for the tail temperature
	 * @param tempFile file to write results to
	 * @throws IOException 
	 */
	public void temperatureCal(final double lowWavelength, final double highWavelength,
			final double deltaSetpointThreshold, final double deltaSettleTime,
			final double deltaAnalysisTime, int deltaTailPoints, final File tempFile) throws IOException {

		// Check particular run type here
		Experiment exp = experiment().get();
		Run run = exp.run().get();
		// Only FSO runs carry spectra, so other run types write nothing and leave the file
		// untouched.
		if (!(run instanceof FSORun)) {
			return;
		}
		final FSORun fsoRun = (FSORun)run;
		final FSOAcquisitions acqs = fsoRun.fsoAcquisitions().get();
		Profile prof = run.profile().get();
		Integer nWells = run.summary().get().wellCount().get();
		SpectralWavelengths spectralWavelengths = fsoRun.fsoSettings().get().spectralWavelengths().get();
		
        List<LinearRegression> taus = new ArrayList<LinearRegression>(nWells);
		List<List<Vec>> meltVecs = new ArrayList<List<Vec>>(nWells);
		List<List<Vec>> deltaVecs = new ArrayList<List<Vec>>(nWells);
		List<List<Vec>> lnDeltaVecs = new ArrayList<List<Vec>>(nWells);

		for (int i = 0; i < nWells; i++) {
			
			// Filter acquisitions from cycling data using passed interval
			List<FSOAcquisition> cyclingAcqs = acqs.cyclingAcquisitions(prof, i);
			// Means come back in the same order as cyclingAcqs, so index j pairs each mean with
			// its own block temperature.
			final List<Double> cyclingMeans = extractMeanLevels(lowWavelength, highWavelength, cyclingAcqs, spectralWavelengths);
			
			// Fit a spline between mean level and block temperature using these
			List<Vec> dataForLine = new ArrayList<Vec>(cyclingMeans.size());
			for (int j = 0; j < cyclingMeans.size(); j++) {
				dataForLine.add(Vecs.xy(cyclingMeans.get(j), cyclingAcqs.get(j).getTemp()));
			}
			// The spline needs points sorted by mean level; it maps level to temperature, with end
			// gradients from the last segment.
			Collections.sort(dataForLine, new Comparator<Vec>() {
				@Override
				public int compare(Vec o1, Vec o2) {
					return new Double(o1.x()).compareTo(o2.x());
				}
			});
			Spline line = Spline.createWithGradientsFromLastSegment(dataForLine);
			
			// Filter acquisitions from melt data using same interval
			List<FSOAcquisition> meltAcqs = acqs.meltAcquisitions(prof, i);
			List<Double> meltMeans = extractMeanLevels(lowWavelength, highWavelength, meltAcqs, spectralWavelengths);

			// Apply band to all data
			// Calculate temp from mean band data
			// Also check for setpoint level here
			boolean reachedSetpoint = false;
			double setpointTime = -1;
			boolean enteredAnalysisWindow = false;
			double analysisStartTime = -1;
			List<Vec> thisWellMeltData = new ArrayList<Vec>(meltAcqs.size());
			List<Vec> deltaData = new ArrayList<Vec>();
			for (int j = 0; j < meltAcqs.size(); j++) {
				FSOAcquisition meltAcq = meltAcqs.get(j);
				double acqTime = meltAcq.getTime();
				double acqSetpoint = meltAcq.getSetpoint();
				double acqBlockTemp = meltAcq.getTemp();
				// Liquid temperature is estimated from the mean band level through the well's
				// spline.
				double acqEstTemp = line.applyPrimitive(meltMeans.get(j));
				thisWellMeltData.add(Vecs.vec(acqTime,acqBlockTemp,acqEstTemp,acqSetpoint));
				
				// Check for initial setpoint
				if (!reachedSetpoint && meltAcq.getSetpoint() >= deltaSetpointThreshold) {
					reachedSetpoint = true;
					setpointTime = acqTime;
				}
				// Check for end of setpoint settle time
				if (reachedSetpoint && !enteredAnalysisWindow && acqTime - setpointTime > deltaSettleTime) {
					enteredAnalysisWindow = true;
					analysisStartTime = acqTime;
				}
				// Store delta if present in analysis window
				if (enteredAnalysisWindow) {
					double timeElapsed = acqTime - analysisStartTime;
					// Points are kept while under deltaAnalysisTime after the window opens; later
					// ones are dropped.
					if (timeElapsed < deltaAnalysisTime) {
						deltaData.add(Vecs.xy(timeElapsed,acqEstTemp));
					}
				}
			}
			// Use mean of last deltaTailPoints to calculate tail temp, then use this to calculate delta data for final y values
			// Also use to work out linear regression of ln data
			int startIndex = thisWellMeltData.size() - deltaTailPoints;
			// With fewer acquisitions than deltaTailPoints, all of them are averaged.
			if (startIndex < 0) {
				startIndex = 0;
			}
			double sumTailTemp = 0.0;
			double nTailTemps = 0.0;
			for (int k = startIndex; k < thisWellMeltData.size(); k++) {
				Vec pt = thisWellMeltData.get(k);
				sumTailTemp += pt.val(2);
				nTailTemps++;
			}

			// A well with no melt acquisitions gets a tail temperature of 0.
			double tailtemp = nTailTemps > 0.0 ? sumTailTemp / nTailTemps : 0.0;
            List<Vec> lnDeltaData = new ArrayList<Vec>(deltaData.size());
			for (Vec pt : deltaData) {
			    // A delta of zero or less gives a log of -Infinity or NaN, which then feeds the
			    // regression.
			    double delta = tailtemp - pt.y();
			    lnDeltaData.add(Vecs.xy(pt.x(),Math.log(delta)));
			}
			taus.add(CurveUtils.linearRegressionOf(lnDeltaData));
			
			meltVecs.add(thisWellMeltData);
			deltaVecs.add(deltaData);
			lnDeltaVecs.add(lnDeltaData);
		}

		// Write data
		FileWriter fw = new FileWriter(tempFile);
		
		fw.write(" \t \tWell\t");
        for (int i = 0; i < nWells; i++) {
			fw.write(Integer.toString(i + 1) + "\t");
		}
		fw.write("\n");

		fw.write(" \t \tTau(s)\t");
		for (int i = 0; i < nWells; i++) {
		    // The fit is ln(delta) = a + g·t, so the time constant is -1/g; e.g. g = -0.05 per
		    // second gives 20 s.
		    fw.write(-1.0 / taus.get(i).gradient() + "\t");
		}
		fw.write("\n");
		
        fw.write(" \t \tr^2\t");
        for (int i = 0; i < nWells; i++) {
            fw.write(taus.get(i).rSquared() + "\t");
        }
        fw.write("\n");
        fw.write("\n");


		// Melt temperature data
        fw.write(" \t \t \tWell Liquid Temp. (C)\n");
		fw.write("Time(s)\tBlock Temp. (C)\tSetpoint(C)\t");
		for (int i = 0; i < nWells; i++) {
			fw.write(Integer.toString(i + 1) + "\t");
		}
		fw.write("\n");
		// Times, block temperature and setpoint come from well 1, and every well is read at the
		// same row index, so all wells must have at least as many melt points as the first.
		List<Vec> firstMeltData = meltVecs.get(0);
		for (int i = 0; i < firstMeltData.size(); i++) {
			fw.write(firstMeltData.get(i).val(0) + "\t" + firstMeltData.get(i).val(1) + "\t" + firstMeltData.get(i).val(3) + "\t");
			for (int j = 0; j < nWells; j++) {
				fw.write(meltVecs.get(j).get(i).val(2) + "\t");
			}
			fw.write("\n");
		}
		fw.write("\n");
		
		// Delta data
		fw.write(" \t \t \tWell Delta (C)\n");
        fw.write(" \t \tTime Offset(s)\t");
        for (int i = 0; i < nWells; i++) {
            fw.write(Integer.toString(i + 1) + "\t");
        }
        fw.write("\n");
        // Rows follow well 1's delta count; each other well needs at least that many points.
        List<Vec> firstDeltaData = deltaVecs.get(0);
        for (int i = 0; i < firstDeltaData.size(); i++) {
            fw.write(" \t \t" + firstDeltaData.get(i).x() + "\t"); 
            for (int j = 0; j < nWells; j++) {
                fw.write(deltaVecs.get(j).get(i).y() + "\t");
            }
            fw.write("\n");
        }
        fw.write("\n");

        // Ln Delta data
        fw.write(" \t \t \tWell Ln Delta (ln(C))\n");
        fw.write(" \t \tTime Offset(s)\t");
        for (int i = 0; i < nWells; i++) {
            fw.write(Integer.toString(i + 1) + "\t");
        }
        fw.write("\n");
        List<Vec> firstLnDeltaData = lnDeltaVecs.get(0);
        for (int i = 0; i < firstLnDeltaData.size(); i++) {
            fw.write(" \t \t" + firstLnDeltaData.get(i).x() + "\t"); 
            for (int j = 0; j < nWells; j++) {
                fw.write(lnDeltaVecs.get(j).get(i).y() + "\t");
            }
            fw.write("\n");
        }
		
		// The writer is only closed on success; an exception while writing leaves it open.
		fw.close();
	}
	
	/**Take a list of {@link FSOAcquisition} results (expected to be from the same well
	 * but this is not checked), calculate mean values for each acquisition only within the
	 * specified wavelengths.  Return as a List with the same number of elements as the acquisitions,
	 * in the same order.
	 * @param lowerFrequencyLimit lowest wavelength included
	 * @param upperFrequencyLimit highest wavelength included
	 * @param examinedAcqs acquisitions to examine
	 * @param spectralWavelengths mapping from channel index to wavelength
	 * @return mean level of each acquisition, 0 where no channel is in range
	 */
	public static List<Double> extractMeanLevels(double lowerFrequencyLimit,
			double upperFrequencyLimit, List<FSOAcquisition> examinedAcqs, SpectralWavelengths spectralWavelengths) {
		
		List<Double> meanList = new ArrayList<Double>(examinedAcqs.size());
		for (FSOAcquisition acq : examinedAcqs) {
		    double sum = 0;
		    double n = 0;
		    double[] chans = acq.getChannels();
			for (int i = 0; i < chans.length; i++) {
			    double intensity = chans[i];
			    // Channel index is mapped to wavelength; both limits are inclusive.
			    double freq = spectralWavelengths.indexToWavelength(i);
				if (freq >= lowerFrequencyLimit && freq <= upperFrequencyLimit) {
                    sum += intensity;
                    n++;
				}
			}
			// An acquisition with no channel in the band gets a mean of 0, not NaN, so the output
			// still has one entry per acquisition.
			double mean = n > 0 ? sum / n : 0.0;
			meanList.add(mean);
		}
		
		return meanList;
		
	}

	

}
