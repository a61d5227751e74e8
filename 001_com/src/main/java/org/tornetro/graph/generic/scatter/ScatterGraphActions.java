package org.tornetro.graph.generic.scatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.tornetro.collection.CNavigableMap;
import org.tornetro.graph.generic.DataAreaRenderer;
import org.tornetro.graph.generic.GeneralGraphActions;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.generic.GraphTooltipAdapter;
import org.tornetro.graph.HitTester;
import org.tornetro.graph.generic.box.BoxAction;
import org.tornetro.graph.generic.box.BoxDirection;
import org.tornetro.graph.generic.box.BoxHandler;
import org.tornetro.graph.generic.box.BoxOverlay;
import org.tornetro.graph.generic.box.BoxStatus;
import org.tornetro.graph.generic.button.ButtonHandler;
import org.tornetro.graph.generic.button.ButtonOverlay;
import org.tornetro.graph.generic.overlay.Overlay;
import org.tornetro.graph.generic.selection.SelectionSet;
import org.tornetro.graph.view.impl.GraphExportSettings;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.view.DefaultFileTypeSettingsPanel;
import org.tornetro.io.view.FileTypeSettingsPanel;
import org.tornetro.io.view.PathTracking;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.Piecon;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.vector.Vec;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;

/**
 * Semi-static utility class containing various actions you
 * might want to add to a ScatterGraphView.
 * 
 */
public class ScatterGraphActions {
	
	private static final long START_THRESHOLD = 50;
	private static final boolean SHOWLEGENDPREVIEWBUTTON = false;

	public static <T extends Comparable<T>> void progress(final ScatterGraphView<T> view) {
		view.addOverlay(new Overlay<T> () {
			long started = -1;
			float alpha = 0;
			private boolean dirty = false;
			
			@Override
			public void paint(Graphics2D d, GraphSettings<T> gs) {
				paint(d, gs.bounds());
			}
			
			@Override
			public void paint(Graphics2D d, Rectangle source) {
				
				//If we are drawing, tell the dirty flag
				if ((view.progress().get()) >= 0) {
					// Stays set after progress ends so that dirty() still reports true once more,
					// allowing a final repaint that clears the indicator.
					dirty = true;
					long newtime = System.currentTimeMillis();
					// The first paint after progress starts only records the start time, so
					// nothing is drawn on that frame.
					if (started < 0) {
						started = newtime;
						return;
					}
					// Progress is drawn only after START_THRESHOLD milliseconds, so short jobs
					// never flash the indicator.
					if (newtime - started < START_THRESHOLD) {
						return; //Don't draw until some minimum amount of time has passed
					}
					// Each painted frame raises opacity by 0.05 until it reaches 1, a fade-in of
					// about 20 frames.
					if (alpha < 1) {
						alpha += 0.05f;
					}
					new Piecon(alpha, view.progress().get()).paintIcon(null, d, (int) source.getMaxX() - 35, (int) source.getMinY() + 5);
				} else {
					//Reset fade out
					started = -1;
					alpha = 0;
					dirty = false;
				}
			}
			
			@Override
			public int priority() {
				return 110;
			}
			
			@Override
			public boolean export() {
				return false;
			}
			
			@Override
			public boolean dirty() {
				// Always dirty while progress is non-negative, so the overlay keeps being
				// repainted to animate the fade and progress.
				if ((view.progress().get()) >= 0) {
					return true;
				}
				return dirty;
			}
		});
	}
	
	/**
	 * @return The BoxAction corresponding to a selection action
	 */
	public static <T extends Comparable<T>> BoxAction select(final ScatterGraphDataSource<T> graph) {
		return new BoxAction() {
				
				public void act(Rectangle screen, Rectangle2D area, BoxStatus s, int h, int modifiers) {
					// Only IN and OUT are handled; any other box status leaves the selection
					// unchanged.
					if (s == BoxStatus.IN) {
						// A new box action should override the selection, as long as no modifier keys are down

						//First, create a selection set
						CNavigableMap<T, List<ScatterData<T>>> map = graph.value().get();
						NavigableSet<T> indices = map.navigableKeySet();
						SelectionSet selection = graph.settings().get().selection().get();
						SelectionSet newselection = selection.makeNewEmptySet();
						
						//Now, test every line and point to see if it is in the selection
						for (ScatterData<T> line : ScatterGraphDataMapDefault.iterable(graph.value().get())) {
							//For each line, check for any segments along it that are selected
							for (Vec xy : ScatterGraphUtils.lines(line)) {
								// One intersecting segment is enough to select the whole line, so
								// the loop breaks after the first hit.
								if (area.intersectsLine(xy.val(0), xy.val(1), xy.val(2), xy.val(3))) {
									Comparable<T> id = line.id();
									// Non-negative Integer ids are always selectable; any other id
									// must be accepted by the current selection set.
									if (id instanceof Integer && ((Integer) id).intValue() >= 0 || selection.isSelectable(id)) {
										newselection.selectionAdd(id, indices);
									}
									break;
								}
							}
							
							
							// Points are tested separately so a series with no segments, or one
							// whose segments miss the box, can still be selected by a point inside
							// it.
							for (Vec xy : ScatterGraphUtils.points(line)) {
								if (area.contains(xy.x(), xy.y())) {
									Comparable<T> id = line.id();
									if (id instanceof Integer && ((Integer) id).intValue() >= 0 || selection.isSelectable(id)) {
										newselection.selectionAdd(id, indices);
									}
									break;
								}
							}
							
						}
						// With a multiple-selection modifier held the hits are added to the
						// existing selection; otherwise they replace it.
						if (Views.mouseModifiersAnyMultipleSelection(modifiers)) {
							//If any of the multiple selection modifiers are pressed, we should add rather than replace
							graph.settings().get().selection().get().selectionAddAll(newselection, indices);
						} else {
							graph.settings().get().selection().get().selectionReplace(newselection, indices);
						}
					} else if (s == BoxStatus.OUT) {
						//Outside selection clears
						graph.settings().get().selection().get().selectionClear();
					}
				}
				
		};
	}
	
	/**
	 * Add selection functionality into this view.
	 * This enables a rubber band selection box, as well as a button to initiate
	 * selecting from a button. 
	 * 
	 *  
	 * @param view Should be a view displaying the given graph
	 * @param graph
	 */
	public static <T extends Comparable<T>> void enableSelect(final ScatterGraphDataSource<T> graph, final ScatterGraphView<T> view) {
		
		BoxHandler b = 
				new BoxHandler(select(graph), BoxDirection.BOTH, 2);
				
		BoxOverlay radbox = new BoxOverlay<T>(
				b, 
				Color.lightGray, 
				98);

		ButtonHandler bb = new ButtonHandler(2);
		ButtonOverlay<T> but = new ButtonOverlay<T>(bb, Views.getIconFactory().getImage(IconFactory.IconSize.SMALL, "actions", "transform-scale"));
		
		view.add("select", b, radbox);
		view.addButton("select", bb, but);
		// Makes box selection the active input, so it wins over any mode enabled before, such as
		// zoom in enableZoomSelect.
		graph.settings().get().active().set("select");
	}

	/**
	 * Add zoom and selection functionality into this view.
	 * Calls enableZoom and then enableSelect.
	 * 
	 *  
	 * @param view
	 * @param graph
	 */
	public static <T extends Comparable<T>> void enableZoomSelect(final ScatterGraphDataSource<T> graph, final ScatterGraphView<T> view) {
		//Call the other functions
		enableZoom(graph, view);
		enableSelect(graph, view);
		
	}
	
	/**
	 * Add zoom functionality into this view.
	 * This enables a rubber band zoom box, as well a button to initiate a zoom direct from a button.
	 * enableZoom overrides the currently active input device, if any
	 * 
	 *  
	 * @param view Should be a view displaying the given graph
	 * @param graph
	 */
	public static <T extends Comparable<T>> void enableZoom(final ScatterGraphDataSource<T> graph, final ScatterGraphView<T> view) {
		//Just pass this on
		GeneralGraphActions.enableZoom(graph.settings(), view, BoxDirection.BOTH);
	}
	
	/**
	 * Add functionality into the view to show labels for points or
	 * nodes as tooltips when the mouse cursor passes over them.
	 * 
	 * @param hit Used to find the data under the mouse cursor
	 */
	public static <T extends Comparable<T>> void enableTooltips(final ScatterGraphView<T> view, final HitTester<ScatterData<T>> hit, final DataAreaRenderer<ScatterData<T>> renderer) {

		GraphTooltipAdapter<ScatterData<T>> tt = new GraphTooltipAdapter<ScatterData<T>>(renderer, hit);
		view.addInput("+tooltip", tt);
		view.addOverlay(tt);
	}
	
	/**
	 * Add functionality into the view to show labels for points or
	 * nodes as tooltips when the mouse cursor passes over them.
	 * 
	 * @param graph Should be the source of the view
	 */
	public static <T extends Comparable<T>> void enableTooltips(final ScatterGraphView<T> view, final ScatterGraphDataSource<T> graph, final DataAreaRenderer<ScatterData<T>> renderer) {

		ScatterGraphHitTester<T> hit = new ScatterGraphHitTester(graph);
		GraphTooltipAdapter<ScatterData<T>> tt = new GraphTooltipAdapter<ScatterData<T>>(renderer, hit);
		view.addInput("+tooltip", tt);
		view.addOverlay(tt);
	}
	
	/**
	 * @param view
	 * @param graph
	 * @return
	 * 	True if and only if the view defined by the given view/graph combination has functionality
	 *  added by a previous call to
	 *  {@link #enableTooltips(ScatterGraphView, ScatterGraphDataSource, DataAreaRenderer)},
	 *  false otherwise.
	 */
	public static <T extends Comparable<T>> boolean hasTooltips(final ScatterGraphView<T> view, final ScatterGraphDataSource<T> graph) {
		Iterator<? extends Overlay<?>> it = view.overlays();
		while (it.hasNext()) {
			Overlay<?> o = it.next();
			// Any tooltip adapter counts, whatever graph it was built for; the graph argument is
			// not consulted.
			if (o instanceof GraphTooltipAdapter) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param view
	 * @param graph
	 * @return
	 * 	The Renderer associated with a
	 *  previous call to 
	 *  {@link #enableTooltips(ScatterGraphView, ScatterGraphDataSource, DataAreaRenderer)},
	 *  provided hasTooltips(view, graph) is true, null otherwise
	 */
	public static <T extends Comparable<T>> DataAreaRenderer<ScatterData<T>> getTooltips(final ScatterGraphView<T> view, final ScatterGraphDataSource<T> graph) {
		Iterator<? extends Overlay<?>> it = view.overlays();
		while (it.hasNext()) {
			Overlay<?> o = it.next();
			if (o instanceof GraphTooltipAdapter) {
				// Returns the source of the first tooltip adapter found, cast to the scatter data
				// type without a check.
				return (DataAreaRenderer<ScatterData<T>>) ((GraphTooltipAdapter) o).getTooltipSource();
			}
		}
		return null;
	}
	
	/**
	 * Paint this scatter graph within the given region
	 * 
	 * @param d
	 * @param gs
	 * @param export
	 * @param view
	 */
	public static <T extends Comparable<T>> void paint(Graphics2D d,
			final GraphSettings<T> gs, GraphExportSettings export, ScatterGraphView<T> view) {

		// The legend flag is read as a Boolean, so it must hold a non-null value here.
		if (!((Boolean) export.legend().get())) {
			//No legend
			//Paint the graph, using the area of the source as a bound
			
			Rectangle source = new Rectangle(gs.width().get(), gs.height().get());
			// Clips to the full graph size so painting cannot spill outside the requested area.
			d.setClip(source);
			// A fresh, never-set flag means this paint is never cancelled.
			AtomicBoolean cancelNotification  = new AtomicBoolean(false);			
			ScatterGraphPainter.paint(d, gs, view.getDataSource().value().get(), null, cancelNotification);
			if ((Boolean) export.overlays().get()) view.renderOverlays(d, gs, true);
		} else {
			//Create a legend, and decrease the size of the graph
			ScatterGraphLegend<T> leg = new ScatterGraphLegend<T>(d, gs);
			leg.addData(view);
			int mh = leg.getIconHeight();
			//Only make a legend if there is a reasonable amount of space
			if (gs.height().get() - mh > Math.min(gs.height().get(), gs.width().get()) / 2) {
				// Works on a copy of the settings so that shrinking the height for the legend
				// leaves the caller's settings untouched.
				GraphSettings<T> newsource = gs.dup();
				newsource.height().set(newsource.height().get() - mh);
				Rectangle rec = new Rectangle(newsource.width().get(), newsource.height().get());
				AtomicBoolean cancelNotification  = new AtomicBoolean(false);
				d.setClip(rec);
				ScatterGraphPainter.paint(d, newsource, view.getDataSource().value().get(), null, cancelNotification);
				if ((Boolean) export.overlays().get()) view.renderOverlays(d, newsource, true);
				// Clip is cleared so the legend, drawn below the shrunk graph area, is not cut off
				// by the graph clip.
				d.setClip(null);
				leg.paintIcon(null, d, 0, newsource.height().get());
			} else {
				//Make the legend 2 lines high, and write a warning that the graph isn't big enough for it
				int mhsimp = d.getFontMetrics().getHeight() * 2;
				GraphSettings<T> newsource = gs.dup();
				newsource.height().set(newsource.height().get() - mhsimp);
				Rectangle rec = new Rectangle(newsource.width().get(), newsource.height().get());
				AtomicBoolean cancelNotification  = new AtomicBoolean(false);
				// Repaints the graph with a reserve of only two font-line heights at the bottom,
				// so a legend too tall for the graph is replaced by a one-line warning and the
				// plot keeps most of the height.
				d.setClip(rec);
				ScatterGraphPainter.paint(d, newsource, view.getDataSource().value().get(), null, cancelNotification);
				if ((Boolean) export.overlays().get()) view.renderOverlays(d, newsource, true);
				d.setClip(null);
				d.setColor(gs.background().get());
				d.fillRect(0, newsource.height().get(), newsource.width().get(), mhsimp);
				d.setColor(Color.black);
				//Just do enough string like things
				String message = "Insufficient space for " + leg.size() + " legend items.";
				// Baseline sits two thirds of a line above the bottom edge, inside the two-line
				// strip filled just before. For example, with a 15px font height on a 400px graph
				// the text baseline is at 400 - 10 = 390.
				d.drawString(message, 0, gs.height().get() - 2 * d.getFontMetrics().getHeight() / 3);
				
			}

			
		}
	}
	
	
	/**
	 * Paint this scatter graph within the given region, possibly using a filter
	 * on the graph if a relevant key is present
	 * 
	 * @param d
	 * @param gs
	 * @param export
	 * @param view
	 */
	public static <T extends Comparable<T>> void paintFiltered(Graphics2D d,
			final GraphSettings<T> gs, GraphExportSettings export, ScatterGraphView<T> view, String tooltipsKey, Set<String> tooltipsToShow) {

			
			Rectangle source = new Rectangle(gs.width().get(), gs.height().get());
			d.setClip(source);
			
			ScatterGraphDataMapDefault<T> filtered = new ScatterGraphDataMapDefault<T>();
			NavigableMap<T, List<ScatterData<T>>> tt = filtered;
			ScatterGraphDataSource<T> src = view.getDataSource();
			DataAreaRenderer<ScatterData<T>> tool = ScatterGraphActions.getTooltips(view, src);
			if (tool != null) {
		// Keeps a series if the tooltip key's value is in tooltipsToShow, or if the series has no
		// tooltips or lacks the key. Only series that carry the key with another value are
		// filtered out.
		for (ScatterData<T> d1 : ScatterGraphDataMapDefault.iterable(src.value().get())) {
				
			Map<String, String> tooltips = tool.shouldRender(d1) ? tool.getRenderedData(d1) : null;
			if (tooltips != null) {
				if (tooltips.containsKey(tooltipsKey)) {
					if (tooltipsToShow.contains(tooltips.get(tooltipsKey))) {
						filtered.put(d1.id(), d1);
					}
				} else {
					filtered.put(d1.id(), d1);
				}
			} else {
				filtered.put(d1.id(), d1);
			}
		}
		}
		else {
			// Without tooltips there is nothing to filter on, so the whole data map is painted.
			tt = view.getDataSource().value().get();
		}
			if (!((Boolean) export.legend().get())) {
				//No legend
				//Paint the graph, using the area of the source as a bound
				source = new Rectangle(gs.width().get(), gs.height().get());
				d.setClip(source);
				AtomicBoolean cancelNotification  = new AtomicBoolean(false);			
				ScatterGraphPainter.paint(d, gs, tt, null, cancelNotification);
				if ((Boolean) export.overlays().get()) view.renderOverlays(d, gs, true);
			} else {
				//Create a legend, and decrease the size of the graph
				ScatterGraphLegend<T> leg = new ScatterGraphLegend<T>(d, gs);
				// The legend is built with the same key and value filter, so its entries match the
				// filtered series.
				leg.addData(view, tooltipsKey, tooltipsToShow);
				int mh = leg.getIconHeight();
				//Only make a legend if there is a reasonable amount of space
				if (gs.height().get() - mh > Math.min(gs.height().get(), gs.width().get()) / 2) {
					GraphSettings<T> newsource = gs.dup();
					newsource.height().set(newsource.height().get() - mh);
					Rectangle rec = new Rectangle(newsource.width().get(), newsource.height().get());
					AtomicBoolean cancelNotification  = new AtomicBoolean(false);
					d.setClip(rec);
					ScatterGraphPainter.paint(d, newsource, tt, null, cancelNotification);
					if ((Boolean) export.overlays().get()) view.renderOverlays(d, newsource, true);
					d.setClip(null);
					leg.paintIcon(null, d, 0, newsource.height().get());
				} else {
					//Make the legend 2 lines high, and write a warning that the graph isn't big enough for it
					int mhsimp = d.getFontMetrics().getHeight() * 2;
					GraphSettings<T> newsource = gs.dup();
					newsource.height().set(newsource.height().get() - mhsimp);
					Rectangle rec = new Rectangle(newsource.width().get(), newsource.height().get());
					AtomicBoolean cancelNotification  = new AtomicBoolean(false);
					d.setClip(rec);
					ScatterGraphPainter.paint(d, newsource, tt, null, cancelNotification);
					if ((Boolean) export.overlays().get()) view.renderOverlays(d, newsource, true);
					d.setClip(null);
					d.setColor(gs.background().get());
					d.fillRect(0, newsource.height().get(), newsource.width().get(), mhsimp);
					d.setColor(Color.black);
					//Just do enough string like things
					String message = "Insufficient space for " + leg.size() + " legend items.";
					d.drawString(message, 0, gs.height().get() - 2 * d.getFontMetrics().getHeight() / 3);
					
				}

			
		}
	}
	
	/**
	 * Utility method to export this graph as a PDF at the given
	 * size and to the given file
	 * 
	 * @param view
	 * @param output
	 * @param sx
	 * @param sy
	 * @throws IOException 
	 */
	public static <T extends Comparable<T>> void exportPDF(ScatterGraphView<T> view, File output, int sx, int sy) throws IOException {
		//Make an ExportPDF
		ExportPDF<T> pdf = new ExportPDF<T>(new ExportSVG<T>());
		
		GraphExportSettings export = new GraphExportSettings();
		export.width().set(sx);
		export.height().set(sy);
		// PDF export by this method never includes a legend.
		export.legend().set(false);

		ExportGroup<T> eg = new ExportGroup<T>(export, view.getDataSource(), view);
		//Save our export group
		pdf.save(eg, output);
		
	}
	
	/**
	 * Add save functionality into this view.
	 * This enables a button to create save as dialogs
	 * 
	 * @param view
	 * @param graph
	 */
	public static <T extends Comparable<T>> void enableSave(final ScatterGraphDataSource<T> graph, final ScatterGraphView<T> view, final File workingFolder, final PathTracking suggestTracker) {
		
		ButtonHandler bh = new ButtonHandler(10);
		
		//Create list of savers
		final GraphExportSettings export = new GraphExportSettings();
		// One settings object and export group are shared by every saver and settings panel, so
		// changes made in any panel apply to whichever format is saved.
		final ExportGroup<T> eg = new ExportGroup<T>(export, graph, view);
		//Create a constant Source of the export group
		Source<ExportGroup<T>> src = new Source<ExportGroup<T>>() {

			@Override
			public ExportGroup<T> get() throws NoInstanceAvailableException {
				return eg;
			}
			
		};

		//Create export settings
		List<FileSaver<? super ExportGroup<T>>> saver = new ArrayList<FileSaver<? super ExportGroup<T>>>();
		ExportSVG<T> svg = new ExportSVG<T>();
		ExportPNG<T> png = new ExportPNG<T>();
		
		// The savers list order fixes the index used to map each file type to its panel below:
		// svg, csv, png, pdf.
		saver.add(svg);
		saver.add(new ExportCSV<T>());
		saver.add(png);
		// The PDF saver reuses the same SVG exporter instance.
		saver.add(new ExportPDF<T>(svg));
		final TreeSet<String> additionalTitles = new TreeSet<String>();
		
			final FileTypeSettingsPanel csvpanel = new FileTypeSettingsPanel() {
				
				JPanel csvPanel;
				JLabel csvexpl;
				JCheckBox exportTooltip1;
				JCheckBox exportTooltip2;
				JCheckBox exportTooltip3;
				
				@Override
				public void setJFileChooser(final JFileChooser fileChooser) {
				}
				
				@Override
				public void init() {
					System.out.println("Init() called");
					// Rebuilt on every init, from the keys of all rendered tooltips, so the csv
					// panel lists the current data's extra columns. TreeSet keeps them sorted and
					// without duplicates.
					additionalTitles.clear();
					DataAreaRenderer<ScatterData<T>> tool = ScatterGraphActions.getTooltips(view, graph);
					if (tool != null) {
						for (ScatterData<T> d : ScatterGraphDataMapDefault.iterable(graph.value().get())) {
							Map<String, String> rend = tool.getRenderedData(d);
							if (rend != null) {
								for (Map.Entry<String, String> dd : rend.entrySet()) {
									additionalTitles.add(dd.getKey());
								}
							}
						}
			
			}
				// These lines run whether or not tooltips exist; with none, the additional data
				// option is disabled and unticked.
				exportTooltip2.setEnabled(additionalTitles.size() != 0);
				exportTooltip1.setSelected(true);
				exportTooltip2.setSelected(additionalTitles.size() != 0);
				updateText();
				
				
				}
				
				@Override
				public JComponent getFileTypeSettingsPanel() {
					csvPanel = new JPanel(new BorderLayout());
					JPanel downer = new JPanel(new GridLayout(3,1));
					exportTooltip1 = new JCheckBox("Export series data", true);
					exportTooltip2 = new JCheckBox("Export additional data", additionalTitles.size() != 0);
					exportTooltip3 = new JCheckBox("Export as list", true);
					exportTooltip2.setEnabled(additionalTitles.size() != 0);
					downer.add(exportTooltip1);
					downer.add(exportTooltip2);
					downer.add(exportTooltip3);
					csvPanel.add(downer, BorderLayout.NORTH);
					
					csvexpl = new JLabel();
					csvexpl.setHorizontalAlignment(SwingConstants.CENTER);
					
					csvPanel.add(new JScrollPane(csvexpl), BorderLayout.CENTER);

					
					ActionListener updater = new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent arg0) {
							updateText();
							export.csvRaw().set(exportTooltip1.isSelected());
							export.csvTooltips().set(exportTooltip2.isSelected());
							export.csvList().set(exportTooltip3.isSelected());
						}
						
					};
					
					exportTooltip1.addActionListener(updater);
					exportTooltip2.addActionListener(updater);
					exportTooltip3.addActionListener(updater);
					// Called once with a null event to sync the label text and export settings
					// with the initial checkbox states.
					updater.actionPerformed(null);
					return csvPanel;
				}
				
				@Override
				public String getFileTypeSettingsPanelTitle() {
					return ".csv";
				}
				
				public void updateText() {
					// Unticking list mode forces series data only: additional data is unticked and
					// both boxes are locked.
					if (exportTooltip3.isSelected()) {
						exportTooltip1.setEnabled(true);
						exportTooltip2.setEnabled(true);
					} else {
						if (!exportTooltip1.isSelected()) {
							exportTooltip1.setSelected(true);
						}
						if (exportTooltip2.isSelected()) {
							exportTooltip2.setSelected(false);
						}
						exportTooltip1.setEnabled(false);
						exportTooltip2.setEnabled(false);
					}
					
					
					// With no additional data titles the series box is forced on and the
					// additional box off, whatever the user ticked.
					if (additionalTitles.size() == 0) {
						csvexpl.setText("<html><p style=\"width:140px\">When saving a .csv file, only series (coordinate) data data will be saved. This graph does not provide additional data.</p></html>");
						exportTooltip1.setSelected(true);
						exportTooltip2.setSelected(false);
					}
					else {
						if (exportTooltip1.isSelected() && exportTooltip2.isSelected()) {
							String txt = "<html><p style=\"width:140px\">When saving a .csv file, both series (coordinate) data and the following additional data will be saved: ";
							for(Iterator<String> i = additionalTitles.iterator(); i.hasNext(); ) {
								String item = i.next();
								txt += ("\"" + item + "\"");
								if (i.hasNext()) {
									txt += ", ";
								}
							}
							txt += "</p></html>";
							csvexpl.setText(txt);
						} else if (exportTooltip1.isSelected() && !exportTooltip2.isSelected()) {
							csvexpl.setText("<html><p style=\"width:140px\">When saving a .csv file, only series (coordinate) data will be saved.</p></html>");
						} else if (!exportTooltip1.isSelected() && exportTooltip2.isSelected()) {
							String txt = "<html><p style=\"width:140px\">When saving a .csv file, only the following data will be saved: ";
							for(Iterator<String> i = additionalTitles.iterator(); i.hasNext(); ) {
								String item = i.next();
								txt += ("\"" + item + "\"");
								if (i.hasNext()) {
									txt += ", ";
								}
							}
							txt += "</p></html>";
							csvexpl.setText(txt);
						} else {
							exportTooltip1.setSelected(true);
							csvexpl.setText("<html><p style=\"width:140px\">When saving a .csv file, only series (coordinate) data will be saved.</p></html>");
						}
						export.csvRaw().set(exportTooltip1.isSelected());
						export.csvTooltips().set(exportTooltip2.isSelected());
					}
					
				}
				
			};
		
		FileTypeSettingsPanel svgpanel = new DefaultFileTypeSettingsPanel(
			".svg", 
			".svg is a widely-supported vector-based image format.", 
			Arrays.asList(makeView(export, graph, view)));
	
		FileTypeSettingsPanel pdfpanel = new DefaultFileTypeSettingsPanel(
				".pdf", 
				"Graphs can be exported to vector-based .pdf files.", 
				Arrays.asList(makeView(export, graph, view)));

		FileTypeSettingsPanel pngpanel = new DefaultFileTypeSettingsPanel(
				".png", 
				"A .png file of the specified width and height will be saved.", 
				Arrays.asList(makeView(export, graph, view)));
		//Settings panel for each saver's file type
		Map panels = new HashMap<>(3);
		panels.put(saver.get(0).getFileType(), svgpanel);
		panels.put(saver.get(1).getFileType(), csvpanel);
		panels.put(saver.get(2).getFileType(), pngpanel);
		panels.put(saver.get(3).getFileType(), pdfpanel);
		final SaveAsFromSourceAction<ExportGroup<T>> exportAction = new SaveAsFromSourceAction<ExportGroup<T>>(
				saver, 
				src,
				"Export Graph",
				null, //Icon 
				"Export Graph", 
				-1,
				workingFolder,
				suggestTracker,
				false,
				panels);
		exportAction.setPathtrackingKey("Graph export");
		bh.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				//Just do it
				exportAction.save(eg);
			}
			
		});
		// The button is registered under "*save" with a ButtonOverlay that shares the same
		// handler.
		view.add("*save", bh, new ButtonOverlay<T> (bh, Views.getIconFactory().getImage(IconFactory.IconSize.SMALL, "actions", "document-save")));
	}

	
	/**
	 * Builds the width, height, overlay and legend controls used by the svg, png and pdf panels,
	 * all bound to the shared export settings.
	 */
	private static <T extends Comparable<T>> JView makeView(GraphExportSettings export, ScatterGraphDataSource<T> graph, ScatterGraphView<T> view) {
		JPanel out = new JPanel(new BorderLayout());
		//Make a width and height view
		List<JView> views = new LinkedList<JView>();
		//Make a lock view
		Prop<Boolean> locked = Props.create("locked", (Boolean) false);
		BooleanPropCheckboxEditor<Boolean> overlayView = BooleanPropCheckboxEditor.create(export.overlays(), Props.create("expOverlays", "Export overlays"));
		BooleanPropCheckboxEditor<Boolean> legendView = BooleanPropCheckboxEditor.create(export.legend(), Props.create("expLegends", "Export legend"));
		NumberPropSpinnerEditor<Integer> widthView = NumberPropSpinnerEditor.createInteger(export.width(), locked);
		NumberPropSpinnerEditor<Integer> heightView = NumberPropSpinnerEditor.createInteger(export.height(), locked);
		JPanel sizePanel = new JPanel(new GridLayout(2, 2));
		sizePanel.add(new JLabel("Width (px)"));
		sizePanel.add(widthView.getComponent());
		sizePanel.add(new JLabel("Height (px)"));
		sizePanel.add(heightView.getComponent());
		out.add(sizePanel, BorderLayout.CENTER);
		JPanel checkPanel = new JPanel(new GridLayout(2, 1));
		checkPanel.add(overlayView.getComponent());
		checkPanel.add(legendView.getComponent());
		out.add(checkPanel, BorderLayout.SOUTH);

		views.add(overlayView);
		views.add(widthView);
		views.add(heightView);
		
		return new CompositeView<GraphExportSettings>(views, out, false);
		
	}
	
	private static class ColorString {
		public Color color;
		public String string;
	}
	
}
