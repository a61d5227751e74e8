package org.tornetro.graph.generic.scatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;

/**
 * Uses the PDFTranscoder to convert the SVG export of the plot to PDF.
 */
class ExportPDF<T extends Comparable<T>> implements FileSaver<ExportGroup<T>> {

	private ExportSVG<T> tmp;
	

	@Override
	public FileType getFileType() {
		return FileTypes.pdf();
	}

	@Override
	public int priority() {
		return 1;
	}
	
	public ExportPDF(ExportSVG<T> tmp) {
		this.tmp = tmp;
	}
	
	@Override
	public void save(ExportGroup<T> source, File destination,
			Map<String, String> options) throws IOException {
		save(source,destination);
	}
	
	/**
	 * Saves the plot as SVG to a temporary file, reads it in, and uses the 
	 * PDFTranscoder to write it to the destination as PDF.
	 */
	@Override
	public void save(ExportGroup<T> source, File destination) throws IOException {
		
		// Write the SVG to temporary file
		File tmpSVG = File.createTempFile("svg", "tmp");
		// The PDF is built from the SVG exporter's output, so both formats draw the plot the same
		// way.
		tmp.save(source, tmpSVG);
		
		PDFTranscoder transcoder = new PDFTranscoder();
		// Page size comes from the export settings, so the PDF matches the requested pixel width
		// and height.
		transcoder.addTranscodingHint(PDFTranscoder.KEY_HEIGHT, (float) source.getExport().height().get());
		transcoder.addTranscodingHint(PDFTranscoder.KEY_WIDTH, (float) source.getExport().width().get());
		
		FileInputStream in = new FileInputStream(tmpSVG);
		TranscoderInput input = new TranscoderInput(in);
		FileOutputStream stream = new FileOutputStream(destination);
		TranscoderOutput output = new TranscoderOutput(stream);
		
		try {
			transcoder.transcode(input, output);
			// IF it didn't throw an exception, then cleanup is good! wipe the tmpSVG.
			tmpSVG.delete();
		} catch (TranscoderException e) {
			e.printStackTrace();
			// Transcoder errors are rethrown as IOException to fit the FileSaver contract; only
			// the stack trace keeps the cause.
			throw new IOException("SVG to PDF transcoder error.");
		} finally {
			try {
				stream.close();
			} finally {
				in.close();
			}
		}
		
	}
	
	@Override
	public boolean isExporter() {
		return true;
	}

}
