/*
 * Writes the series values of a scatter graph to a tab-separated text file, in one of three
 * layouts chosen by the export settings. save calls exportAsList or exportAsBlock, and
 * exportAsBlock itself falls back to exportAsList when raw output is off. With raw output,
 * exportAsList writes one row per point, while exportAsBlock writes x/y column pairs for each
 * series side by side. Without raw output, exportAsList writes one row per series. Optional extra
 * columns come from the tooltip renderer returned by ScatterGraphActions.getTooltips, named by the
 * keys of its maps.
 */
package org.tornetro.graph.scatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.tornetro.collection.CList;
import org.tornetro.graph.generic.DataAreaRenderer;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.axis.AxisStyler;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.vector.Vec;

/**
 * Export a scatter-data graph to CSV format
 */
class ExportCSV implements FileSaver<ExportGroup>
{

	@Override
	public FileType getFileType()
	{
		return FileTypes.csv();
	}

	@Override
	public int priority()
	{
		return 1;
	}

	protected void exportAsList(ExportGroup eg, File file) throws IOException
	{
		//Write as csv file
		final String CRLF = "\r\n";
		// Raw output writes one row per data point, holding the 1-based series and point indices
		// and then the point's x and y.
		if (eg.export.csvRaw().get())
		{
			//Get x-axis title
			String xAx = eg.getView().getDataSource().settings().get().xStyle().get().axisTitle().get();
			//Get y-axis title
			String tmp = eg.getView().getDataSource().settings().get().yStyle().get().axisTitle().get();
			String yAx = tmp;
			
			// The finally block flushes and closes the writer even when a write throws.
			BufferedWriter w = new BufferedWriter(new FileWriter(file));
			try
			{
				//Iterate DataAreaTooltipRenderers to get list of columns
				DataAreaRenderer r = null;
				// Tooltip columns are added only when that setting is on. Otherwise r stays null
				// and rows carry only the index and coordinate cells.
				if (eg.export.csvTooltips().get())
				{
					r = ScatterGraphActions.getTooltips(eg.getView(), eg.getGraph());
				}

				//Get all of the columns required
				Set<String> obvs = new TreeSet<String>();
				// The TreeSet collects the tooltip names of every series, sorted and without
				// duplicates, so each row lists its cells in the same column order.
				if (r != null)
				{
					//Iterate all datasets - note not just displayed ones
					for (ScatterData sd : eg.getGraph().value().get())
					{
						// A null map means this series contributes no column names.
						Map<String, String> strs = r.getRenderedData(sd);
						if (strs != null)
						{
							for (Map.Entry<String, String> tt : strs.entrySet())
							{
								obvs.add(tt.getKey());
							}
						}
					}
				}
			
			//Header row
				w.write("\"Series Index\"\t\"Point Index\"\t\"" + xAx + "\"\t\"" + yAx + "\"");
				
				//Extra column headings
				for (String name : obvs)
				{
					// Embedded quotes are doubled, so a name a"b is written as "a""b".
					w.write("\t\"" + name.replace("\"", "\"\"") + "\"");
				}
				
				w.write(CRLF);
				
			//List of all graph values
				List<ScatterData> sds = new ArrayList<ScatterData>(eg.getGraph().value().get());
				int seriesIndex = 0;
				for (ScatterData sd : sds)
				{
					int pointIndex = 0;
					for (Vec v : sd.data())
					{
						// For example, the 3rd point of the 2nd series, at (1.5, 4.25), is written
						// as 2, 3, 1.5 and 4.25 separated by tabs.
						w.write("" + (seriesIndex + 1) + "\t" + (pointIndex + 1) + "\t" + v.x() + "\t" + v.y());
						
						if (r != null)
						{
							//Tooltips
							Map<String, String> strs = r.getRenderedData(sd);
							// Tooltip values come from the series map, so every point in a series
							// repeats the same values. A name missing from the map, or a null map,
							// gives an empty quoted cell.
							for (String name : obvs)
							{
								if (strs == null)
								{
									w.write("\t\"\"");
								}
								else
								{
									if (!strs.containsKey(name))
									{
										w.write("\t\"\"");
									}
									else
									{
										w.write("\t\"" + strs.get(name).replace("\"", "\"\"") + "\"");
									}
								}
							}
						}
						w.write(CRLF);
							
						pointIndex++;
					}
					
					seriesIndex++;
				}
			}
			finally
			{
				w.flush();
				w.close();
			}
		}
		else
		{
			// Non-raw output writes one row per series, holding its 1-based index and, when
			// enabled, its tooltip cells. No point coordinates are written.
			BufferedWriter w = new BufferedWriter(new FileWriter(file));
			try
			{
				//Iterate DataAreaTooltipRenderers to get list of columns
				DataAreaRenderer r = null;
				if (eg.export.csvTooltips().get())
				{
					r = ScatterGraphActions.getTooltips(eg.getView(), eg.getGraph());
				}

				//Get all of the columns required
				Set<String> obvs = new TreeSet<String>();
				if (r != null)
				{
					//Iterate all datasets - note not just displayed ones
					for (ScatterData sd : eg.getGraph().value().get())
					{
						Map<String, String> strs = r.getRenderedData(sd);
						if (strs != null)
						{
							for (Map.Entry<String, String> tt : strs.entrySet())
							{
								obvs.add(tt.getKey());
							}
						}
					}
				}
			
			//Header row
				w.write("\"Series Index\"");
				
				//Extra column headings
				for (String name : obvs)
				{
					w.write("\t\"" + name.replace("\"", "\"\"") + "\"");
				}
				
				w.write(CRLF);
				
			//List of all graph values
				List<ScatterData> sds = new ArrayList<ScatterData>(eg.getGraph().value().get());
				int seriesIndex = 0;
				for (ScatterData sd : sds)
				{
					w.write("" + (seriesIndex + 1));
						
					if (r != null)
					{
						//Tooltips
						Map<String, String> strs = r.getRenderedData(sd);
						for (String name : obvs)
						{
							if (strs == null)
							{
								w.write("\t\"\"");
							}
							else
							{
								if (!strs.containsKey(name))
								{
									w.write("\t\"\"");
								}
								else
								{
									w.write("\t\"" + strs.get(name).replace("\"", "\"\"") + "\"");
								}
							}
						}
						}
					w.write(CRLF);
					
					seriesIndex++;
			}
			
		}
		finally
		{
			w.flush();
			w.close();
		}
		
	}
	}

	/**
	 * Writes each non-empty series as an x column and a y column side by side, so row n holds the
	 * n-th point of every series.
	 */
	protected void exportAsBlock(ExportGroup eg, File file) throws IOException
	{
		//Write as csv file
		final String CRLF = "\r\n";
		if (eg.export.csvRaw().get())
		{
			//Get x-axis title
			String xAx = eg.getView().getDataSource().settings().get().xStyle().get().axisTitle().get();
			//Get y-axis title
			String tmp = eg.getView().getDataSource().settings().get().yStyle().get().axisTitle().get();
			String yAx = tmp;
						
			BufferedWriter w = new BufferedWriter(new FileWriter(file));
			try
			{
			//List of all graph values
				List<ScatterData> sds = new ArrayList<ScatterData>(eg.getGraph().value().get());
				
				//Iterators
				List<Iterator<Vec>> its = new LinkedList<Iterator<Vec>>();
				
				//Header row
				boolean first = false;
				// Here first means a header pair has already been written, so the next pair needs
				// a tab before it. Series with no points get no columns but still advance
				// seriesIndex, so if series 2 is empty the headings are numbered (1) and (3).
				int seriesIndex = 0;
				for (ScatterData sd : sds)
				{
					Iterator<Vec> it = sd.data().iterator();
					if (it.hasNext())
					{
						//Has some data
						if (first)
						{
							w.write("\t");
						}
						w.write("\"" + xAx + " (" + (seriesIndex + 1) + ")\"\t\"" + yAx + " (" + (seriesIndex + 1) + ")\"");
						// The iterator is kept after only hasNext was called, so its first point
						// has not been consumed yet.
						its.add(it);
						
						first = true;
					}
					
					seriesIndex++;
				}

				w.write(CRLF);
				
				// Each pass writes one row, taking one point from every iterator. finished stays
				// true only if no iterator had a point left.
				boolean finished = false;
				while (!finished)
				{
					finished = true;
					// first is reset here to mean the next cell starts the row, the opposite sense
					// from the header loop.
					first = true;
					
					for (Iterator<Vec> it : its)
					{
						if (!first)
						{
							w.write("\t");
						}
						first = false;
						if (it.hasNext())
						{
							finished = false;
							Vec dta = it.next();
							w.write(dta.x() + "\t" + dta.y());
						}
						else
						{
							// An exhausted series writes an extra tab, which together with the
							// separator leaves both of its cells empty and keeps later series
							// aligned. For example, series with 2 and 1 points give a full first
							// row, then x2, y2 and two empty cells. A final pass that finds no
							// points still writes an all-empty row before the loop stops.
							w.write("\t");
						}
					}
					
					w.write(CRLF);
				}
			}
			finally
			{
				w.flush();
				w.close();
			}
	}
		else
		{
			// Without raw output, the per-series list layout is written instead.
			exportAsList(eg, file);
		}
	}
	
	/**
	 * The args map is ignored, so both overloads write the same file.
	 */
	public void save(ExportGroup eg, File file, Map<String, String> args) throws IOException
	{
		save(eg, file);
	}

	public void save(ExportGroup eg, File file) throws IOException
	{
		// csvList picks the row-per-entry layout. Otherwise the layout is column pairs per series when csvRaw is set, else the row-per-entry layout.
		if (eg.export.csvList().get())
		{
			exportAsList(eg, file);
		}
		else
		{
			exportAsBlock(eg, file);
		}
	}

	public boolean isExporter()
	{
		return true;
	}

}
