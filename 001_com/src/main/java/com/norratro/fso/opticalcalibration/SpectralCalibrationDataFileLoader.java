/*
 * Plugs the binary spectral calibration format into the file-type framework as a loader. It
 * reports the ".bsc" file type and passes each file to SpectralCalibrationData.loadFromFile, which
 * checks the section ID and version before it reads the per-well data.
 */
package com.norratro.fso.opticalcalibration;

import java.io.File;
import java.io.IOException;

import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;

/**
 * FileLoader for spectral calibration data
 */
public class SpectralCalibrationDataFileLoader implements FileLoader<SpectralCalibrationData> {

	/** The binary spectral calibration data file type */
	public static final FileType FILE_TYPE = new FileTypeDefault(
			FileTypeDefault.ext("Binary Spectral Calibration Data", ".bsc"));
	
	/**
	 * @see org.tornetro.PriorityFrameworkMember#priority()
	 */
	@Override
	public int priority() {
		// A fixed priority of 9999, the same value the matching saver returns.
		return 9999;
	}

	/**
	 * @see org.tornetro.io.filetypes.FileHandler#getFileType()
	 */
	@Override
	public FileType getFileType() {
		return FILE_TYPE;
	}

	/**
	 * @see org.tornetro.io.filetypes.FileLoader#load(java.io.File)
	 */
	@Override
	public SpectralCalibrationData load(File f) throws IOException {
		return SpectralCalibrationData.loadFromFile(f);
	}

}
