/*
 * Writes a Project's report as a LaTeX document and can compile it to PDF with an external
 * pdflatex process. save builds the sorted set of well names to export, writes the preamble, title
 * block and logo, then walks the report items in order. It hands each item to a profile-graph,
 * profile-table, samples or analysis exporter, and all of them append to one shared
 * BufferedWriter. The exporters push project data into Swing report views through Props, poll an
 * UpdateWaiter until table models refresh, and paint graphs and tables on the event dispatch
 * thread. Graphs are saved as PDF files that the LaTeX names by bare file name, so every figure is
 * written into the folder of the .tex file: the default temp directory when compiling, the
 * target's folder otherwise.
 */
package com.norratro.pcr.project.report;

import static org.tornetro.io.tables.LaTeXTabulatorTarget.escapeLaTeX;

import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.report.ReportSettings.IdAndSettings;
import com.norratro.pcr.wells.SampleData;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.batik.svggen.SVGGraphics2D;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.tornetro.collection.CList;
import org.tornetro.graph.scatter.ScatterGraphActions;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.tables.LaTeXTabulatorTarget;
import org.tornetro.io.tables.Page;
import org.tornetro.io.tables.Pages;
import org.tornetro.io.tables.TableExportSaverPDF;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.view.JView;

/** Exports data associated with a {@link Project} into a tabulated LaTeX file */
public class ReportSaverLaTeX implements FileSaver<Project> {
	
	/**
	 * File type reported by getFileType when the saver compiles; the saved file is then the PDF
	 * produced by pdflatex.
	 */
	public static final FileType PDF = new FileTypeDefault(FileTypeDefault.ext("LaTeX to pdf (requires pdflatex)", ".pdf"));
	/**
	 * File type reported when the saver does not compile: the target receives the .tex source, and
	 * figure PDFs are written beside it.
	 */
	public static final FileType TEX = new FileTypeDefault(FileTypeDefault.ext("LaTeX file and associated pdf figures", ".tex"));
	
	/**
	 * When true, the LaTeX goes to a temp file that is compiled, and its PDF replaces the target;
	 * when false, the target itself is the .tex file.
	 */
	private final boolean callPdfLaTeX;
	
	/** Constructor with option of calling pdfLaTeX on the file afterwards */
	public ReportSaverLaTeX(boolean callPdfLaTeX) {
		this.callPdfLaTeX = callPdfLaTeX;
	}

	@Override
	public boolean isExporter() {
		return true;
	}

	@Override
	public void save(Project object, File file, Map<String, String> exportSettings) throws IOException {
		// The export settings map is not consulted; both overloads produce the same output.
		save(object, file);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void save(Project project, File file) throws IOException {
		ReportSettings rsettings = project.reportSettings().get();
		// Month/day/year with 24-hour time, used for the completion line below.
		DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss");

		// process selected wells
		Set<String> wellNames = new TreeSet<String>();
		// The well count from the run summary bounds the full-plate loop and is passed to position
		// to map an index to a layout position.
		int totalWells = project.experiment().get().run().get().summary().get().wellCount().get();
		// With exportOnlySelected, only indices in selectedWellSet are named; otherwise every
		// index from 0 to totalWells-1 is. The TreeSet keeps names sorted and collapses
		// duplicates, so two indices mapping to the same name give one entry.
		if (rsettings.exportOnlySelected().get()) {
			
			for (int well : rsettings.selectedWellSet().get()) {
				wellNames.add(project.experiment().get().run().get().layout().get().position(well, totalWells).name());
			}

		}
		else {
			for (int w = 0; w < totalWells; w++) {
				wellNames.add(project.experiment().get().run().get().layout().get().position(w, totalWells).name());
			}
		}
		String userName = rsettings.userName().get();
		// A null or empty user name is replaced so the author line and the "Generated by" line are
		// never blank.
		if (userName == null || userName.isEmpty()) {
			userName = "(no name given)";
		}
		
		// Export to a temp file if calling latex
		File latexFile = null;
		File f = null;
		// The figure directory f stays null when compiling, so createTempFile puts figures in the
		// default temp directory, where latexFile also lives; otherwise f is the target's folder.
		// Either way figures sit beside the .tex, which matters because they are included by bare
		// file name.
		if(callPdfLaTeX) {
			latexFile = File.createTempFile("LaTeXFile", ".tex");
			// Only the temp source is scheduled for deletion; the compiled PDF is moved out to the
			// target before exit.
			latexFile.deleteOnExit();
		} else {
			latexFile = file;
			f = latexFile.getParentFile();
		}

		// Begin the file
		FileOutputStream fos = new FileOutputStream(latexFile);
		// No charset is given, so the writer uses the platform default encoding.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
		bw.write("\\documentclass[12pt]{article}");bw.newLine();
		bw.write("\\usepackage{graphicx}");bw.newLine();
		bw.write("\\usepackage{a4wide}");bw.newLine();
		bw.write("\\usepackage[section]{placeins}");bw.newLine();
		bw.write("\\usepackage{amssymb}");bw.newLine();
		bw.write("\\usepackage{longtable}");bw.newLine();
		bw.write("\\usepackage[default]{lato}");bw.newLine();
		bw.write("\\setlength{\\parindent}{0pt}");bw.newLine();
		
		// Project name and user name are escaped so LaTeX special characters in them do not break
		// the preamble.
		bw.write("\\title{" + escapeLaTeX(project.name().get()) + "}");bw.newLine();
		bw.write("\\author{" + escapeLaTeX(userName) + "}");bw.newLine();
		
		bw.write("\\begin{document}");bw.newLine();
		
		/* Copy the logo resource next to the LaTeX file */
		InputStream inputStream = getClass().getResourceAsStream("report_logo.pdf");
		// The logo is copied to a temp file in the figure directory because includegraphics below
		// names it by file name only. It is deleted on exit only in the compile case, so a saved
		// .tex keeps its logo.
		File inFile = File.createTempFile("logoFile", ".pdf", f);
		if(callPdfLaTeX) inFile.deleteOnExit();
		OutputStream out = new FileOutputStream(inFile);
		byte buf[] = new byte[1024];
		int len;
		// Plain copy in 1 KB chunks until read returns -1 at end of stream.
		while((len=inputStream.read(buf))!=-1) {
			out.write(buf, 0, len);
		}
		out.flush();
		out.close();
		
		// Title block: an 80% wide minipage holds the project name and a 20% wide one the logo,
		// pushed apart by hfill and aligned on their bottom lines.
		bw.write("\\begin{minipage}[b]{0.8\\textwidth}");bw.newLine();
		bw.write("{\\huge \\textbf{" + escapeLaTeX(project.name().get()) + "}}");
		bw.write("\\end{minipage}");bw.newLine();
		bw.write("\\hfill");bw.newLine();
		bw.write("\\begin{minipage}[b]{0.2\\textwidth}");bw.newLine();
		bw.write("\\includegraphics[width=\\textwidth]{"+inFile.getName()+"}");bw.newLine();
		bw.write("\\end{minipage}");bw.newLine();
		
		bw.write("Generated by "+escapeLaTeX(userName)+"\\\\");bw.newLine();
		
		bw.write("Experiment finished on "+fmt.print(project.experiment().get().run().get().completionTime().get())+"\\\\");bw.newLine();
		bw.write("Experiment ran on a machine with ID "+project.experiment().get().run().get().id().get()+"\\\\");bw.newLine();
		// Items are exported in the order of otherIncludedItems, each as its own section, and
		// items not marked for inclusion are skipped. The three fixed ids pick dedicated
		// exporters; any other id is treated as an analysis.
		for (IdAndSettings i : rsettings.otherIncludedItems().get()) {
			ReportItemSettings is = i.settings.get();
			if (is.includeInReport().get()) {
				if (i.id.get().equals(ReportSettings.PROFILE_GRAPH_ID)) {
					bw.write("\\section{"  + is.name().get()+"}");bw.newLine();
					exportProfileGraph(bw, rsettings, i, project, wellNames, f);
				}
				else if (i.id.get().equals(ReportSettings.PROFILE_TABLE_ID)) {
					bw.write("\\section{"  + is.name().get()+"}");bw.newLine();
					exportProfileTable(bw, rsettings, i, project, wellNames);
				}
				else if (i.id.get().equals(ReportSettings.SAMPLES_ID)) {
					bw.write("\\section{"  + is.name().get()+"}");bw.newLine();
					exportSamples(bw, rsettings, i, project, wellNames, f);
				}
				else {
					bw.write("\\section{"  + is.name().get()+"}");bw.newLine();
					exportAnalysis(bw, rsettings, i, project, wellNames, f);
				}
			}
		}
		
		// close the file
		bw.write("\\end{document}");bw.newLine();
		// Closing the writer flushes it and closes the stream before pdflatex reads the file.
		bw.close();
		
		if(callPdfLaTeX) {
			// Run pdfLaTeX twice
			for(int i=0; i<2;i++) {
	            ProcessBuilder pb = new ProcessBuilder("pdflatex", "-interaction=batchmode", latexFile.getAbsolutePath());
	            System.out.println("Executing " + pb);
	            // The working directory is the .tex folder, so relative figure names resolve and
	            // the output lands there.
	            pb.directory(latexFile.getParentFile());
	            Process p = pb.start();
	            
	            int value;
				try {
					// Waits for exit before reading the output. A nonzero return value is only
					// printed; success is judged below by whether the PDF exists.
					value = p.waitFor();
					System.out.println("pdflatex terminated with return value " + value);
					BufferedReader ir = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line = "";
					while ((line = ir.readLine()) != null) {
						System.out.println(line);
					}
					ir.close();
					
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt aborts the save as an IOException carrying only the message.
					throw new IOException(e.getMessage());
				}
			}
			// locate the generated pdf
            File fout = new File(latexFile.getParentFile(), latexFile.getName().substring(0,latexFile.getName().length()-4)+".pdf");
            // The PDF name is the source name with its 4-character ".tex" removed plus ".pdf",
            // e.g. LaTeXFile123.tex gives LaTeXFile123.pdf in the same folder. Its absence means
            // compilation produced nothing.
            if (!fout.exists()) {
            	throw new IOException("Output file " + fout.getName() + " not found");
            }

            //move the file to the new destination
            Files.move(fout.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            //open the file
    		if (Desktop.isDesktopSupported()) {
       		     // After the move, the finished PDF is opened in the system viewer when AWT
       		     // Desktop is available.
       		     Desktop dt = Desktop.getDesktop();
       		     dt.open(file);
       		} else {
       		     System.out.println("Awt Desktop is not supported!");
       		}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void exportProfileTable(BufferedWriter bw, ReportSettings rsettings, IdAndSettings is, Project project, Set<String> exportWells) throws IOException {
		// Fetches the registered profile table view. Its Experiment prop is set between
		// Props.acquire and Props.release, with release in finally so a failing set does not leave
		// it held.
		ReportView<Profile> view = (ReportView<Profile>) PCR.getReportView(Profile.class, ReportSettings.PROFILE_TABLE_ID.name().get());
		// set the experiment to view
		Props.acquire();
		try {
			((Prop<Experiment>)view.propsBeingViewed().get("Experiment")).set(project.experiment().get());
		}
		finally {
			Props.release();
		}
		
		exportMultiStateHTMLTable(view, is.settings.get(), rsettings, bw, exportWells);
	}
	
	private String basicHTMLToLaTeX(String st) {
		// Escapes first and then swaps the basic HTML tags a Swing label may hold, so the
		// backslashes and braces added for \textbf and line breaks are not escaped themselves. The
		// degree-Celsius sign becomes a superscript circle in math mode followed by C.
		return escapeLaTeX(st).replace("<html>", "").replace("</html>", "").replace("<b>", "\\textbf{").replace("</b>", "}").replace("<br>", "\\\\").replace("<br />", "\\\\").replace("\u2103", "$^\\circ$C");
	}

	/**
	 * Export the first-column cells of a HTML table for each view state and store them into writer
	 */
	private void exportMultiStateHTMLTable(ReportView<?> view, ReportItemSettings idSet, ReportSettings rSet, BufferedWriter bw, Set<String> exportWells) throws IOException {
		// Only TABLE views produce output. For each state the view is switched, and every row's
		// first-column text is written as its own LaTeX line.
		if (ReportView.ReportViewType.TABLE.equals(view.getType())) {
			CList<?> indices = view.states().get();
			JTable jtable = (JTable)view.getComponent();
			for (int ind = 0; ind < indices.size(); ind++) {
				//wait until the table is updated
				UpdateWaiter uw = new UpdateWaiter();
				jtable.getModel().addTableModelListener(uw);
				view.setState(indices.get(ind));
				
				while (! uw.hasUpdated.get()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				for (int i = 0; i < jtable.getRowCount() ; i++) {
					// Text is taken from the cell renderer rather than the model value, so it
					// matches what the table displays, including any HTML markup.
					Component c = jtable.getCellRenderer(i, 0).
					        getTableCellRendererComponent(jtable,
					                                      jtable.getValueAt(i, 0),
					                                      false,
					                                      false,
					                                      i,
					                                      0);
					// Cells whose renderer component is not a DefaultTableCellRenderer are
					// skipped.
					if (c instanceof DefaultTableCellRenderer) {
						String text = ((DefaultTableCellRenderer)c).getText();
						System.out.println(text);
						System.out.println(basicHTMLToLaTeX(text));
						bw.write(basicHTMLToLaTeX(text) + "\\\\");
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void exportSamples(BufferedWriter bw, ReportSettings rSet, IdAndSettings item, final Project project, Set<String> exportWells, final File tmpDirectory) throws IOException {
		@SuppressWarnings("rawtypes")
		final ReportView view = PCR.getReportView(SampleData.class, "Samples table");
		final JComponent component = view.getComponent();
		
		if (component instanceof JTable) {
			
			// Attached before the props change so the resulting model update is caught by the wait
			// loop below.
			UpdateWaiter uw = new UpdateWaiter();
			((JTable)component).getModel().addTableModelListener(uw);
			
			Props.acquire();
			try {
				// Layout, well count, wells and dyes from the experiment are all set inside one
				// acquire/release pair before waiting.
				Map<String, Prop<?>> propsBeingViewed = view.propsBeingViewed();
				((Prop<Layout>)propsBeingViewed.get("layout")).set(project.experiment().get().run().get().layout().get());
				((Prop<Integer>)propsBeingViewed.get("wellCount")).set(project.experiment().get().run().get().summary().get().wellCount().get());
				((Prop<CList<?>>)propsBeingViewed.get("wells")).set(project.experiment().get().sampleData().get().wells().get());
				((Prop<CList<Dye>>)propsBeingViewed.get("dyes")).set(project.experiment().get().sampleData().get().dyes().get());

			} finally {
				Props.release();
			}
			
			while (! uw.hasUpdated.get()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			final Dimension d = new Dimension();
			try {
				// Painting runs on the event dispatch thread while this thread blocks until it
				// finishes, so the table text is written before save moves on to the next section.
				SwingUtilities.invokeAndWait(new Runnable(){
					@Override
					public void run() {
						
						if (component instanceof JTable) {
							Pages pages = new Pages(new SVGGraphics2DSource());
							// Pages are 700 units wide with unbounded height, so the table is not
							// split vertically; the border comes from the report settings.
							pages.setDefaultPageSettings(700, Integer.MAX_VALUE, rSet.pageBorder().get());
							pages.newPage();

							LaTeXTabulatorTarget target = new LaTeXTabulatorTarget(700, tmpDirectory);
							// Rows are filtered by the item's filter key and the exported well
							// names, and the LaTeX target collects the table text from the same
							// paint pass.
							TableExportSaverPDF.paintTable(pages, (JTable) component, true, item.settings.get().filterKey().get(), exportWells, view.tableExportHints(), target);
							try {
								bw.write(target.toLaTeX());
								bw.newLine();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				// Failures of the dispatch call are rethrown as IOException so save aborts.
				throw new IOException("InvocationTargetException in Report saver");
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new IOException("InterruptedException in Report saver");
			}
			((JTable)component).getModel().removeTableModelListener(uw);
		}
		
	}

	@Override
	public FileType getFileType() {
		return callPdfLaTeX?PDF:TEX;
	}

	@Override
	public int priority() {
		return 0;
	}
	
	/**
	 * Export an analysis view into the LaTeX writer
	 * 
	 * @return always 0
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int exportAnalysis(BufferedWriter bw, ReportSettings rSet, IdAndSettings item, Project project, Set<String> exportWells, File tempDirectory) throws IOException {
		// The item id resolves both the view and the analysis from the project's analyses.
		ReportView view = item.id.get().getView(project.analyses().get());
		Analysis analysis = item.id.get().getAnalysis(project.analyses().get());
		ReportItemSettings idSet = item.settings.get();
		
		Dimension d = new Dimension(0,0);
		
		UpdateWaiter uw = null;
		// Table views need the UpdateWaiter so export waits until the model reflects the new
		// analysis; other view types just get the prop set.
		if (ReportView.ReportViewType.TABLE.equals(view.getType())) {
			JComponent component = view.getComponent();
			uw = new UpdateWaiter();
			((JTable)component).getModel().addTableModelListener(uw);
			Props.acquire();
			try {
				((Prop) view.propsBeingViewed().get("Analysis")).set(analysis);
			} finally {
				Props.release(); 
			}
			while (! uw.hasUpdated.get()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			Props.acquire();
			try {
				((Prop) view.propsBeingViewed().get("Analysis")).set(analysis);
			} finally {
				Props.release(); 
			}
		}
		
		// Check for multi state views
		if(view.states() != null) {
			exportMultiState(view, idSet, rSet, bw, exportWells, tempDirectory);
		} else {
			exportSingleState(view, idSet, rSet, bw, exportWells, tempDirectory);
		}
		// Detached afterwards so the view's model does not keep the waiter.
		if (uw != null) {
			((JTable)view.getComponent()).getModel().removeTableModelListener(uw);
		}

		return d.width;		
	}
	
	private void exportSingleState(final ReportView<?> view, final ReportItemSettings idSet, final ReportSettings rSet, final BufferedWriter bw, final Set<String> exportWells, final File tempDirectory) {
		// Single-state export always uses the view's normal view.
		exportStuff(bw, view.getNormalView(), idSet, rSet, exportWells, view, tempDirectory);
	}

	private void exportStuff(final BufferedWriter bw, final JView view, final ReportItemSettings idSet, final ReportSettings rSet, final Set<String> exportWells, final ReportView<?> v, final File tempDirectory) {
		final JComponent component = view.getComponent();
		try {
			SwingUtilities.invokeAndWait(new Runnable(){
				@Override
				public void run() {
					
					// Both scatter graph view types are exported as PDF figures sized by the
					// item's width and height for the page dimensions. Tables and labels are
					// checked after them, and any other component writes nothing.
					if (view instanceof ScatterGraphView) {
						try {
							exportGraph(view, bw, idSet.width(rSet.pageWidth().get(), rSet.pageHeight().get()), 
									idSet.height(rSet.pageWidth().get(), rSet.pageHeight().get()), tempDirectory);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (view instanceof org.tornetro.graph.generic.scatter.ScatterGraphView<?>) {
						try {
							exportGraph(view, bw, idSet.width(rSet.pageWidth().get(), rSet.pageHeight().get()), 
									idSet.height(rSet.pageWidth().get(), rSet.pageHeight().get()), tempDirectory);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (component instanceof JTable) {
						// Same table painting as for samples. The loop below also streams each
						// rendered page to its own temp SVG file, named by page index and deleted
						// on exit.
						Pages pages = new Pages(new SVGGraphics2DSource());
						pages.setDefaultPageSettings(700, Integer.MAX_VALUE, rSet.pageBorder().get());
						pages.newPage();

						LaTeXTabulatorTarget target = new LaTeXTabulatorTarget(700, tempDirectory);
						TableExportSaverPDF.paintTable(pages, (JTable) component, true, idSet.filterKey().get(), exportWells, v.tableExportHints(), target);
						int i = 0;
						for (Page p: pages) {
							SVGGraphics2D g2 = (SVGGraphics2D)p.getGraphics();
							// CSS styling is requested when streaming the SVG.
							boolean useCss = true;
							Writer out = null;
							try {
								File tmppdf = File.createTempFile("tmpsvg_pg"+i, ".svg");
								tmppdf.deleteOnExit();
								out = new BufferedWriter(new OutputStreamWriter( new FileOutputStream(tmppdf), "UTF-8"));
								g2.stream(out, useCss);
								out.flush();
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							i++;
						}
						try {
							bw.write(target.toLaTeX());
							bw.newLine();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else if (component instanceof JLabel) {
						try {
							// A label's text is converted from basic HTML and followed by a space.
							bw.write(basicHTMLToLaTeX(((JLabel)component).getText()) + " ");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (InvocationTargetException e) {
			// Dispatch failures are printed and not rethrown, so the report continues with the
			// next item.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	
	@SuppressWarnings("unchecked")
	private void exportProfileGraph(BufferedWriter bw, ReportSettings rSet, IdAndSettings item, Project project, Set<String> exportWells, File tempDirectory) throws IOException {
		// Works like the profile table, but the view's states go through exportMultiState to
		// become graphs.
		ReportView<Profile> view = (ReportView<Profile>) PCR.getReportView(Profile.class, ReportSettings.PROFILE_GRAPH_ID.name().get());
		// set the experiment to view
		Props.acquire();
		try {
			((Prop<Experiment>)view.propsBeingViewed().get("Experiment")).set(project.experiment().get());
		}
		finally {
			Props.release();
		}
		
		exportMultiState(view, item.settings.get(), rSet, bw, exportWells, tempDirectory);
	}
	
	/**
	 * Export multi state view
	 */
	private void exportMultiState(ReportView<?> view, ReportItemSettings idSet, ReportSettings rSet, BufferedWriter bw, Set<String> exportWells, File tempDirectory) throws IOException {
		// Only GRAPH views write anything. ONE and MANUAL place each state's graph full width in
		// sequence, while TWO renders all graphs to PDF first and lays them out two per figure.
		if (ReportView.ReportViewType.GRAPH.equals(view.getType())) {
			CList<?> indices = view.states().get();
			switch (idSet.columnSize().get()) {
			case ONE:
			case MANUAL:
				// The loop runs to indices.size() inclusive, and the inner check skips the last
				// pass.
				for (int ind = 0; ind <= indices.size(); ind++) {
					if (ind < indices.size()) {
						Object state = indices.get(ind);
						view.setState(state);
						// A subsection heading with the state name is added only when there are at
						// least two states.
						if (indices.size() > 1) {bw.write("\\subsection{" + escapeLaTeX(state) + "}\n");}
						if (view.getNormalView() != null) {
							exportGraph(view.getNormalView(), bw, idSet.width(rSet.pageWidth().get(), rSet.pageHeight().get()), 
									idSet.height(rSet.pageWidth().get(), rSet.pageHeight().get()), tempDirectory);
						}
						// The secondary view is used only when no normal view exists, through the
						// same path as single-state views.
						if (view.getNormalView() == null && view.getSecondaryView() != null) {
							exportStuff(bw, view.getSecondaryView(), idSet, rSet, exportWells, view, tempDirectory);
						}
					}
				}
				break;
			case TWO:
				List<File> pdfToJoin = new LinkedList<File>();
				for (int ind = 0; ind <= indices.size(); ind++) {
					if (ind < indices.size()) {
						view.setState(indices.get(ind));
						if (view.getNormalView() != null) {
							pdfToJoin.add(graphToPDF(view.getNormalView(), idSet.width(rSet.pageWidth().get(), rSet.pageHeight().get()), 
									idSet.height(rSet.pageWidth().get(), rSet.pageHeight().get()), tempDirectory)); 
						}
					}
				}
				//pad the list with null so files come in pairs; null entries are not exported
				if (pdfToJoin.size() % 2 != 0 ) {
					// Example: three states give three files, padded to four, so the pairs are
					// (0,1) and (2,null); the caption for index 3 falls back to an empty string.
					pdfToJoin.add(null);
				}
				for (int i = 0; i < pdfToJoin.size(); i+=2) {
					// Captions are looked up in the state list by the same index as the file.
					export2Columns(pdfToJoin.get(i), pdfToJoin.get(i+1), (i < indices.size())?indices.get(i):"", (i+1 < indices.size())?indices.get(i+1):"", bw);
				}
				
			}
		}
	}

	/**
	 * Writes one figure with two 45%-wide minipages. A null or missing file leaves its minipage
	 * empty, so the other graph keeps its place on the left or right.
	 */
	private void export2Columns(File file1, File file2, Object caption1, Object caption2, BufferedWriter bw) throws IOException {
		bw.write("\\begin{figure}[!h]");bw.newLine();
		bw.write("\\centering");bw.newLine();
		bw.write("\\begin{minipage}[b]{0.45\\textwidth}");bw.newLine();
		if (file1 != null && file1.exists()) {
			bw.write("\\includegraphics[width=\\textwidth]{"+file1.getName()+"}");bw.newLine();
			bw.write("\\caption{"+escapeLaTeX(caption1)+"}");bw.newLine();
		}
		bw.write("\\end{minipage}");bw.newLine();
		bw.write("\\hfill");bw.newLine();
		bw.write("\\begin{minipage}[b]{0.45\\textwidth}");bw.newLine();
		if (file2 != null && file2.exists()) {
			bw.write("\\includegraphics[width=\\textwidth]{"+file2.getName()+"}");bw.newLine();
			bw.write("\\caption{"+escapeLaTeX(caption2)+"}");bw.newLine();
		}
		bw.write("\\end{minipage}");bw.newLine();
		bw.write("\\end{figure}");bw.newLine();
	}
	
	private File graphToPDF(final JView view, final int width, final int height, File tempDirectory) throws IOException {
		// The PDF goes into tempDirectory, or into the default temp directory when that is null,
		// and only then is it deleted on exit. save passes null when compiling and the target
		// folder otherwise, so figures saved with a .tex are kept.
		final File file = File.createTempFile("TempPDFFile", ".pdf", tempDirectory);
		try {
			if(tempDirectory==null) {
				file.deleteOnExit();
			}
			
			// Export happens on the event dispatch thread; errors are printed, and the file is
			// returned either way.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					if (view instanceof ScatterGraphView) {
						try {
							ScatterGraphActions.exportPDF((ScatterGraphView)view, file, width, height);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else if (view instanceof org.tornetro.graph.generic.scatter.ScatterGraphView<?>) {
						try {
							org.tornetro.graph.generic.scatter.ScatterGraphActions
								.exportPDF((org.tornetro.graph.generic.scatter.ScatterGraphView<?>)view, file, width, height);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return file;
	}
	
	private void exportGraph(final JView view, BufferedWriter bw, int width, int height, File tempDirectory) throws IOException  {
		// The figure is referenced by file name only, so it must lie in the .tex folder, which the
		// directory chosen by save provides.
		File file = graphToPDF(view, width, height, tempDirectory);
		
		if (file.exists()) {
			bw.write("\\includegraphics[width=\\textwidth]{"+file.getName()+"}");bw.newLine();
		}
	}

}
