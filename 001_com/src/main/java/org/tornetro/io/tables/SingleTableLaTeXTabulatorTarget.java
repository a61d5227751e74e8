/*
 * Collects table cells keyed by column position and row, then renders them as one LaTeX longtable
 * with every column left-aligned. addCell and addHeader fill a sorted map of maps; toLaTeX walks
 * the sorted union of row keys and, for each row, every column key, so a column with no cell for
 * that row gives an empty cell. Icons are painted into SVG with Batik, transcoded to temporary PDF
 * files and referenced with \includegraphics. Icons that carry LaTeX text share one PDF per
 * distinct text within a single toLaTeX call.
 */
package org.tornetro.io.tables;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.Icon;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;
import org.tornetro.ui.impl.ImmutableIcon;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

class SingleTableLaTeXTabulatorTarget
{	
	
	/**
	 * Pairs an optional icon with the cell text; a null icon adds no graphic to the cell.
	 */
	static class CellData
	{	
		public String txt;
		public Icon icon;
		
		public CellData(Icon icon, String txt)
		{
			this.icon = icon;
			this.txt = txt;
		}
	}
	
	/**
	 * Outer key is the column position (named page) and inner key is the row. Both maps are
	 * TreeMaps, so ascending key order gives the LaTeX column and row order.
	 */
	private final TreeMap<Integer, Map<Integer, CellData>> tableData = new TreeMap<Integer, Map<Integer, CellData>>();
	
	private final int pageWidth;
	
	//Directory for the generated PDF icon files; if null they are deleted on exit.
	private final File tempDirectory;
	
	public SingleTableLaTeXTabulatorTarget(int pageWidth, File tempDirectory)
	{
		
		this.pageWidth = pageWidth;
		this.tempDirectory = tempDirectory;
	}
	
	/**
	 * Adding to an existing page and row replaces the previous cell.
	 */
	public void addCell(int page, int row, Icon icon, String txt)
	{
		if(!tableData.containsKey(page))
			tableData.put(page, new TreeMap<Integer, CellData>());
		
		tableData.get(page).put(row, new CellData(icon, txt));
	}
	
	/**
	 * The header is stored under Integer.MIN_VALUE so it sorts before every row key. The row
	 * argument plays no part, and a second header for the same page replaces the first.
	 */
	public void addHeader(int page, int row, Icon icon, String txt)
	{
		if(!tableData.containsKey(page))
			tableData.put(page, new TreeMap<Integer, CellData>());
		
		tableData.get(page).put(Integer.MIN_VALUE, new CellData(icon, txt));
	}
	
	/**
	 * Paints the icon at the origin onto a Batik SVG document and writes it to a temporary UTF-8
	 * SVG file. That file is then transcoded to a PDF sized to the icon's width and height. A
	 * TranscoderException is printed and rethrown as IOException, so callers handle a single
	 * exception type.
	 */
	private File iconToPDF(Icon nextIcon) throws IOException
	{	
		DOMImplementation dom = GenericDOMImplementation.getDOMImplementation();
		
		Document document = dom.createDocument("http://www.w3.org/2000/svg", "svg", null);
		SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
		nextIcon.paintIcon(null, svgGenerator, 0, 0);
		
		File svgFile = File.createTempFile("tmpsvg_icon", ".svg", null);
		svgFile.deleteOnExit();
		Writer out = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(svgFile), "UTF-8"));
		                                                               
		svgGenerator.stream(out, true);
		out.flush();
		out.close();
		
		// The PDF goes to tempDirectory, or to the system temp directory when that is null, and in
		// the latter case it is removed at JVM exit.
		File pdfFile = File.createTempFile("tmppdf_icon", ".pdf", tempDirectory);
		if(tempDirectory == null)
			pdfFile.deleteOnExit();
		
		PDFTranscoder transcoder = new PDFTranscoder();
		transcoder.addTranscodingHint(PDFTranscoder.KEY_HEIGHT, (float)nextIcon.getIconHeight());
		transcoder.addTranscodingHint(PDFTranscoder.KEY_WIDTH,  (float)nextIcon.getIconWidth());
		
		
		FileInputStream svgIs = new FileInputStream(svgFile);
		TranscoderInput transInput = new TranscoderInput(svgIs);
		
		FileOutputStream pdfOs = new FileOutputStream(pdfFile);
		TranscoderOutput transOutput = new TranscoderOutput(pdfOs);
		
		try
		{
			transcoder.transcode(transInput, transOutput);
			svgIs.close();
			svgFile.deleteOnExit();
			svgFile.delete();
		} catch (TranscoderException e)
		{
			e.printStackTrace();
			throw new IOException("SVG to PDF transcoder error.");
		}
		finally
		{
			pdfOs.close();
			svgIs.close();
		}
		
		return pdfFile;
	}
	
	public String toLaTeX()
	{
		StringBuffer txt = new StringBuffer();
		// Maps an icon's LaTeX text to the PDF made for it. It lives for this call only, so PDFs
		// are not reused across calls.
		Map<String, File> svgToPDF = new TreeMap<String, File>();
		int IconsNotCached =0;
		
		// extracolsep fill spreads the columns across the line. One l column follows per page key,
		// so the column count matches the & separators emitted below.
		String alignmentString = "@{\\extracolsep{\\fill}}";
		for(Integer page: this.tableData.keySet())
		{
			Integer nextPage = this.tableData.higherKey(page);
			if(nextPage == null)
				nextPage  = pageWidth;
			
			double papeWidthPercentage = (nextPage - page)/((double)pageWidth);
			
			alignmentString += "l ";
		}
		alignmentString += "";
		
		// Start a table.
		txt.append("\\setlength\\LTleft{0pt}\n\\setlength\\LTright{0pt}\n");
		txt.append("\\begin{longtable}{" + alignmentString + "} \n");
		
		// Union of all row keys across columns, sorted, so each row appears once even when only
		// some columns hold a cell for it.
		TreeSet<Integer> rowkeys = new TreeSet<Integer>();
		for(Map<Integer,CellData> cellDatas: this.tableData.values())
		{
			rowkeys.addAll(cellDatas.keySet());
		}
		for(Integer rowkey: rowkeys)
		{
			for(Integer colkey: this.tableData.keySet())
			{				
				if(this.tableData.get(colkey).containsKey(rowkey))
				{
					CellData cd = this.tableData.get(colkey).get(rowkey);
					if(cd.icon != null)
					{	
						//See if we've already written this icon to a separate PDF file.
						String iconLaTeXTxt = null;
						if(cd.icon instanceof Texifyable)
							iconLaTeXTxt = ((Texifyable)cd.icon).toLaTeX();
						
						// For a wrapping ImmutableIcon whose delegate is Texifyable, the
						// delegate's LaTeX text takes precedence over the wrapper's own.
						if(cd.icon instanceof ImmutableIcon)
						{
							ImmutableIcon mic = (ImmutableIcon)cd.icon;
							if(mic.delegate() instanceof Texifyable)
								iconLaTeXTxt = ((Texifyable)mic.delegate()).toLaTeX();
						}
						//Icon does not implement Texifyable, do things the hard way.
						//(Create a separate PDF file from SVG. Do not cache)
						if(iconLaTeXTxt == null)
						{
							IconsNotCached++;
							try
							{
								File iconPdf = iconToPDF(cd.icon);
								// Only the file name is written, so the PDFs must be reachable by
								// that name when the LaTeX is compiled.
								txt.append(" \\includegraphics[scale=0.75]{" + iconPdf.getName() +"} "); 
							} catch (IOException e)
							{
								// A failed conversion prints the trace and leaves the cell without
								// its graphic; its text is still written.
								e.printStackTrace();
							}
						}
						else if(svgToPDF.containsKey(iconLaTeXTxt))
						{
							//Use previously generated PDF file.	
							File iconPdf = svgToPDF.get(iconLaTeXTxt);							
							// Icons with equal LaTeX text share the PDF made for the first of
							// them.
							txt.append(" \\includegraphics[scale=0.75]{" + iconPdf.getName() +"} ");
						}
						else
						{	//Generate new PDF file from SVG.
							//Icon is Texifyable, put it in cache.
							try
							{
								File iconPdf = iconToPDF(cd.icon);
								txt.append(" \\includegraphics[scale=0.75]{" + iconPdf.getName() +"} ");
								svgToPDF.put(iconLaTeXTxt, iconPdf);
							} catch (IOException e)
							{
								e.printStackTrace();
							} 
						}
					}
					// Escapes the text, then replaces the check mark produced by
					// booleanAsCheckmark with the LaTeX checkmark symbol.
					txt.append(LaTeXTabulatorTarget.escapeLaTeX(cd.txt).replace("\u2714", " $\\checkmark$ "));
				}
				
				// A separator follows every column except the last key, so each row has as many
				// cells as the column spec, empty ones included.
				if(!colkey.equals(this.tableData.lastKey()))
					txt.append("&");
			}
			// The smallest row key, which is the header when one was added, ends with \endhead, so
			// longtable repeats that row at the top of each page.
			if(rowkey == rowkeys.first())
				txt.append(" \\\\ \\hline \\endhead \n");
			else
				txt.append(" \\\\ \n");
		}
		
		txt.append("\\end{longtable} \n");
		// Reports how many distinct cached PDFs and how many attempted uncached conversions this
		// call made.
		System.out.println("LaTeX tabulation done, number of cached icons " + svgToPDF.size() + " number of non-cached icons " + IconsNotCached);		
		return txt.toString();
	}
}
