/*
 * Builds a PDF report from a project by drawing a title block and each included report item onto
 * SVG-backed pages, then stamping page numbers on them, transcoding every page to a temporary PDF
 * and merging the results into the target file. save drives the whole run and sends each item to
 * exportProfileGraph, exportProfileTable, exportSamples or exportAnalysis. Those methods point a
 * report view's viewed property at project data inside a Props.acquire/release bracket, wait for
 * table models to fire an update, and then hand off to exportMultiState,
 * exportMultiStateHTMLTable, exportSingleState and exportStuff. The drawing position lives in the
 * current page's Graphics2D transform: helpers shift right to the page's left margin, render, and
 * shift back, while the Y translation records how far down content has reached. The layout field
 * is set by save and read by exportStuff for plate rendering, so save must run before any helper.
 */
package com.norratro.pcr.project.report;

import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.wells.SampleData;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.util.PDFMergerUtility;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.tornetro.collection.CList;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.tables.Page;
import org.tornetro.io.tables.Pages;
import org.tornetro.io.tables.TableExportHintsJoined;
import org.tornetro.io.tables.TableExportSaverPDF;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.view.JView;

/**
 * Exports a Project as a PDF through the FileSaver interface; the layout field is overwritten on
 * each save, so concurrent saves on one instance would share it.
 */
public class ReportSaver implements FileSaver<Project> {

	/**
	 * Plate layout of the project's run, assigned at the start of save and passed to the plate
	 * renderer in exportStuff.
	 */
	private Layout layout;

	/**
	 * Strip reserved below each page's drawable area for the page number; it is subtracted from
	 * the page height when pages are set up and added back when the number is drawn.
	 */
	private static final int pageNumberHeight = 20;

	/**
	 * Type reported by getFileType, with a localized description and the .pdf extension.
	 */
	public static final FileType PDF = new FileTypeDefault(FileTypeDefault.ext(Messages.getString("ReportSaver.direct_to_pdf_file_type"), ".pdf")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Renders the title and every included report item onto SVG pages,
	 * numbers the pages, transcodes each page to a temporary PDF and merges
	 * them into the given file, which is then opened on the desktop if
	 * supported.
	 */
	@Override
	public void save(Project project, File file) throws IOException {
		//settings
		ReportSettings settings = project.reportSettings().get();
		// Usable content width is the page width minus the border on both sides, e.g. 600 - 2*30 =
		// 540; only the width is read later, and the two borders are added back to give the
		// transcoder's page width.
		Dimension pageMaxSize = new Dimension(settings.pageWidth().get() - 2 * settings.pageBorder().get(), 0);

		layout = project.experiment().get().run().get().layout().get();

		// Pages draw into SVGGraphics2D instances, and the drawable height leaves pageNumberHeight
		// free at the bottom of every page for the numbering.
		Pages svgPages = new Pages(new SVGGraphics2DSource());
		svgPages.setDefaultPageSettings(settings.pageWidth().get(), settings.pageHeight().get() - pageNumberHeight, settings.pageBorder().get());
		// Opens the first page so the title block has somewhere to draw.
		svgPages.newPage();

		final DateTimeFormatter fmt = DateTimeFormat.forPattern(Messages.getString("ReportSaver.report_date_format")); //$NON-NLS-1$

		// A TreeSet keeps the well names sorted and free of duplicates; this set filters every
		// table and graph that follows.
		Set<String> exportWells = new TreeSet<String>();
		// With exportOnlySelected, only the indices in selectedWellSet are mapped to position
		// names through the layout; otherwise all indices from 0 to wellCount-1 are, e.g. 0..95
		// for 96 wells.
		final int totalWellCount = project.experiment().get().run().get().summary().get().wellCount().get();
		if (settings.exportOnlySelected().get()) {
			for (int wellIndex : settings.selectedWellSet().get())
				exportWells.add(project.experiment().get().run().get().layout().get().position(wellIndex, totalWellCount).name());
		} else
			for (int wellIndex = 0; wellIndex < totalWellCount; wellIndex++)
				exportWells.add(project.experiment().get().run().get().layout().get().position(wellIndex, totalWellCount).name());

		String user_name = settings.userName().get();
		// A null or empty user name is replaced with a localized placeholder.
		if (user_name == null || user_name.isEmpty())
			user_name = Messages.getString("ReportSaver.user_name_not_given"); //$NON-NLS-1$
		String pName = project.associatedFileName().get();
		// The associated file name is preferred, and the project name is used only when no file is
		// associated.
		if (pName == null)
			pName = project.name().get();
		//put into PDF
		svgPages.peek().translate(svgPages.currentPage().getXMin(), svgPages.currentPage().getYMin());
		// The title is built from localized fragments around the project name, the user, the
		// current time, the run completion time (both formatted with fmt) and the run id, and it
		// is drawn with the report_logo.svg icon at full page width.
		svgPages.currentPage().renderHTMLAndIcon(
				Messages.getString("ReportSaver.title1") + pName + Messages.getString("ReportSaver.title2") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ user_name + Messages.getString("ReportSaver.title3") + fmt.print(System.currentTimeMillis()) + Messages.getString("ReportSaver.title4") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ fmt.print(project.experiment().get().run().get().completionTime().get()) + Messages.getString("ReportSaver.title5") + project.experiment().get().run().get().id().get() + Messages.getString("ReportSaver.title6"),  //$NON-NLS-1$ //$NON-NLS-2$
				svgPages.currentPage().getWidth(),
				this.getClass().getResource("report_logo.svg")); //$NON-NLS-1$
		// Only the X shift is undone, so the Y translation stays below the title and later items
		// follow it.
		svgPages.peek().translate(-svgPages.currentPage().getXMin(), 0);

		//Do export
		for (ReportSettings.IdAndSettings idAndSet : settings.otherIncludedItems().get()) {
			// Items are handled in list order and skipped when includeInReport is off; any id that
			// is not one of the three fixed ids is treated as an analysis.
			if (idAndSet.settings.get().includeInReport().get()) {
				if (idAndSet.id.get().equals(ReportSettings.PROFILE_GRAPH_ID)) {
					//Profile feature
					exportProfileGraph(svgPages, settings, idAndSet, project, exportWells);
				} else if (idAndSet.id.get().equals(ReportSettings.PROFILE_TABLE_ID)) {
					//Profile feature
					exportProfileTable(svgPages, settings, idAndSet, project, exportWells);
				} else if (idAndSet.id.get().equals(ReportSettings.SAMPLES_ID)) {
					exportSamples(svgPages, settings, idAndSet, project, exportWells);
				} else {
					//Analysis feature
					exportAnalysis(svgPages, settings, idAndSet, project, exportWells);
				}
			}
		}
		// Collects one temporary PDF per page, in page order, for the final merge.
		PDFMergerUtility merger = new PDFMergerUtility();
		int pageCounter = 0;
		for (Page svgPage : svgPages) {
			//Paint page temp
			SVGGraphics2D g = (SVGGraphics2D) svgPage.getGraphics();
			//Page numbering
			final String pageString = Messages.getString("ReportSaver.page_message1") + (pageCounter + 1) + Messages.getString("ReportSaver.page_message2") + svgPages.nPages(); //$NON-NLS-1$ //$NON-NLS-2$
			// The page number is drawn with an identity transform so its coordinates are absolute:
			// right-aligned to XMax and placed in the reserved strip below YMax. The old transform
			// is restored because its Y translation sizes the PDF page below.
			AffineTransform oldTransform = g.getTransform();
			g.setTransform(new AffineTransform());
			g.drawString(pageString, svgPage.getXMax() - g.getFontMetrics().stringWidth(pageString), svgPage.getYMax() + pageNumberHeight);
			g.setTransform(oldTransform);
			Writer out;
			boolean useCSS = true;
			// Temporary names combine the page index with the target file name, and deleteOnExit
			// acts as a fallback if the explicit delete does not run.
			File tmpFile = File.createTempFile("tmpsvg_pg" + pageCounter, file.getName());
			tmpFile.deleteOnExit();
			// The SVG is written as UTF-8 with CSS styling, then flushed and closed before the
			// transcoder reads it back.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8")); //$NON-NLS-1$
			g.stream(out, useCSS);
			out.flush();
			out.close();

			//this creates a pdf in temp
			File pdfTmpFile = File.createTempFile("tmppdf_pg" + pageCounter, file.getName());
			PDFTranscoder svgTrans = new PDFTranscoder();
			// The PDF page height is the larger of the configured page height and how far drawing
			// moved down, so a page whose content ran past its end keeps it all, e.g. max(900,
			// 842) = 900.
			svgTrans.addTranscodingHint(PDFTranscoder.KEY_HEIGHT, (float) Math.max(g.getTransform().getTranslateY(), settings.pageHeight().get()));
			// Width is the content width plus both borders, which equals the configured page
			// width.
			svgTrans.addTranscodingHint(PDFTranscoder.KEY_WIDTH, (float) (pageMaxSize.width + 2 * settings.pageBorder().get()));
			TranscoderInput ti = new TranscoderInput(new FileInputStream(tmpFile));
			FileOutputStream fos = new FileOutputStream(pdfTmpFile);
			TranscoderOutput to = new TranscoderOutput(fos);
			try {
				// The SVG temp file is deleted only after a successful transcode; the PDF temp
				// file stays because the merger reads it later.
				svgTrans.transcode(ti, to);
				tmpFile.deleteOnExit();
				tmpFile.delete();
			} catch (TranscoderException e) {
				e.printStackTrace();
				throw new IOException(Messages.getString("ReportSaver.svg_to_pdf_transcoder_error")); //$NON-NLS-1$
			} finally {
				fos.close();
			}
			merger.addSource(pdfTmpFile);
			pageCounter++;
		}
		// Merging writes the combined pages to the absolute path of the chosen file.
		merger.setDestinationFileName(file.getAbsolutePath());
		try {
			// A failure while merging is printed and reported to the caller; the file is not opened.
			merger.mergeDocuments();
		} catch (COSVisitorException e) {
			e.printStackTrace();
			throw new IOException("COSVisitorException in Report saver", e);
		}

		// After a successful merge the report is opened in the desktop's default viewer; without
		// AWT Desktop support a message is only printed.
		if (Desktop.isDesktopSupported()) {
			Desktop.getDesktop().open(file);
		} else {
			System.out.println("Awt Desktop is not supported!"); //$NON-NLS-1$
		}

	}

	/**
	 * Resolves the view and the analysis for the item's id from the project's analyses, points the
	 * view's "Analysis" prop at that analysis, and renders either all of the view's states or a
	 * single state. Table views stay on the current page and wait for their model to change first;
	 * other views start on a new page, moved down by the border, with no wait.
	 */
	private int exportAnalysis(Pages svgPages, final ReportSettings settings, final ReportSettings.IdAndSettings idAndSet, final Project project, Set<String> exportWells)
			throws IOException {
		final ReportView rv = idAndSet.id.get().getView(project.analyses().get());
		Analysis a = idAndSet.id.get().getAnalysis(project.analyses().get());
		final ReportItemSettings ris = idAndSet.settings.get();
		final Dimension d = new Dimension(0, 0);

		//wait for update
		final UpdateWaiter updateWaiter;
		if (ReportView.ReportViewType.TABLE.equals(rv.getType())) {
			final javax.swing.JComponent comp = rv.getComponent();
			// The listener is registered before the prop is set, so the model change that the set
			// triggers cannot be missed.
			updateWaiter = new UpdateWaiter();
			((JTable) comp).getModel().addTableModelListener(updateWaiter);
			// Prop writes are bracketed by Props.acquire/release, with release in finally so a
			// failing set does not leave the lock held.
			Props.acquire();
			try {
				((Prop<Analysis>) rv.propsBeingViewed().get("Analysis")).set(a);
			} finally {
				Props.release();
			}
			// Polls every 100 ms until the model has fired, with no time limit; an interrupt is
			// printed and the wait continues.
			while (!updateWaiter.hasUpdated.get()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} //do not wait for update;
		else {
			updateWaiter = null;
			svgPages.newPage();
			svgPages.peek().translate(0, settings.pageBorder().get());
			Props.acquire();
			try {
				((Prop<Analysis>) rv.propsBeingViewed().get("Analysis")).set(a);
			} finally {
				Props.release();
			}
		}

		// A non-null states() means the view has several states to iterate, each rendered in turn.
		if (rv.states() != null) {
			exportMultiState(rv, ris, settings, svgPages, exportWells);
		} else {
			exportSingleState(rv, ris, settings, svgPages, exportWells);
		}

		//remove update listener
		if (updateWaiter != null)
			((JTable) (rv.getComponent())).getModel().removeTableModelListener(updateWaiter);
		return d.width;
	}

	/**
	 * Looks up the profile graph view by the Profile class and the graph id's name, sets its
	 * "Experiment" prop, and exports its states without waiting for a model update.
	 */
	private void exportProfileGraph(Pages svgPages, ReportSettings settings, ReportSettings.IdAndSettings idAndSet, Project project, Set<String> exportWells)
			throws IOException {
		ReportView rv = PCR
				.getReportView(Profile.class, ReportSettings.PROFILE_GRAPH_ID.name().get());
		Props.acquire();
		try {
			((Prop<Experiment>) rv.propsBeingViewed().get("Experiment")).set(project.experiment().get());
		} finally {
			Props.release();
		}
		exportMultiState(rv, idAndSet.settings.get(), settings, svgPages, exportWells);
	}

	/**
	 * Same setup as exportProfileGraph but for the profile table view, whose states are rendered
	 * as HTML rows rather than painted tables.
	 */
	private void exportProfileTable(Pages svgPages, ReportSettings settings, ReportSettings.IdAndSettings idAndSet, Project project, Set<String> exportWells)
			throws IOException {
		ReportView rv = PCR.getReportView(Profile.class, ReportSettings.PROFILE_TABLE_ID.name().get());
		System.out.println("rv=" + rv);
		Props.acquire();
		try {
			((Prop<Experiment>) rv.propsBeingViewed().get("Experiment")).set(project.experiment().get());
		} finally {
			Props.release();
		}
		exportMultiStateHTMLTable(rv, idAndSet.settings.get(), settings, svgPages, exportWells);
	}

	/**
	 * Fetches the sample table view by a localized name and handles it only when its component is
	 * a JTable; otherwise nothing is drawn and 0 is returned. Layout, well count, wells and dyes
	 * are set in one lock bracket, and the method waits for the model update before painting. It
	 * returns the painted table's width.
	 */
	private static int exportSamples(final Pages pages, final ReportSettings settings, final ReportSettings.IdAndSettings ias, final Project project, final Set<String> exportWells)
			throws IOException {
		ReportView rv = PCR.getReportView(SampleData.class, Messages.getString("ReportSaver.samples_table"));
		final javax.swing.JComponent comp = rv.getComponent();
		if (comp instanceof JTable) {
			final UpdateWaiter updateWaiter = new UpdateWaiter();
			((JTable) comp).getModel().addTableModelListener(updateWaiter);
			Props.acquire();
			try {
				Map<String, Prop<?>> props = rv.propsBeingViewed();
				((Prop<Layout>) props.get("layout")).set(project.experiment().get().run().get().layout().get());
				((Prop<Integer>) props.get("wellCount")).set(project.experiment().get().run().get().summary().get().wellCount().get());
				((Prop) props.get("wells")).set(project.experiment().get().sampleData().get().wells().get());
				((Prop<CList<Dye>>) props.get("dyes")).set(project.experiment().get().sampleData().get().dyes().get());
			} finally {
				Props.release();
			}
			while (!updateWaiter.hasUpdated.get()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			final Dimension d = new Dimension();
			try {
				// The table is painted on the Swing event thread while the saving thread blocks
				// until painting ends.
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						if (comp instanceof JTable) {
							JTable table = (JTable) comp;
							Graphics2D g = pages.peek();
							//title
							g.translate(pages.currentPage().getXMin(), 0);
							pages.currentPage().renderHTML("<html><h2>" + ias.settings.get().name().get() + "</h2></html>", pages.currentPage().getWidth());
							g.translate(-pages.currentPage().getXMin(), 0);
							g.translate(pages.currentPage().getXMin(), 0);
							// The table is filtered against exportWells using the localized
							// position column key, and long tables are redistributed when the
							// item's setting asks for it.
							Dimension tableDim = TableExportSaverPDF.paintTable(pages, table, ias.settings.get().redistributeWideTables().get(),
									Messages.getString("ReportSaver.pos"), exportWells, new TableExportHintsJoined(3, 2, true));
							g.translate(-pages.currentPage().getXMin(), 0);
							// Moves the drawing position down by the returned table height so the
							// next item starts below the table.
							g.translate(0, tableDim.height);
							d.width = tableDim.width;
						}
					}
				});
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				throw new IOException("InvocationTargetException in Report saver");
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new IOException("InterruptedException in Report saver");
			}

			//remove update listener
			((JTable) comp).getModel().removeTableModelListener(updateWaiter);
			return d.width;
		}
		return 0;
	}

	/**
	 * Handles only TABLE views. For each state it sets the state, waits for the model to fire, and
	 * starts a new page for every state after the first. It writes a heading from the item name
	 * plus the state (just the name when the state is null or empty), then renders the column-0
	 * text of each row as HTML at the real page width.
	 */
	private void exportMultiStateHTMLTable(final ReportView<?> task, final ReportItemSettings ris, final ReportSettings settings, Pages pages, Set<String> exportWells)
			throws IOException {
		int actualWidth = pages.currentRealPage().getWidth();
		int actualHeight = pages.currentRealPage().getHeight();
		if (ReportView.ReportViewType.TABLE.equals(task.getType())) {
			CList<?> stList = (CList<?>) (task.states().get());
			final JTable table = (JTable) (task.getComponent());
			int i = 0;
			for (final Object state : stList) {
				// A fresh listener is added before setState for each state, so each wait sees that
				// state's own update.
				final UpdateWaiter updateWaiter = new UpdateWaiter();
				table.getModel().addTableModelListener(updateWaiter);
				task.setState(state);

				while (!updateWaiter.hasUpdated.get()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (i != 0) {
					pages.newPage();
					pages.peek().translate(0, settings.pageBorder().get());
				}
				pages.peek().translate(pages.currentPage().getXMin(), 0);
				if (state == null || state.toString().isEmpty())
					pages.currentPage().renderHTML("<html><h2>" + ris.name().get() + "</h2></html>", pages.currentPage().getWidth());
				else
					pages.currentPage()
							.renderHTML("<html><h2>" + ris.name().get() + " : " + state + "</h2></html>",
									pages.currentPage().getWidth());
				pages.peek().translate(-pages.currentPage().getXMin(), 0);
				pages.peek().translate(pages.currentPage().getXMin(), 0);
				for (int row = 0; row < table.getRowCount(); row++) {
					Component c = table.getCellRenderer(row, 0).getTableCellRendererComponent(table, table.getValueAt(row, 0), false,
							false, row, 0);
					// Only renderer components that are DefaultTableCellRenderer contribute text;
					// other rows are skipped.
					if (c instanceof DefaultTableCellRenderer) {
						String text = ((DefaultTableCellRenderer) c).getText();
						pages.currentPage().renderHTML(text, actualWidth);
					}
				}
				pages.peek().translate(-pages.currentPage().getXMin(), 0);
				i++;
			}
		}
	}

	/**
	 * GRAPH views are laid out as a grid of state cells, followed by an optional legend cell;
	 * TABLE views get one page per state, with a heading and the painted table.
	 */
	private void exportMultiState(final ReportView<?> task, final ReportItemSettings ris, final ReportSettings settings, Pages pages,
			Set<String> exportWells) throws IOException {
		int actualWidth = pages.currentRealPage().getWidth();
		int actualHeight = pages.currentRealPage().getHeight();
		if (ReportView.ReportViewType.GRAPH.equals(task.getType())) {
			// Cell width is the item's wanted width capped at the page width. E.g. page 540 and
			// wanted 250 give 2 columns of 270 each, while cells start every 250. A wanted width
			// of 0 makes the column division throw ArithmeticException.
			int wantedWidth = ris.width(actualWidth, actualHeight);
			int realWidth = pages.currentRealPage().getWidth();
			int newWidth = Math.min(wantedWidth, realWidth);
			int columns = realWidth / newWidth;
			int colWidth = realWidth / columns;

			pages.peek().translate(pages.currentPage().getXMin(), 0);
			pages.currentPage().renderHTML("<html><h2>" + ris.name().get() + "</h2></html>", pages.currentPage().getWidth());
			pages.peek().translate(-pages.currentPage().getXMin(), 0);

			// yCurrent is the top of the current grid row, taken from the Y translation after the
			// heading.
			int yCurrent = (int) pages.peek().getTransform().getTranslateY();
			int rowHeight = 0;

			// The legend tool collects legend entries from every state's graph, sized to one graph
			// cell, and is drawn once after the last state.
			ReportSaverLegendTools legendTool = new ReportSaverLegendTools(pages.peek(), ris.width(actualWidth, actualHeight),
					ris.height(actualWidth, actualHeight));

			CList<?> stList = (CList<?>) (task.states().get());
			// Runs one extra pass, with i equal to the list size, to place the legend after the
			// last state.
			for (int i = 0; i <= stList.size(); i++) {
				if (i < stList.size()) {
					final Object state = stList.get(i);
					task.setState(state);
					int x = i % columns;
					// Each state gets a sub-page at its column in the current row, with unbounded
					// height so tall cell content is not cut.
					Rectangle rec = new Rectangle(pages.currentPage().getXMin() + newWidth * x, yCurrent, colWidth, Integer.MAX_VALUE);
					Page p = pages.newSubPage(rec);
					AffineTransform oldTrans = p.getGraphics().getTransform();
					//prepare heading
					if (task.getNormalView() != null && task.getSecondaryView() != null) {
						// The sub-page is moved to the cell origin so the heading is drawn inside
						// the cell; afterwards only X is undone, keeping Y below the heading.
						p.getGraphics().setTransform(AffineTransform.getTranslateInstance(rec.x, rec.y));
						//write title and subtitle
						p.renderHTML("<html><div style=\"text-align: center;\"><h3>" + state + "</h3></div></html>", rec.width);
						p.getGraphics().translate(-rec.x, 0);

						//print normal view
						ReportSaverGraphTools.exportGraphGatherLegend(pages, task.getNormalView(), ris, legendTool, exportWells,
								state.toString());

						exportStuff(pages, task.getSecondaryView(), ris, exportWells, task);
					} else if (task.getNormalView() != null) {
						p.getGraphics().setTransform(AffineTransform.getTranslateInstance(rec.x, rec.y));
						//write title and subtitle
						p.renderHTML("<html><div style=\"text-align: center;\"><h3>" + state + "</h3></div></html>", rec.width);
						p.getGraphics().translate(-rec.x, 0);

						//print normal view
						ReportSaverGraphTools.exportGraphGatherLegend(pages, task.getNormalView(), ris, legendTool, exportWells,
								state.toString());
					} else if (task.getSecondaryView() != null) {
						p.getGraphics().setTransform(AffineTransform.getTranslateInstance(rec.x, rec.y));
						//write title and subtitle
						p.renderHTML("<html><br><h3>" + state + "</h3></html>", rec.width);
						p.getGraphics().translate(-rec.x, 0);
						//print secondary view
						exportStuff(pages, task.getSecondaryView(), ris, exportWells, task);
					}
					// rowHeight tracks the tallest cell in the row, measured by how far Y advanced
					// inside that cell.
					rowHeight = Math.max(rowHeight, (int) p.getGraphics().getTransform().getTranslateY() - rec.y);
					//discard page and thus jump to old pos.
					p.getGraphics().setTransform(oldTrans);
					pages.discardCurrentPage();
					// After the last column the row advances, unless this was the final state and
					// there is no legend to place. A new page is started when one more row of the
					// same height would reach YMax.
					if (x == columns - 1 && (legendTool.size() > 0 || i < ((CList<?>) task.states().get()).size() - 1)) {
						yCurrent += rowHeight;
						//jump down if not enough space
						if (yCurrent + rowHeight >= pages.currentPage().getYMax()) {
							pages.newPage();
							pages.peek().translate(0, settings.pageBorder().get());
							yCurrent = settings.pageBorder().get();
						}
						rowHeight = 0;
					}
				} else {//_after_ for loop
					// The legend goes in column i % columns: after the last state's cell, or in
					// the first column of a new row when the last row was full.
					if (legendTool.size() > 0) {
						int x = i % columns;
						Rectangle rec = new Rectangle(pages.currentPage().getXMin() + newWidth * x, yCurrent, colWidth, Integer.MAX_VALUE);
						Page p = pages.newSubPage(rec);
						AffineTransform oldTrans = p.getGraphics().getTransform();
						p.getGraphics().setTransform(AffineTransform.getTranslateInstance(rec.x, rec.y));
						p.renderHTML(Messages.getString("ReportSaver.legend_html"), rec.width); //$NON-NLS-1$
						p.getGraphics().translate(-rec.x, 0);
						legendTool.paintIcon(null, pages.peek(), pages.currentPage().getXMin(), 0);
						rowHeight = Math.max(rowHeight, (int) p.getGraphics().getTransform().getTranslateY() - rec.y);
						p.getGraphics().setTransform(oldTrans);
						pages.discardCurrentPage();
					}

					// Moves the page's Y to the bottom of the last row, e.g. current Y 100,
					// yCurrent 400 and rowHeight 250 give a shift of 550.
					pages.peek().translate(
							0,
							(yCurrent + rowHeight - (int) pages.peek().getTransform().getTranslateY()));
				}
			}
		} else if (ReportView.ReportViewType.TABLE.equals(task.getType())) {
			// Same state loop as exportMultiStateHTMLTable, but each state's whole table is
			// painted with the item's filter key and the view's export hints.
			CList<?> stList = (CList<?>) (task.states().get());
			final JTable table = (JTable) (task.getComponent());
			int i = 0;
			for (final Object state : stList) {
				//wait for update
				final UpdateWaiter updateWaiter = new UpdateWaiter();
				table.getModel().addTableModelListener(updateWaiter);
				task.setState(state);
				while (!updateWaiter.hasUpdated.get()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (i != 0) {
					pages.newPage();
					pages.peek().translate(0, settings.pageBorder().get());
				}
				pages.peek().translate(pages.currentPage().getXMin(), 0);
				if (state == null || state.toString().isEmpty())
					pages.currentPage().renderHTML("<html><h2>" + ris.name().get() + "</h2></html>", pages.currentPage().getWidth());
				else
					pages.currentPage()
							.renderHTML("<html><h2>" + ris.name().get() + " : " + state + "</h2></html>",
									pages.currentPage().getWidth());
				pages.peek().translate(-pages.currentPage().getXMin(), 0);

				pages.peek().translate(pages.currentPage().getXMin(), 0);
				TableExportSaverPDF.paintTable(pages, table, ris.redistributeWideTables().get(), ris.filterKey().get(), exportWells,
						task.tableExportHints());
				pages.peek().translate(-pages.currentPage().getXMin(), 0);
				i++;
			}
		}
	}

	/**
	 * Writes the item heading, then the normal view followed by the secondary view below it; a
	 * view that is null is skipped.
	 */
	private void exportSingleState(final ReportView<?> task, final ReportItemSettings ris, final ReportSettings settings, Pages pages,
			Set<String> exportWells) throws IOException {

		//Title
		pages.peek().translate(pages.currentPage().getXMin(), 0);
		pages.currentPage().renderHTML("<html><h2>" + ris.name().get() + "</h2></html>", pages.currentPage().getWidth());
		pages.peek().translate(-pages.currentPage().getXMin(), 0);
		if (task.getNormalView() != null && task.getSecondaryView() != null) {
			//print normal view
			exportStuff(pages, task.getNormalView(), ris, exportWells, task);
			//print secondary view below normal view
			exportStuff(pages, task.getSecondaryView(), ris, exportWells, task);
		} else if (task.getNormalView() != null) {
			//print normal view
			exportStuff(pages, task.getNormalView(), ris, exportWells, task);
		} else if (task.getSecondaryView() != null) {
			//print secondary view
			exportStuff(pages, task.getSecondaryView(), ris, exportWells, task);
		}

	}

	/**
	 * Paints one view on the Swing event thread, chosen by type. Both scatter graph classes are
	 * centered at the item width; a JTable is painted as a plate when exportAsPlate is on and the
	 * view has a plate renderer, otherwise as a table. A JLabel is rendered as HTML, and other
	 * components draw nothing. Only the plain table path sets the returned width, so it is 0
	 * otherwise; failures are printed and not rethrown, so save continues.
	 */
	private int exportStuff(final Pages pages, final JView view, final ReportItemSettings ris, final Set<String> exportWells,
			final ReportView<?> task) {
		final Dimension d = new Dimension(0, 0);
		final int actualWidth = pages.currentRealPage().getWidth();
		final int actualHeight = pages.currentRealPage().getHeight();
		final javax.swing.JComponent comp = view.getComponent();
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					if (view instanceof ScatterGraphView) {
						ScatterGraphView fp = (ScatterGraphView) view;
						Graphics2D g = pages.peek();
						// Centering offset is XCenter minus half the item width, e.g. 300 - 400/2
						// = 100, and it is undone after drawing.
						g.translate(pages.currentPage().getXCenter() - ris.width(actualWidth, actualHeight) / 2, 0);
						ReportSaverGraphTools.exportGraph(g, fp,
								ris.width(actualWidth, actualHeight), ris.height(actualWidth, actualHeight),
								ris.filterKey().get(), exportWells);
						g.translate(-(pages.currentPage().getXCenter() - ris.width(actualWidth, actualHeight) / 2), 0);
					} else if (view instanceof org.tornetro.graph.generic.scatter.ScatterGraphView) {
						org.tornetro.graph.generic.scatter.ScatterGraphView fp = (org.tornetro.graph.generic.scatter.ScatterGraphView) view;
						Graphics2D g = pages.peek();
						g.translate(pages.currentPage().getXCenter() - ris.width(actualWidth, actualHeight) / 2, 0);
						ReportSaverGraphTools.exportGraph(g, fp,
								ris.width(actualWidth, actualHeight), ris.height(actualWidth, actualHeight),
								ris.filterKey().get(), exportWells);
						g.translate(-(pages.currentPage().getXCenter() - ris.width(actualWidth, actualHeight) / 2), 0);
					} else if (comp instanceof JTable) {
						if (ris.exportAsPlate().get() && task.plateRenderer() != null)
							task.plateRenderer().paintTableAsPlate((JTable) comp, pages, layout, ris.filterKey().get(), exportWells);
						else {
							pages.peek().translate(pages.currentPage().getXMin(), 0);
							Dimension newD = TableExportSaverPDF.paintTable(pages, (JTable) comp, ris.redistributeWideTables().get(), ris.filterKey().get(),
									exportWells, task.tableExportHints());
							pages.peek().translate(-pages.currentPage().getXMin(), 0);
							d.width = newD.width;
						}
					} else if (comp instanceof JLabel) {
						pages.peek().translate(pages.currentPage().getXMin(), 0);
						pages.currentPage().renderHTML(((JLabel) comp).getText(), pages.currentPage().getWidth());
						pages.peek().translate(-pages.currentPage().getXMin(), 0);
					}
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return d.width;
	}

	/**
	 * Always returns true.
	 */
	@Override
	public boolean isExporter() {
		return true;
	}

	@Override
	public int priority() {
		return 0;
	}

	@Override
	public void save(Project model, File file, Map<String, String> options) throws IOException {
		save(model, file);
	}

	@Override
	public FileType getFileType() {
		return PDF;
	}
}
