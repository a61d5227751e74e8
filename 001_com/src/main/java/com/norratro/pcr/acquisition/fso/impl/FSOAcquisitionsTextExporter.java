/*
 * Writes an experiment's full spectrum acquisitions as tab-separated text, one row per
 * acquisition. save opens the file, export writes a header and then walks every well, phase and
 * stage of the profile, and the writer is closed in a finally block. Cycling stages contribute
 * only their first HOLD acquisition, while stages annotated for melt contribute every RAMP
 * acquisition in order. The file gets rows only when the run's acquisitions are spectral.
 */
package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.fso.SpectralDeviceRunSettings;
import com.norratro.fso.SpectralWavelengths;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.SpectralAcquisition;
import com.norratro.pcr.acquisition.SpectralAcquisitions;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.StageState;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;

/**
 * Exports data in a text format which can be read on Excel or in a text editor
 * 
 */
public class FSOAcquisitionsTextExporter implements FileSaver<Experiment>
{
	/**
	 * File type for this {@link FSOAcquisitionsTextExporter}
	 */
	private static final FileType FILE_TYPE = 
			new FileTypeDefault(FileTypeDefault.ext("PCR Full Spectrum Acquisitions Text Export", ".csv"));
	
	@Override
	public boolean isExporter() {
		return true;
	}

	/**
	 * The {@link FileType} for this {@link FSOAcquisitionsTextExporter}
	 */
	private final FileType type;
	
	/**
	 * Constructs with default {@link FileType}
	 */
	public FSOAcquisitionsTextExporter()
	{
		this(FILE_TYPE);
	}
	
	@Override
	public int priority() {
		return 9999;
	}
	
	/**
	 * @param type the {@link FileType} to use
	 */
	public FSOAcquisitionsTextExporter(FileType type)
	{
		this.type = type;
	}
	
	@Override
	public FileType getFileType()
	{
		return type;
	}
	
	@Override
	public void save(Experiment item, File file, Map<String, String> options) throws IOException {
		// The options map is ignored, so this behaves exactly like the two-argument save.
		save(item, file);
		
	}
	@Override
	public void save(Experiment item, File file) throws IOException
	{
		// FileWriter uses the platform default character encoding and replaces any existing file.
		BufferedWriter writer = new BufferedWriter (new FileWriter(file));
		
		// Closing in finally releases the file even when export throws partway, leaving a partly
		// written file.
		try
		{
			export(item, writer);
		}
		finally
		{
			writer.close();
		}
	}
	
	/**
	 * Export the data
	 * @param experiment experiment
	 * @param writer writer
	 * @throws IOException if unable to write
	 */
	private void export(Experiment experiment, BufferedWriter writer) throws IOException
	{
		Acquisitions data = experiment.run().get().acquisitions().get();
		
		// A null value also fails the instanceof test, so in either case the file holds only this
		// one message line and no header.
		if (data == null || !(data instanceof SpectralAcquisitions)) 
		{
			writer.write("Can't export data unless experiment has "
					+ "Full Spectrum acquisitions.\n");
			return;
		}
		
		// Seven fixed columns; the split literal still yields the single header "Cycle/Melt
		// Index".
		writer.write("Well Index" + "\t" + "Phase Index" + "\t" + "Stage Index" + "\t" 
				+ "Acquisition Type" + "\t" + "Cycle/Melt" + " Index\t" + "Time(s)" + "\t" + "Temperature(C)" + "\t");
		DeviceRunSettings settings = experiment.run().get().settings().get();
        
		// One header column per wavelength index follows, so three wavelengths add three values,
		// each ended by a tab. Other settings give a single placeholder label instead.
		if (settings instanceof SpectralDeviceRunSettings)
		{
			SpectralWavelengths spectralWavelengths = ((SpectralDeviceRunSettings) settings).spectralWavelengths().get();
        
			for (int index = 0; index < spectralWavelengths.size(); index++)
			{
				double wavelength = spectralWavelengths.indexToWavelength(index);
				writer.write(wavelength + "\t");
			}
			writer.write("\n");
		}
		else
		{
			writer.write("Channels...\n");
		}
		 
		
		SpectralAcquisitions sData = (SpectralAcquisitions) data;
		
		// The well loop is outermost, so all rows for well 0 come before any row for well 1.
		int numWells = experiment.run().get().summary().get().wellCount().get();
		Profile profile = experiment.profile().get();
		for (int w = 0; w < numWells; w++) {
			
			// Phase and stage indices are counted by position in the profile lists, because
			// AcquisitionIndex addresses acquisitions by those positions.
			int phaseIndex = 0;
			for (Phase p : profile.phases().get()) {
				int stageIndex = 0;
				for (Stage stage : p.stages().get()) {
					// A stage whose cycle is not -1 is handled as cycling even if it also carries
					// the melt annotation.
					int cycle = AnalysisUtils.cycle(stage);
					boolean isMelt = stage.annotations().get().containsKey("MELT_ACQUISITIONS");
					if (cycle != -1) {
						AcquisitionIndex idx = new AcquisitionIndex(w,phaseIndex,stageIndex,StageState.HOLD);
						// Only the first hold acquisition is written; an empty queue writes no row
						// for that stage.
						Iterator<SpectralAcquisition> i = sData.spectralContents(idx).iterator();
						if (i.hasNext()) {
							SpectralAcquisition dp = i.next();
							exportAcquisition(w,phaseIndex,stageIndex,"CYCLING",cycle,dp,writer);
						}
					} else if (isMelt) {
						
						AcquisitionIndex idx = new AcquisitionIndex(w,phaseIndex,stageIndex,StageState.RAMP);
						Iterator<SpectralAcquisition> i = sData.spectralContents(idx).iterator();
						// The melt index restarts at 0 for each well and stage, so three ramp
						// acquisitions are numbered 0, 1 and 2.
						int meltIndex = 0;
						while (i.hasNext()) {
							SpectralAcquisition dp = i.next();
							exportAcquisition(w,phaseIndex,stageIndex,"MELT",meltIndex,dp,writer);
							meltIndex++;
						}
					}
					// Incremented for every stage, including skipped ones, so later indices stay
					// positional.
					stageIndex++;
				}
				phaseIndex++;
			}
	
		}

	}
	
	/**
	 * Writes raw data portion of cycling and melt acquisitions 
	 * @param wellIndex well index
	 * @param phaseIndex phase index
	 * @param stageIndex stage index
	 * @param acquisitionType acquisition type label
	 * @param cycle cycle or melt index
	 * @param acquisition acquisition to write
	 * @param writer writer
	 * @throws IOException if unable to write
	 */
	private void exportAcquisition(int wellIndex, int phaseIndex, int stageIndex,
		String acquisitionType, int cycle, SpectralAcquisition acquisition, 
		Writer writer) throws IOException
	{
			// The first seven fields line up with the fixed header columns. Every channel value
			// then follows with its own trailing tab, so each row ends with a tab before the
			// newline.
			writer.write(wellIndex + "\t" + phaseIndex + "\t" + stageIndex + "\t" 
					+ acquisitionType + "\t" + cycle + "\t"
					+ acquisition.getTime() + "\t" + acquisition.getTemp() + "\t");
			double[] wellSpectra = acquisition.getChannels();
			for (double spectrum : wellSpectra) {
				writer.write(spectrum + "\t");
			}
			writer.write("\n");
	}
}
