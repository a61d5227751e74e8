/*
 * Writes a scatter graph's series to a tab-separated text file with CRLF line endings, in one of
 * two layouts. save picks the layout from the export settings. exportAsList writes one row per
 * point when raw values are on, and one row per series otherwise. exportAsBlock places each series
 * in its own pair of side-by-side columns, and hands off to exportAsList when raw values are off.
 * Both read the series, axis titles and optional tooltip text through the ExportGroup, and each
 * opens and closes its own writer on the destination file.
 */
package org.tornetro.graph.generic.scatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeSet;

import org.tornetro.graph.generic.DataAreaRenderer;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.axis.AxisStyler;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.vector.Vec;

/**
 * 
 * Exports the data to a CSV file with tab separated values.
 *
 * @param <T>
 */
class ExportCSV<T extends Comparable<T>> implements FileSaver<ExportGroup<T>> {

	@Override
	public FileType getFileType() {
		return FileTypes.csv();
	}

	@Override
	public int priority() {
		return 1;
	}
	
	protected void exportAsList(ExportGroup<T> group, File file) throws IOException {
		String lineSep = "\r\n";
		
		// With csvRaw set, each point gets a row of series number, point number, x and y. Without
		// it, only one row per series is written, holding its number and the tooltip columns.
		if(group.export.csvRaw().get()) {
						
			// The axis titles taken from the view's settings name the x and y columns in the
			// header row.
			String xVal = group.getView().getDataSource().settings().get().xStyle().get().axisTitle().get();
			String yVal = group.getView().getDataSource().settings().get().yStyle().get().axisTitle().get();
			
			Writer writer = new BufferedWriter(new FileWriter(file));
			try {
				
				// Export the hover values to the CSV file
				DataAreaRenderer tooltips = null;
				// Tooltip columns appear only when csvTooltips is set and getTooltips returns a
				// renderer. Otherwise tooltips stays null and no extra columns are written.
				if(group.export.csvTooltips().get()) {
					tooltips = ScatterGraphActions.getTooltips(group.getView(), group.getGraph());
				}
				// The TreeSet collects the union of tooltip keys across all series, so duplicate
				// keys collapse into one column and the columns come out in sorted order.
				Set<String> keySet = new TreeSet<String>();
				if(tooltips != null) {
					// Find unique keys from tooltips
					for(ScatterData data : ScatterGraphDataMapDefault.iterable(group.getGraph().value().get())) {
						Map<String, String> stuffToReport = tooltips.getRenderedData(data);
						if(stuffToReport != null)
							for(Map.Entry<String,String> entry : stuffToReport.entrySet()) {
								keySet.add(entry.getKey());
							}
					}
				}
				
				writer.write("\"Series Index\"\t\"Point Index\"\t\"" + xVal + "\"\t\"" + yVal + "\"");
				// Add the rich hover text columns to the export file.
				for(String key : keySet) {
					writer.write("\t\"" + key.replace("\"", "\"\"") + "\""); // " is replaced by "" to escape it
				}
				writer.write(lineSep);
				
				// Indexes count from 0 here but are written from 1, so the third point of the
				// second series starts its row with 2, 3 followed by its x and y.
				int seriesInd = 0;
				for(ScatterData<T> data : ScatterGraphDataMapDefault.asList(group.getGraph())) {
					int pointInd = 0;
					for (Vec vec : data.data()) {
						writer.write(""+(seriesInd+1)+"\t"+(pointInd+1)+"\t"+vec.x()+"\t"+vec.y());
						// Add the rich hover text to the export file.
						if(tooltips != null) {
							// Cells follow the header's key order. A null map or a missing key
							// writes an empty quoted cell, so every row keeps the header's column
							// count.
							Map<String, String> stuffToReport = tooltips.getRenderedData(data);
							for(String key : keySet) {
								if(stuffToReport == null) {
									writer.write("\t\"\"");
									continue;
								}
								if(!stuffToReport.containsKey(key)) {
									writer.write("\t\"\"");
									continue;
								}
								// Embedded quotes are doubled inside the quoted cell, so a value
								// of 5" wide is written as "5"" wide".
								writer.write("\t\"" + stuffToReport.get(key).replace("\"", "\"\"") + "\"");
							}
						}
						writer.write(lineSep);
						pointInd++;
					}
					seriesInd++;
				}
			} finally {
				// Flushing and closing in finally releases the file even when a write or a tooltip
				// lookup throws.
				writer.flush();
				writer.close();
			}
		}
		else {
			
			Writer writer = new BufferedWriter(new FileWriter(file));
			try {
			
				// Export the hover values to the CSV file	
				DataAreaRenderer tooltips = null;
				if(group.export.csvTooltips().get()) {
					tooltips = ScatterGraphActions.getTooltips(group.getView(), group.getGraph());
				}					
				Set<String> keySet = new TreeSet<String>();
				if(tooltips != null) {
					// Find unique keys from tooltips
					for(ScatterData data : ScatterGraphDataMapDefault.iterable(group.getGraph().value().get())) {
						Map<String, String> stuffToReport = tooltips.getRenderedData(data);
						if(stuffToReport != null)
							for(Map.Entry<String,String> entry : stuffToReport.entrySet()) {
								keySet.add(entry.getKey());
							}
					}
				}
				
				writer.write("\"Series Index\"");
				// Add the rich hover text columns to the export file.
				
				for(String key : keySet) {
					writer.write("\t\"" + key.replace("\"", "\"\"") + "\""); // " is replaced by "" to escape it
				}
				writer.write(lineSep);
							
				int seriesInd = 0;
				for(ScatterData<T> data : ScatterGraphDataMapDefault.asList(group.getGraph())) {
					// The row starts with the 1-based series number; with tooltips off, that
					// number is the row's only content.
					writer.write(""+(seriesInd+1));
					// Add the rich hover text to the export file.
					
					if(tooltips != null) {
						Map<String, String> stuffToReport = tooltips.getRenderedData(data);
						for(String key : keySet) {
							if(stuffToReport == null) {
								writer.write("\t\"\"");
								continue;
							}
							if(!stuffToReport.containsKey(key)) {
								writer.write("\t\"\"");
								continue;
							}
							writer.write("\t\"" + stuffToReport.get(key).replace("\"", "\"\"") + "\"");
						}
					}
					
					writer.write(lineSep);
					seriesInd++;
				}
			}
			finally {
				writer.flush();
				writer.close();
			}
		}
	}
	
	protected void exportAsBlock(ExportGroup<T> group, File file) throws IOException {
		String lineSep = "\r\n";
		if(group.export.csvRaw().get()) {
			
			String xVal = group.getView().getDataSource().settings().get().xStyle().get().axisTitle().get();
			String yVal = group.getView().getDataSource().settings().get().yStyle().get().axisTitle().get();
			
			Writer writer = new BufferedWriter(new FileWriter(file));
			
			try {
				List<ScatterData<T>> data = ScatterGraphDataMapDefault.asList(group.getGraph());
				List<Iterator<Vec>> iters = new LinkedList<Iterator<Vec>>();
				
				// firstAdded records whether a column pair is already on the current line, so a
				// separating tab is written only between pairs.
				boolean firstAdded = false;
				// i counts every series, including empty ones that get no columns, so the labels
				// follow series order. Example: if series 1 is empty, the first header pair is "X
				// (2)" and "Y (2)".
				int i = 0;
				for(ScatterData ser : data) {
					Iterator<Vec> iter = ser.data().iterator();
					if(iter.hasNext()) {
						//Is anything left in series?
						if(firstAdded) {
							//Pad between series.
							writer.write("\t");
						}
						//Write header
						writer.write("\"" + xVal+" ("+(i+1) + ")\"\t\"" + yVal+" ("+(i+1) + ")\"");
						iters.add(iter);
						firstAdded = true;
					}
					i++;
				}
				
				writer.write(lineSep);
				//All available series are now gathered into iters
				boolean reachedEnd = false;
				// Each pass writes one row by taking the next point from every gathered iterator.
				// The loop stops after a pass in which no iterator had a point left.
				while(!reachedEnd) {
					reachedEnd = true;
					firstAdded = false;
					for(Iterator<Vec> iter : iters) {
						if(firstAdded) {
							writer.write("\t");
						}
						firstAdded = true;
						if(iter.hasNext()) {
							reachedEnd = false;
							Vec vec = iter.next();
							writer.write(vec.x() + "\t" + vec.y());
						}
						else {
							// An exhausted series writes a lone tab, which together with the
							// separating tab leaves its x and y cells empty and keeps later pairs
							// aligned. Example: with series of 3 and 1 points, rows 2 and 3 have
							// empty cells in the second pair.
							writer.write("\t");
						}
					}
					writer.write(lineSep);
				}
			} finally {
				writer.flush();
				writer.close();
			}
		}
		else {
			// Without csvRaw, the block layout produces the same per-series file as exportAsList.
			exportAsList(group, file);
		}
	}
	
	/**
	 * The options map is ignored; this behaves exactly like the two-argument save.
	 */
	@Override
	public void save(ExportGroup<T> source, File destination,
			Map<String, String> options) throws IOException {
		save(source,destination);
	}

	@Override
	public void save(ExportGroup<T> source, File destination) throws IOException {
		// The csvList setting picks the layout; exportAsBlock falls back to the list layout unless
		// csvRaw is also set.
		if(source.export.csvList().get()) {
			exportAsList(source, destination);
		}
		else {
			exportAsBlock(source, destination);
		}
	}
	
	@Override
	public boolean isExporter() {
		return true;
	}

}
