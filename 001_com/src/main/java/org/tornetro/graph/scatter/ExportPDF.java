/*
 * Produces a PDF by first writing the graph to a temporary SVG beside the target file, using the
 * ExportSVG saver passed to the constructor. It then transcodes that SVG with FOP's PDFTranscoder,
 * sized to the export width and height. The temporary file is deleted only after a successful
 * transcode.
 */
package org.tornetro.graph.scatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Map;
import java.util.Random;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;

/**
 * Export a scatter-data graph to PDF format
 */
class ExportPDF implements FileSaver<ExportGroup>
{

	@Override
	public FileType getFileType()
	{
		return FileTypes.pdf();
	}

	@Override
	public int priority()
	{
		return 1;
	}
	
	private ExportSVG tmp;
	
	public ExportPDF(final ExportSVG tmp)
	{
		this.tmp = tmp;
    }
	
	public void save(ExportGroup src, File file, Map<String, String> args) throws IOException
	{
		save(src, file);
	}

	/**
	 * Create and process PDF file
	 */
	public void save(ExportGroup src, File file) throws IOException
	{
		//Write temp SVG file
		File svg = new File(file.getParentFile(), "tmp_" + file.getName() + ".svg");
		
		Random rnd = new Random();
		// If tmp_<name>.svg already exists, the loop retries with a random value from 0 to 2^32-1
		// inserted after tmp_, until it finds a name that is free, so no existing file is
		// overwritten.
		while (svg.exists())
		{
			svg = new File(file.getParentFile(), "tmp_" + new BigInteger(32, rnd) + "_" + file.getName() + ".svg");
		}
		
		tmp.save(src, svg);
		
		// Create a new PDFTranscoder object
		PDFTranscoder pdfT = new PDFTranscoder();
		
		//Set PDF dimensions
		pdfT.addTranscodingHint(PDFTranscoder.KEY_HEIGHT, (float) src.getExport().height().get());
		// The width and height hints take their values from the export settings, cast to float.
		pdfT.addTranscodingHint(PDFTranscoder.KEY_WIDTH, (float) src.getExport().width().get());

		// Create the transcoder input.
		FileInputStream fis = new FileInputStream(svg);
		TranscoderInput input = new TranscoderInput(fis);
		
		// Create the transcoder output.
		FileOutputStream fos = new FileOutputStream(file);
		
		TranscoderOutput output = new TranscoderOutput(fos);

		// Save the image.
		try
		{
			pdfT.transcode(input, output);
			fis.close();
			
			//Delete SVG
			svg.delete();
		}
		catch (TranscoderException e)
		{
			// Transcoder failures are rethrown as an IOException to fit the save signature. The
			// stack trace is printed first because the cause is not attached to the new exception.
			e.printStackTrace();
			throw new IOException("SVG to PDF transcoder error.");
		}
		finally
		{
			// Close the streams.
			fos.close();
			fis.close();
		}
		
	}

	public boolean isExporter()
	{
		return true;
	}

}
