/*
 * Writes SpectralCalibrationData to the same ".bsc" file type that the loader reads, so saved
 * files can be loaded back. Both save overloads end in saveToFile, which writes the section
 * header, the version and then each well's point lists.
 */
package com.norratro.fso.opticalcalibration;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;

/**
 * {@link FileSaver} for {@link SpectralCalibrationData}
 */
public class SpectralCalibrationDataFileSaver implements FileSaver<SpectralCalibrationData> {

	/**
	 * @see org.tornetro.io.filetypes.FileSaver#isExporter()
	 */
	@Override
	public boolean isExporter() {
		return true;
	}

	/**
	 * @see org.tornetro.PriorityFrameworkMember#priority()
	 */
	@Override
	public int priority() {
		return 9999;
	}

	/**
	 * @see org.tornetro.io.filetypes.FileHandler#getFileType()
	 */
	@Override
	public FileType getFileType() {
		// Uses the loader's FILE_TYPE constant so that both handlers match the same extension.
		return SpectralCalibrationDataFileLoader.FILE_TYPE;
	}

	/**
	 * @see org.tornetro.io.filetypes.FileSaver#save(java.lang.Object, java.io.File, java.util.Map)
	 */
	@Override
	public void save(SpectralCalibrationData obj, File f,
			Map<String, String> options) throws IOException {
		// The options map is never read; the call goes straight to the two-argument save.
		save(obj, f);
	}

	/**
	 * @see org.tornetro.io.filetypes.FileSaver#save(java.lang.Object, java.io.File)
	 */
	@Override
	public void save(SpectralCalibrationData obj, File f) throws IOException {
		obj.saveToFile(f);
	}

}
