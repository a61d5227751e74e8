/*
 * Registers the binary .isc format with the file-type framework as an exporter for
 * InstrumentSpectralCalibrationData. All writing is handed to the data object's own saveToFile.
 */
package com.norratro.fso.opticalcalibration;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;

public class InstrumentSpectralCalibrationDataFileSaver implements FileSaver<InstrumentSpectralCalibrationData> {
	public static final FileType FILE_TYPE = new FileTypeDefault(FileTypeDefault.ext(
			"Binary Instrument Spectral Calibration Data", ".isc"));
	
	@Override
	public boolean isExporter() {
		return true;
	}

	@Override
	public int priority() {
		return 9999;
	}

	@Override
	public FileType getFileType() {
		return FILE_TYPE;
	}

	/**
	 * The options map is ignored; both overloads write the same bytes.
	 */
	@Override
	public void save(InstrumentSpectralCalibrationData object, File file,
			Map<String, String> options) throws IOException {
		save(object, file);
	}

	@Override
	public void save(InstrumentSpectralCalibrationData object, File file)
			throws IOException {
		object.saveToFile(file);		
	}

}
