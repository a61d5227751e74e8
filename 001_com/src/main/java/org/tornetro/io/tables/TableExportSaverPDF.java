package org.tornetro.io.tables;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.fop.svg.PDFTranscoder;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.view.info.Notable;
import org.tornetro.view.table.impl.ColoredBackgroundCellRenderer;

public class TableExportSaverPDF<T> implements FileSaver<T>{
	
	private final Component parent;

	private final JTable table;

	@Override
	public int priority() {
		return 0;
	}
	
	@Override
	public boolean isExporter() {
		return true;
	}

	/**
	 * The table also serves as parent.
	 */
	public TableExportSaverPDF(JTable table){
		this.table = table;
		this.parent = table;
	}
	
	/**
	 * Clean all numbers to be rounded to this precision.
	 */
	private static final DecimalFormat decimalFormat = 
			new DecimalFormat("#.##");
	
	private static final Color lightGray = new Color(16316664);
	
	/**
	 * Paint the specified table to a graphics context
	 * @param g where to paint the table
	 * @param table
	 * @return size of the image that was painted
	 */
	public static Dimension paintTable(final Graphics2D g, JTable table) {
		// The source always returns g, so every page created draws onto the same graphics. newPage
		// is called once so that peek has a page.
		Pages pages = new Pages(new Source<Graphics2D>() {
			@Override
			public Graphics2D get() throws NoInstanceAvailableException {
				return g;
			}});
		pages.newPage();
		return paintTable(pages, table, false);
	}
	
	/**
	 * Paint the specified table to pages
	 * @param pages where to paint the table
	 * @param table ()
	 * @param distribute distribute table if there are more columns than fit on the page 
	 * @return size of the image that was painted
	 */
	public static Dimension paintTable(Pages pages, JTable table, boolean distribute) {
		return paintTable(pages, table, distribute, null, null,
				new TableExportHintsDefault(true));
	}

	/**
	 * Paint the specified table to pages
	 * @param pages where to paint the table
	 * @param table ()
	 * @param distribute distribute table if there are more columns than fit on the page 
	 * @param filterColumn name of the column to filter on, null for no filtering
	 * @param filterValues values for rows to keep (only used if filterColumn is not null)
	 * @param hints preferences for conversion
	 * @return size of the image that was painted
	 */
	public static Dimension paintTable(Pages pages, JTable table,
			boolean distribute, String filterColumn, Set<String> filterValues,
			TableExportHints hints) {
		return paintTable(pages, table, distribute, filterColumn, filterValues, hints, new TabulatorTarget() {

			@Override
			public void newTable() {
			}

			@Override
			public void addCell(int x, int y, Icon icon, String text) {
			}

			@Override
			public void addHeader(int x, int y, Icon icon, String text) {
			}

			@Override
			public void addNote(int number, String text) {
			}});
	}
	
	/**
	 * Paint the specified table to pages
	 * @param pages where to paint the table
	 * @param table ()
	 * @param distribute distribute table if there are more columns than fit on the page 
	 * @param filterColumn name of the column to filter on, null for no filtering
	 * @param filterValues values for rows to keep (only used if filterColumn is not null)
	 * @param hints preferences for conversion
	 * @param target an additional target to write to while drawing the table
	 * @return size of the image that was painted
	 */
	public static Dimension paintTable(Pages pages, JTable table,
			boolean distribute, String filterColumn, Set<String> filterValues,
			TableExportHints hints, TabulatorTarget target) {
		
		double scale = 1.0;

		// Create default if not given
		if (hints == null){
			hints = new TableExportHintsDefault(true);
		}
		
		// initTransform is replaced whenever a page is started, so the restore at the end applies
		// to the last page.
		Graphics2D g = pages.peek();
		AffineTransform initTransform = g.getTransform();
		
        g.translate(0, 0);
		
		final TableModel model = table.getModel();
		int noteColumn = -1;
		int excludeColumn = -1;
		int filterColumnInt = -1;
		
		// Get index of the Notes column (if any)
		for (int i = 0 ; i < model.getColumnCount() ;i++){
			// And search for the "Notes" column by name and class
			// TODO this will probably fail for translated column name, add a way to specify this column
			if (model.getColumnName(i).equals("Note") &&
				model.getColumnClass(i).equals(String.class)){
				noteColumn = i;
			}
			if (model.getColumnName(i).equals("Excl.") &&
					model.getColumnClass(i).equals(Boolean.class)){
					excludeColumn = i;
				}
			if (filterColumn != null && model.getColumnName(i).equals(filterColumn)){
				filterColumnInt = i;
			}
		}
		
		final TableColumnModel columnModel = table.getColumnModel();

		// Row heights are indexed by view row. lineHeight is twice the font height.
		int[] yy = new int[table.getRowCount()];
		int lineHeight = 2*g.getFontMetrics().getHeight();
		int[] widths = new int[model.getColumnCount()];

		// Prepare notes if necessary
		Map<Integer,Map<String,Integer>> notesColumnCount = new TreeMap<>();
		Map<Integer,List<Integer>> notesRowCount = new TreeMap<>();
		// Note numbers are shared by all columns. Repeated text in the same column reuses its
		// number, while the same text in another column gets a new one. Rows that are later
		// filtered or excluded are still numbered here.
		int counter = 0;
		
		// Get widths of columns and of the note symbols
		for (int r = 0 ; r < table.getRowCount() ; r++){

			int rowNumberModel = table.convertRowIndexToModel(r);
			for (int i = 0 ; i < columnModel.getColumnCount() ; i++){
				int modelIndex = columnModel.getColumn(i).getModelIndex();
				
				if (modelIndex == noteColumn){
					if (model.getValueAt(rowNumberModel, modelIndex) == null
							|| ((String)model.getValueAt(rowNumberModel, modelIndex)).isEmpty())
					{
						continue;
					}
					
					String noteString = (String) model.getValueAt(rowNumberModel, modelIndex);
					if (!notesColumnCount.containsKey(modelIndex)){
						notesColumnCount.put(modelIndex, new TreeMap<String, Integer>());
					}

					int thisN = counter;
					
					if (!notesColumnCount.get(modelIndex).containsKey(noteString)){
						notesColumnCount.get(modelIndex).put(noteString, counter);
						counter++; // Count up as there is a new note found
					} else {
						thisN = notesColumnCount.get(modelIndex).get(noteString);
					}
					
					if (!notesRowCount.containsKey(rowNumberModel)){
						notesRowCount.put(rowNumberModel, new LinkedList<Integer>());
					}
					// A row can collect several numbers, in the order its columns appear in the
					// view.
					notesRowCount.get(rowNumberModel).add(thisN);
				}
				else if (model.getValueAt(rowNumberModel, modelIndex) != null
						&& (model.getValueAt(rowNumberModel, modelIndex) instanceof Notable)){
					Notable n = (Notable) model.getValueAt(rowNumberModel, modelIndex);
					String noteString = n.note().get();
					if (noteString == null || noteString.isEmpty()){
						continue;
					}
					
					if (!notesColumnCount.containsKey(modelIndex)){
						notesColumnCount.put(modelIndex, new TreeMap<String, Integer>());
					}

					int thisN = counter;
					
					if (!notesColumnCount.get(modelIndex).containsKey(noteString)){
						notesColumnCount.get(modelIndex).put(noteString, counter);
						counter++; // Count up as there is a new note found
					} else {
						thisN = notesColumnCount.get(modelIndex).get(noteString);
					}
					
					if (!notesRowCount.containsKey(rowNumberModel)){
						notesRowCount.put(rowNumberModel, new LinkedList<Integer>());
					}
					notesRowCount.get(rowNumberModel).add(thisN);
				}
			}
		}

		/////////////////////
		////	Column widths
		///////////////////////

		// Query for column widths if needed
		for (int i = 0 ; i < columnModel.getColumnCount() ; i++){
			int modelIndex = columnModel.getColumn(i).getModelIndex();
			widths[modelIndex] = Math.max(widths[modelIndex], getWidth(g, model.getColumnName(modelIndex)));

			for (int r = 0 ; r < table.getRowCount() ; r++){

				// Every row, including filtered ones, gets at least lineHeight before the filter
				// checks.
				yy[r] = Math.max(yy[r], lineHeight);

				int rowNumberModel = table.convertRowIndexToModel(r);

				// filterValues must be non-null when the filter column exists. Rows are kept when
				// the cell's toString is in the set, so a null cell here throws.
				if (filterColumnInt >= 0 && !filterValues.contains(model.getValueAt(rowNumberModel, filterColumnInt).toString())){
					continue;
				}

				if (excludeColumn >= 0 && model.getValueAt(rowNumberModel, excludeColumn) != null &&
						(Boolean) model.getValueAt(rowNumberModel, excludeColumn) == true)
				{
					continue;
				}

				if (modelIndex == noteColumn){

					String noteString = "";
					if (notesRowCount.containsKey(rowNumberModel)){
						for (int n : notesRowCount.get(rowNumberModel)){
							// Numbers are stored from 0 and shown from 1, so a row holding notes 0
							// and 2 shows "(1)(3)".
							noteString += "("+(n+1)+")";
						}
					}
					widths[modelIndex] = Math.max(widths[modelIndex], getWidth(g, noteString));
				}
				else {
					Object v = model.getValueAt(rowNumberModel, modelIndex);

					boolean iconSeen = false;
					if (v != null){
						// Check for custom rendering
						TableCellRenderer rend = table.getCellRenderer(r, i);
						rend = convertRenderer(rend, v);						
						
						if (rend instanceof IconAndHTMLCellRenderer){
							final IconAndHTMLCellRenderer rend2 = (IconAndHTMLCellRenderer) rend;
							rend2.getTableCellRendererComponent(table, v, false, false, rowNumberModel, modelIndex);
							String s = rend2.getText();
							if (rend2.getIcon() != null){
								// Only a leading "<html>" (6 chars) and a trailing "</html>" (7
								// chars) are removed. Inner tags stay and are measured as text.
								if (s.startsWith("<html>")){
									s = s.substring(6);
								}
								if (s.endsWith("</html>")){
									s = s.substring(0, s.length()-7);
								}
								// Icon width, a 3 px gap, then the text width.
								widths[modelIndex] = Math.max(widths[modelIndex], rend2.getIcon().getIconWidth()+3+ 
										g.getFontMetrics().stringWidth(s));
								// Icon will most probably be drawn
								if (hints.drawIcons().get()){
									iconSeen = true;
									yy[r] = Math.max(yy[r], rend2.getIcon().getIconHeight());
								}
							}
						}
					}
					if (!iconSeen){
						widths[modelIndex] = Math.max(widths[modelIndex], getWidth(g, v));
					}
				}
			}
		}

		// Set the width of the table and add some padding
		int w = 0;
		// TODO Make this behave according to hints
		int xEdgePadding = 0;
		int yEdgePadding = 0;
		// Added to every column, including hidden model columns.
		int rowCellPadding = 15;
		int rowRowPadding = 0;

		// These three stay null when the page has no properties. Then there is no stretching, no
		// distribution and no page breaking.
		Integer wAvail = pages.currentPage().hasPageProps() ? (int)pages.currentPage().getWidth() : null;
		Integer yMax = pages.currentPage().hasPageProps() ? (int)pages.currentPage().getYMax() : null;
		Integer xMin = pages.currentPage().hasPageProps() ? (int)pages.currentPage().getXMin() : null;
		
		for (int i = 0 ; i < widths.length ; i++){
			widths[i] += rowCellPadding;
			// Example: wAvail 600 caps every column at 200, padding included.
			if (wAvail != null){
				// No single column may be larger than one third of the width
				widths[i] = Math.min(widths[i], wAvail/3);
			}
		}

		// Prepare
		for (int i = 0 ; i < columnModel.getColumnCount() ; i++){
			int modelIndex = columnModel.getColumn(i).getModelIndex();
			w += widths[modelIndex];
		}
		List<List<Integer>> colGroups = null;
		if (wAvail != null){
			

			// A narrower table is stretched to the page. Example: w 400, wAvail 600 gives scale
			// 1.5, so a 100 column becomes 150. Rounding can leave the sum a little off wAvail,
			// hence the recount of w.
			if (w < wAvail){
				scale = (double)wAvail/(double)w;
			
				for (int i = 0 ; i < columnModel.getColumnCount() ; i++){
					int modelIndex = columnModel.getColumn(i).getModelIndex();
					widths[modelIndex] = (int)Math.round(((double)widths[modelIndex])*scale);
				}
				w = 0;
				for (int i = 0 ; i < columnModel.getColumnCount() ; i++){
					int modelIndex = columnModel.getColumn(i).getModelIndex();
					w += widths[modelIndex];
				}
			} else {
				
				// Without distribution, a table wider than the page keeps its widths and is drawn
				// wider than the page.
				if (distribute){
				
					// Get distributions
					List<Integer> widthList = new LinkedList<>();
					for (int i = 0 ; i < columnModel.getColumnCount() ; i++){
						widthList.add(widths[table.convertColumnIndexToModel(i)]);
					}
					// The widths are passed in view order, and the returned groups hold view
					// indices. Those lists are rewritten in place below, so they must support
					// ListIterator.set.
					colGroups = hints.distributeTable(widthList, wAvail, distribute);
					// Convert view to model indices
					for (List<Integer> cg : colGroups){
						ListIterator<Integer> iter = cg.listIterator();
						while (iter.hasNext()){
							iter.set(table.convertColumnIndexToModel(iter.next()));
						}
					}

					// See what columns are fixed for each group
					for (List<Integer> cg : colGroups){
						// Columns listed in this group and in no other group; the rest of the
						// group is columns shared with other groups.
						Set<Integer> fixed = new TreeSet<>(cg);
						
						for (List<Integer> cg2 : colGroups){
							if (cg2 == cg){ 
								continue;
							}
							fixed.removeAll(cg2);
						}
						
						// Find the width needed for these columns
						Set<Integer> nonFixed = new TreeSet<>(cg);
						nonFixed.removeAll(fixed);
						
						// Despite its name, sumFixed totals the shared (nonFixed) columns, so
						// remainingWidth is the room left for this group's own columns.
						int sumFixed = 0;
						for (Integer i : nonFixed){
							sumFixed += widths[i];
						}
						// Get fixed widths and find new normalization
						int fixedWidth = 0;
						for (Integer i : fixed){
							fixedWidth += widths[i];
						}
						int remainingWidth = wAvail-sumFixed;

						// Scale these widths so that the total width of these columns fits the page
						int sumFixedW = 0;
						for (Integer i : fixed){
							// Widens this group's own columns proportionally and never narrows
							// them. Example: widths 100 and 200 with remainingWidth 450 become 150
							// and 300. Integer division truncates.
							widths[i] = Math.max(widths[i], (widths[i]*remainingWidth)/fixedWidth);
							sumFixedW += widths[i];
						}
						
						if (sumFixedW > remainingWidth){
							// Remove excess found in large groups
							try {
								// Shrinks the widest columns of the whole table, not only this
								// group, until the excess is gone. The list is sorted widest
								// first, with ties broken by higher index first. v adds up the
								// width removed by lowering the top u columns to the next width.
								// Example: widths 300,200,100 and excess 150 give u=2, v=300,
								// r=100, u=1. The top column drops to 200, then 25 passes take 1
								// from each of the top two, ending at 175,175,100 (150 removed).
								int excess = sumFixedW - remainingWidth;
									List<sorter> ss = new LinkedList<sorter>();
									for (int i = 0 ; i < widths.length ; i++){
										ss.add(new sorter(i, widths[i]));
									}
									Collections.sort(ss);
									int v = 0;
									int u = 0;
									while (v < excess){
										u++;
										v += u*(ss.get(u-1).width-ss.get(u).width);
									}
									int r = v-u*(ss.get(u-1).width-ss.get(u).width);
									u--;
									
									// Shift down to largest column
									for (int i = 0 ; i <= u ; i++){
										for (int j = 0 ; j < i ; j++){
											ss.get(j).width = ss.get(j+1).width;
										}
									}
									// Distribute remainder
									for (int i = 0 ; i < (excess-r)/(u+1) ; i++){
										for (int j = 0 ; j < u+1 ; j++){
											ss.get(j).width = ss.get(j).width-1;
										}
									}
									
									// Write back
									for (sorter s : ss){
										// Write-back is the last step, so if anything above
										// throws, the exception is printed and widths keep their
										// values from before this block.
										widths[s.index] = s.width;
									}
									
							} catch(Exception e){
								e.printStackTrace();
							}
						}
					}
					// Group lines and row shading span the full page width.
					w = wAvail;
				}
			}
		}

		// Without distribution there is one group: all view columns, in view order, as model
		// indices.
		if (colGroups == null){
			// Create single column group
			colGroups = new ArrayList<List<Integer>>();
			List<Integer> cg = new ArrayList<Integer>();
			for (int i = 0 ; i < columnModel.getColumnCount() ; i++){
				// Convert to model indices
				cg.add(columnModel.getColumn(i).getModelIndex());
			}
			colGroups.add(cg);
		}
		
		// Remove excluded columns from cg
		for (List<Integer> cg : colGroups){
			ListIterator<Integer> iter = cg.listIterator();
			while (iter.hasNext()){
				int next = iter.next();
				// Remove if excluded column
				if (next == excludeColumn){
					iter.remove();
				}
			}
		}

		///////////////////////////////
		////		Headers 
		///////////////////////////////

		///// Get max height and decide whether the header is to be skipped
		
		int ourLastRow = -1;
		
		// y marks the bottom edge of the row being drawn. Text sits lineHeight/3 above it, and the
		// header is boxed by lines at y and y-lineHeight.
		int y = lineHeight;
		for (int i = 0 ; i < colGroups.size() ; i++){
			int x = 0;
			
			// Draw header (every time if table is not overflowed)
			if ( (y+2*lineHeight <= pages.currentPage().getYMax()) &&
					hints.drawHeaders().get()){
				for (int c : colGroups.get(i)){
					String colName = model.getColumnName(c);

					// Print headers
					g.setColor(Color.black);
					target.addHeader(x, y, null, colName);
					g.drawString(colName, x, y-lineHeight/3);
					x += widths[c];
				}
				g.drawLine(0, y, w, y);
				g.drawLine(0, y-lineHeight, w, y-lineHeight);
			}
			// y is moved to the bottom of the first row.
			if (yy.length > 0){
				y += yy[0];
			}
		
			boolean rowLight = true;
			for (int r = 0 ; r < table.getRowCount() ; r++){

				if (filterColumnInt >= 0 && !filterValues.contains(model.getValueAt(table.convertRowIndexToModel(r), filterColumnInt).toString())){
					continue;
				}

				if (excludeColumn >= 0 && model.getValueAt(table.convertRowIndexToModel(r), excludeColumn) != null &&
						(Boolean) model.getValueAt(table.convertRowIndexToModel(r), excludeColumn) == true)
				{
					continue;
				}

				// The break test adds the current vertical translation, so y is compared against
				// the page in page coordinates.
				if (yMax != null && y+(int)g.getTransform().getTranslateY() >= yMax){
					
					// add new page
					pages.newPage();
					target.newTable();
					initTransform = pages.peek().getTransform();
					// The new page is shifted horizontally by the current x translation and
					// vertically by xMin. initTransform is taken before this shift so the final
					// restore undoes it.
					pages.peek().translate(g.getTransform().getTranslateX(), xMin);
					g = pages.peek();
					y = 0;
					y += lineHeight;
					
					// draw header
					if (hints.drawHeaders().get()){
						x = 0;
						for (int c : colGroups.get(i)){
							String colName = model.getColumnName(c);

							// Print headers
							g.setColor(Color.black);
							target.addHeader(x, y, null, colName);
							g.drawString(colName, x, y-lineHeight/3);
							x += widths[c];
						}
						g.drawLine(0, y, w, y);
						g.drawLine(0, y-lineHeight, w, y-lineHeight);

						y += yEdgePadding;
						y += lineHeight;
					}
				}

				int v = y;

				// Shading alternates over drawn rows only, since skipped rows leave the loop
				// before the toggle.
				if (rowLight && hints.drawAlternatingRowBackgrounds().get()){
					g.setColor(lightGray);
					g.fillRect(0, v-yy[r], w, yy[r]);
				}
				rowLight = !rowLight;

				x = 0;
				// Do for each column group
				for (int c : colGroups.get(i)){
					// getCellRenderer takes view indices, while getValueAt takes model indices.
					int ccc = table.convertColumnIndexToView(c);
					
					ourLastRow = Math.max(ourLastRow, r);
					int rowNumberModel = table.convertRowIndexToModel(r);
					if (c == noteColumn){
						String noteString = "";
						if (notesRowCount.containsKey(rowNumberModel)){
							for (int n : notesRowCount.get(rowNumberModel)){
								noteString += "("+(n+1)+")";
							}
						}
						g.setColor(Color.black);
						g.drawString(noteString, x, v-lineHeight/3);
						// Target coordinates include the translation, so they are positions on the
						// current page.
						target.addCell(x+(int)g.getTransform().getTranslateX(), v+(int)g.getTransform().getTranslateY(), null, noteString);
					}
					else {
						Object vv = model.getValueAt(rowNumberModel,c);

						boolean iconDrawn = false;
						
						if (vv != null){

							// Check for custom rendering
							TableCellRenderer rend = table.getCellRenderer(r, ccc);
							rend = convertRenderer(rend, vv);
							
							
							if (rend instanceof IconAndHTMLCellRenderer){
								final IconAndHTMLCellRenderer rend2 = (IconAndHTMLCellRenderer) rend;
								Component comp = rend2.getTableCellRendererComponent(table, vv, false, false, rowNumberModel, c);
								String s = rend2.getText();
								if (rend2.getIcon() != null && hints.drawIcons().get()){
									g.setColor(Color.black);
									if (s.startsWith("<html>")){
										s = s.substring(6);
									}
									if (s.endsWith("</html>")){
										s = s.substring(0, s.length()-7);
									}
									// The text starts 3 px after the icon. Its baseline is the row
									// middle plus half the font height, which centres it
									// vertically.
									drawString(g, s, rend2.getIcon().getIconWidth()+3+x, 
											v-yy[r]/2+g.getFontMetrics().getHeight()/2, widths[c]);
									rend2.getIcon().paintIcon(comp, g, x, v-yy[r]/2-rend2.getIcon().getIconHeight()/2);
									
									
									target.addCell(x+(int)g.getTransform().getTranslateX(), v+(int)g.getTransform().getTranslateY(), rend2.getIcon(), s);
									iconDrawn = true;
								} else {
									// Draw html string
									g.setColor(Color.black);
									if (s.startsWith("<html>")){
										s = s.substring(6);
									}
									if (s.endsWith("</html>")){
										s = s.substring(0, s.length()-7);
									}
									drawString(g, s, x, 
											v-yy[r]/2+g.getFontMetrics().getHeight()/2, widths[c]);
									// Set without an icon so that the plain-text fallback below is
									// skipped.
									iconDrawn = true;
									target.addCell(x+(int)g.getTransform().getTranslateX(), v+(int)g.getTransform().getTranslateY(), null, s);
								}
							}
						}
						
						if (!iconDrawn) {
							g.setColor(Color.black);
							String s = toString(g.getFont(), vv);
							drawString(g, s, x, v-yy[r]/2+g.getFontMetrics().getHeight()/2, widths[c]);
							target.addCell(x+(int)g.getTransform().getTranslateX(), v+(int)g.getTransform().getTranslateY(), null, s);
						}
					}
					x += widths[c];
				}
				// y moves by the next row's height because it marks that row's bottom edge. The
				// last row adds lineHeight instead.
				if (r+1 < yy.length){
					y += yy[r+1];
				} else {
					y += lineHeight;
				}
				y += rowRowPadding;
			}
			
			// Start new page between groups
			if (i < colGroups.size()-1){
			
				pages.newPage();
				target.newTable();
				initTransform = pages.peek().getTransform();
				pages.peek().translate(g.getTransform().getTranslateX(), xMin);
				g = pages.peek();
				y = 0;
				y += lineHeight;
			}
		}		
		
		///////////////////////////////
		////		Notes 
		///////////////////////////////
		// Any notes?	
		if (counter > 0){

			int nX = 0;

			g.setColor(Color.black);
			g.drawString("Notes", 0, y-lineHeight/3);
			y += lineHeight;

			int padLen = g.getFontMetrics().stringWidth(" ");
			
			// Notes are listed in number order by searching all columns for each number.
			for (int n = 0 ; n < counter ; n++){

				// Find note number n
				for (Map.Entry<Integer,Map<String,Integer>> s1 : notesColumnCount.entrySet()){
					for (Map.Entry<String,Integer> s2 : s1.getValue().entrySet()){
						if (s2.getValue() == n){
							target.addNote(s2.getValue()+1, s2.getKey());
							
							String s = "("+(s2.getValue()+1)+") "+s2.getKey();
							// The text is split at line breaks, then at whitespace, and wrapped at
							// the table width w. The nX != 0 test keeps a word wider than w on its
							// own line instead of looping.
							for (String ss : s.split("\\r?\\n")){
								for (String sss : ss.split("\\s+")){

									// Check the length of the string
									int len1 = 0;
									len1 = g.getFontMetrics().stringWidth(sss);

									// Go to new line?
									if (nX != 0 && nX+len1 > w){
										// New line needed
										y += g.getFontMetrics().getHeight();
										
										nX = 0;
										
										// Start a new page						
										if ((yMax != null && y+(int)g.getTransform().getTranslateY() >= yMax)){
											
											// end and start new page
											pages.newPage();
											target.newTable();
											pages.peek().translate(g.getTransform().getTranslateX(), xMin);
											g = pages.peek();
											y = 0;
											y += lineHeight;
										}
									}

									g.drawString(sss, nX, y-lineHeight/3);
									nX += len1+padLen;
								}
							}
							// All words written, go to new line
							y += g.getFontMetrics().getHeight();
							
							nX = 0;
							
							// Start a new page						
							if ((yMax != null && y+(int)g.getTransform().getTranslateY() >= yMax)){
								
								// end and start new page
								pages.newPage();
								target.newTable();
								pages.peek().translate(g.getTransform().getTranslateX(), xMin);
								g = pages.peek();
								y = 0;
								y += lineHeight;
							}
						}
					}
				}
			}
			
			
		}
			
		g.translate(0,0);
		
		w += xEdgePadding;
		w += xEdgePadding;
		int h = y;
		h += yEdgePadding;
		h += yEdgePadding;
		
		// Restores the transform saved for the page now in use, undoing the page shift.
		g.setTransform(initTransform);
		
		return new Dimension(w, h);
	}

	/**
	 * Draws the longest prefix of s that fits in width. If even the first character is too wide,
	 * nothing is drawn.
	 */
	private static void drawString(Graphics2D g, String s, int x, int y,
			int width) {
		
		int usingLength = 0;
		for (int length = 1 ; length <= s.length() ; length++){
			int thisWidth = g.getFontMetrics().stringWidth(s.substring(0, length));
			if (thisWidth > width){
				break;
			}
			usingLength = length;
		}
		
		g.drawString(s.substring(0, usingLength), x, y);
		
	}

	/**
	 * Collections of one element are unwrapped recursively, and empty ones give "". Larger
	 * collections fall through to toString.
	 */
	private static String toString(Font f, Object vv) {
		if (vv == null){
			return "";
		} 
		if (vv instanceof Collection){
			if (((Collection<?>)vv).size() == 1){
				return toString(f, ((Collection<?>)vv).iterator().next());
			} else if (((Collection<?>)vv).size() == 0){
				return "";
			}
		} 
		if (vv instanceof Number){
			// "#.##" keeps at most two decimals: 3.14159 gives "3.14", 2.0 gives "2".
			vv = decimalFormat.format(vv);
		} else if (vv instanceof Boolean){
			boolean s = (Boolean)vv;

			// True was found
			if (s){
				// Check if a heavy check mark can be displayed
				vv = Character.toString(f.canDisplay('\u2714') ? '\u2714' : 'v');
			} else {
				vv = "";				
			}
		} else if (vv instanceof TableExportableValue){
			vv = ((TableExportableValue)vv).toTableString();
		} else {
			vv = vv.toString();
		}
		return (String) vv;
	}

	private static int getWidth(Graphics2D g, Object o){
		return g.getFontMetrics().stringWidth(toString(g.getFont(), o));
	}
	
	
	/**
	 * Sorts widest first, then by higher index first.
	 */
	static class sorter implements Comparable<sorter>{
		int index;
		int width;
		public sorter(int index, int width) {
			this.index = index;
			this.width = width;
		}
		@Override
		public int compareTo(sorter o) {
			if (o.width < width){
				return -1;
			} else if (o.width > width){
				return 1;
			}
			if (o.index < index){
				return -1;
			} else if (o.index > index){
				return 1;
			}
			return 0;
		}	
	}
	
    /**
     * Java.awt.Color to FFFFFF hex formatter
     *
     * @param color Color to convert to HTML Format
     * @return String color HTML Representation
     */
    protected static String colorToHTML(Color color) {
        /* Strip out 8-bit Alpha Component.  Base 16 Format only */
        int c = (color.getRGB() & 0x00FFFFFF);
        
        // Alpha is dropped and the value is padded to six digits: 0x00FF00 gives "FF00", padded to
        // "00FF00".
        String hex = Integer.toHexString(c).toUpperCase();
        
        while (hex.length() < 6){
        	hex = "0" + hex;
        }
        return hex;
    }
    

	/**
	 * Turns renderers into IconAndHTMLCellRenderer so that both the measuring pass and the drawing
	 * pass handle them. ColoredBackgroundCellRenderer becomes a 14x16 colour swatch plus text, a
	 * String value becomes text only, and an Icon value becomes an icon only. Anything else is
	 * returned unchanged and is drawn through toString.
	 */
	private static TableCellRenderer convertRenderer(TableCellRenderer rend, final Object v) {
		if (rend instanceof IconAndHTMLCellRenderer){
			return rend;
		} else if (rend instanceof ColoredBackgroundCellRenderer){
			final ColoredBackgroundCellRenderer rend2 = (ColoredBackgroundCellRenderer) rend;
			return new IconAndHTMLCellRenderer(new IconAndHTMLRenderer() {
				
				@Override
				public String getHTML(Object v) {
					rend2.setValue(v);
					return rend2.getText();
				}
				
				@Override
				public Icon getIcon(final Object v) {
					return new TexifyableIcon(){

						@Override
						public void paintIcon(Component c, Graphics g, int x, int y) {
							Color col = rend2.getColor(v);
							// No colour means the swatch is left blank.
							if (col == null){
								return;
							}
							g.setColor(col);
							g.fillRect(x, y, getIconWidth(), getIconHeight());
							g.setColor(Color.black);
							g.drawRect(x, y, getIconWidth(), getIconHeight());
						}

						@Override
						public int getIconWidth() {
							return 14;
						}

						@Override
						public int getIconHeight() {
							return 16;
						}

						@Override
						public String toLaTeX() {
							Color col = rend2.getColor(v);
							// No colour means the swatch is left blank.
							if (col == null){
								return "";
							}
							
							String s = "\\definecolor{iconFrame}{HTML}{000000}\n";
							s += "\\definecolor{iconBackground}{HTML}{"+colorToHTML(col)+"}\n";
							s += "\\fcolorbox{iconFrame}{iconBackground}{\\strut}";
							
							return s;
						}
					};
				}

				@Override
				public boolean canRender(Object v) {
					return true;
				}
			});
		} else if (v instanceof String){
			return new IconAndHTMLCellRenderer(new IconAndHTMLRenderer() {
				
				@Override
				public String getHTML(Object v) {
					return (String) v;
				}
				
				@Override
				public Icon getIcon(Object v) {
					return null;
				}

				@Override
				public boolean canRender(Object v) {
					return v instanceof String;
				}
			});
		} else if (v instanceof Icon){
			return new IconAndHTMLCellRenderer(new IconAndHTMLRenderer() {
				
				@Override
				public String getHTML(Object v) {
					return "";
				}
				
				@Override
				public Icon getIcon(Object v) {
					return (Icon) v;
				}

				@Override
				public boolean canRender(Object v) {
					return v instanceof Icon;
				}
			});
		}
		return rend;
	}
	
	@Override
	public void save(T target, File file, Map<String, String> formatOptions) throws IOException{
		save(target, file);
	}
	
	@Override
	public void save(T target, File file) throws IOException {

		// The table is painted into an SVG DOM, streamed to a temporary file, and transcoded to
		// PDF at the painted size. The target argument is ignored, and the table given at
		// construction is exported.
		org.w3c.dom.Document document = GenericDOMImplementation.getDOMImplementation().createDocument("http://www.w3.org/2000/svg", "svg", null);
		
		
		FileOutputStream pdfo = null;
		
		SVGGraphics2D svg = new SVGGraphics2D(document);
		
		Dimension size = paintTable(svg, table);
		int w = size.width;
		int h = size.height;
		
		boolean useCSS = true; // we want to use CSS style attributes
		
		// Write the SVG to a temporary file, then load and convert it
		File tmp = File.createTempFile(file.getName(), file.getName());
		tmp.deleteOnExit();
		
		Writer tmpOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"));
		svg.stream(tmpOut, useCSS);

		tmpOut.flush();
		tmpOut.close();
		
		
        PDFTranscoder t = new PDFTranscoder();
        t.addTranscodingHint(PDFTranscoder.KEY_HEIGHT, (float)h);
        t.addTranscodingHint(PDFTranscoder.KEY_WIDTH, (float)w);

        TranscoderInput input = new TranscoderInput(new FileInputStream(tmp));
		
        pdfo = new FileOutputStream(file);
        
        org.apache.batik.transcoder.TranscoderOutput output = new org.apache.batik.transcoder.TranscoderOutput(pdfo);
        
        try {
			t.transcode(input, output);
			
			// Delete temporary file
			tmp.delete();
			
        } catch (TranscoderException e) {
        	e.printStackTrace();
        	// Transcoder failures surface as IOException. The output stream is still closed, and
        	// the file may be left partly written.
        	throw new IOException("SVG to PDF transcoder error.");
        } finally {
        	
			pdfo.close();
        	
        }
        
	}
	
	@Override
	public FileType getFileType() {
		return FileTypes.pdf();
	}
}
