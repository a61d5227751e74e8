/*
 * Static helpers that attach behaviour to a ScatterGraphView and draw it for export. The helpers
 * add a fading progress icon, box selection over the data, a pop-out window, zoom, tooltips, and a
 * save button whose dialog has settings panels per file type. Selection and the active tool are
 * kept in the data source's settings, and the view is shared with the overlays and handlers
 * registered on it. One GraphExportSettings object per save button is shared by the export group,
 * the CSV panel and each size/overlay/legend panel, so an edit in any panel applies to the next
 * save. paint and paintFiltered draw the data into a Graphics2D and may reserve a bottom strip for
 * either a legend or a warning.
 */
package org.tornetro.graph.scatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.tornetro.io.filetypes.FileType;
import org.tornetro.graph.generic.DataAreaRenderer;
import org.tornetro.graph.GeneralGraphActions;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.GraphTooltipAdapter;
import org.tornetro.graph.HitTester;
import org.tornetro.graph.box.BoxAction;
import org.tornetro.graph.box.BoxDirection;
import org.tornetro.graph.box.BoxHandler;
import org.tornetro.graph.box.BoxOverlay;
import org.tornetro.graph.box.BoxStatus;
import org.tornetro.graph.button.ButtonHandler;
import org.tornetro.graph.button.ButtonOverlay;
import org.tornetro.graph.overlay.Overlay;
import org.tornetro.graph.view.impl.GraphExportSettings;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.view.DefaultFileTypeSettingsPanel;
import org.tornetro.io.view.FileTypeSettingsPanel;
import org.tornetro.io.view.PathTracking;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.properties.Prop;
import org.tornetro.properties.changeable.impl.ChangeablePropDefault;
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

public class ScatterGraphActions {

	/**
	 * Milliseconds a task must stay in progress before the icon is drawn, because it is compared
	 * with a difference of System.currentTimeMillis values; a task that ends sooner never shows
	 * the icon.
	 */
	private static final long START_THRESHOLD = 50;

	/**
	 * Add a progress bar to the graph input view, using a
	 * {@link Piecon}
	 * @param graphView the view to show progress on
	 */
	public static void progress(final ScatterGraphView graphView) {
		// Each call creates its own overlay, so the timing and fade fields below belong to one
		// view and reset whenever progress drops below zero.
		Overlay progressOverlay = new Overlay() {
			// A value of -1 means no progress run is being timed; the first paint during a run
			// stores the current time here.
			long started = -1;
			// Opacity of the icon, raised by 0.05 on each paint past the threshold until it
			// reaches about 1, which takes roughly 20 paints.
			float alpha = 0;
			// Stays true after progress ends until the next paint resets it, so dirty() still asks
			// for one more repaint that clears the last drawn icon.
			private boolean dirty = false;
			@Override
			public void paint(Graphics2D g, GraphSettings settings) {
				paint(g, settings.bounds());
			}
			@Override
			public void paint(Graphics2D g, Rectangle r) {
				// A negative progress value means no task is running; any value of zero or above
				// is drawn as a fraction by the Piecon.
				if (graphView.progress().get() >= 0) {
					this.dirty = true;
					long t = System.currentTimeMillis();
					// The first paint of a run only records the start time and draws nothing.
					if (started < 0) {
						started = t;
						return;
					}
					if (t - started < START_THRESHOLD) {
						return;
					}					
					if (alpha < 1) {
						alpha += 0.05f;
					}
					// The icon's left edge is 35 px in from the right edge of the area and its top
					// is 5 px below the top edge.
					new Piecon(alpha, graphView.progress().get())
						.paintIcon(null, g, (int) r.getMaxX() - 35,
							(int) r.getMinY() + 5);
				} else {
					// Resetting both fields makes the next task wait for the threshold again and
					// fade in from fully transparent.
					started = -1;
					alpha = 0;
					this.dirty = false;
				}
			}
			
			@Override
			public boolean dirty() {
				// The overlay asks to be repainted on every frame while progress runs, which
				// drives the fade and the time check, and once more after it stops.
				return graphView.progress().get() >= 0 || this.dirty;
			}
			@Override
			public boolean export() {
				return false;
			}
			@Override
			public int priority() {
				return 110;
			}
		};
		graphView.addOverlay(progressOverlay);
	}
	
	/**
	 * Create a new {@link BoxAction} which selects all data in a graph which is contained within some box
	 * @param graph the graph data to select from
	 * @return the selecting action
	 */
	public static BoxAction select(final ScatterGraphDataSource graph) {
		return new BoxAction() {

			@Override
			public void act(Rectangle diff, Rectangle2D orig,
					BoxStatus status, int state, int modifiers) {
				
				// Only IN and OUT change the selection; any other status leaves it as it is.
				if (status == BoxStatus.IN) {
					Set<Integer> ids = new TreeSet<Integer>();
					
					// An item is selected if any of its line segments crosses the box or any of
					// its points lies inside it; the TreeSet removes duplicate ids.
					for (int i=0; i<graph.value().get().size(); i++) {
						ScatterData pt = graph.value().get().get(i);
						// Each segment Vec holds x1, y1, x2, y2 in values 0 to 3. The break stops
						// at the first hit, but the point loop below still runs for the same item.
						for (Vec l : ScatterGraphUtils.lines(pt)) {
							if (orig.intersectsLine(l.val(0), l.val(1), l.val(2), l.val(3))) {
								int id = pt.id();
								// Items with a negative id can never be selected.
								if (id >= 0) {
									ids.add(id);
								}
								break;
							}
						}
						for (Vec p : ScatterGraphUtils.points(pt)) {
							if (orig.contains(p.x(), p.y())) {
								int id = pt.id();
								if (id >= 0) {
									ids.add(id);
								}
								break;
							}
						}
					}
					
					// With a multiple-selection modifier the hits are added to the current
					// selection. For example, a selection of {1,2} and a box hitting {3} gives
					// {1,2,3}, and without the modifier it gives {3}.
					if (Views.mouseModifiersAnyMultipleSelection(modifiers)) {
						graph.settings().get().selection().get().addAll(ids);
					} else {
						graph.settings().get().selection().get().replace(ids);
					}					
				} else if (status == BoxStatus.OUT) {
					// Without a box, the OUT status empties the whole selection.
					graph.settings().get().selection().get().clear();
				}
				
			}
			
		};
	}
	
	/**
	 * Add a button to the graph in view which opens a new popped-out window showing exactly the same graph
	 * @param graph the graph data
	 * @param view the view to add the button to
	 */
	public static void enablePopout(final ScatterGraphDataSource graph, final ScatterGraphView view) {
		ButtonHandler handler = new ButtonHandler(20);
		final ButtonOverlay buttonOverlay = new ButtonOverlay(
				handler, 
				Views.getIconFactory().getImage(IconFactory.IconSize.SMALL, "actions", "document-new")
		);
		handler.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// While the view is popped out, further clicks do nothing, so at most one dialog
				// exists per view.
				if (view.popped()) {
					return;
				}
				final JDialog d = new JDialog();
				d.setTitle("Graph");
				d.setSize(800, 500);
				// A Swing component has only one parent, so adding the graph component to the
				// dialog removes it from the view's own panel.
				d.getContentPane().add(view.getGraphComponent());
				
				// The pop-out view gets its own copy of the settings, so zoom and selection in one
				// window do not change the other. The data prop is shared, so data changes appear
				// in both windows.
				GraphSettings gs = graph.settings().get().dup();
				// Make sure that zooming will make sense
				gs.zoomed().set(false);
				
				final ScatterGraphDataSource sgdsd = new ScatterGraphDataSourceDefault(
						ChangeablePropDefault.create(GraphSettings.class, "settings", gs),
						graph.value()
				);
				
				// A second ScatterGraphView, built on the copied settings, fills the place that
				// the moved component left in the original panel.
				final ScatterGraphView gv = new ScatterGraphView(sgdsd, true);
				view.getComponent().add(gv.getComponent());
				view.getComponent().validate();
				view.setPopped(true);
				
				d.addWindowListener(new WindowAdapter() {

					// Closing reverses the setup: it removes and disposes the second view, clears
					// the popped flag and puts the original graph component back before
					// revalidating.
					@Override
					public void windowClosing(WindowEvent arg0) {	
						
						view.getComponent().remove(gv.getComponent());
						gv.dispose();
						view.setPopped(false);
						view.getComponent().add(view.getGraphComponent());
						view.getComponent().validate();
						d.dispose();
					}
					
				});
				
				d.setVisible(true);
			}
		});
		view.add("+popout", handler, buttonOverlay);
	}
	
	public static void enableSelect(ScatterGraphDataSource graph, ScatterGraphView view) {
		// The box handler runs the select action over the dragged box, and the button lets the
		// user switch back to this tool.
		BoxHandler boxHandler = new BoxHandler(
				ScatterGraphActions.select(graph), 
				BoxDirection.BOTH, 
				2
		);
		BoxOverlay boxOverlay = new BoxOverlay(
				boxHandler, 
				Color.LIGHT_GRAY,
				98
		);
		ButtonHandler buttonHandler = new ButtonHandler(2);
		ButtonOverlay buttonOverlay = new ButtonOverlay(
				buttonHandler, 
				Views.getIconFactory().getImage(IconFactory.IconSize.SMALL, "actions", "transform-scale")
		);
		view.add("select", boxHandler, boxOverlay);
		view.addButton("select", buttonHandler, buttonOverlay);
		// Makes selection the active tool. In enableZoomSelect this runs after enableZoom, so
		// selection is active when the call returns.
		graph.settings().get().active().set("select");
	}
	
	/**
	 * Zoom is set up first and selection last, which leaves the selection tool active.
	 */
	public static void enableZoomSelect(ScatterGraphDataSource graph, ScatterGraphView view) {
		enableZoom(graph, view);
		enableSelect(graph, view);
	}
	
	
	public static void enableZoom(ScatterGraphDataSource graph, ScatterGraphView view) {
		GeneralGraphActions.enableZoom(graph.settings(), view, BoxDirection.BOTH);
	}
	
	public static <T> void enableTooltips(ScatterGraphView view, HitTester<ScatterData> hitTester, DataAreaRenderer<ScatterData> renderer) {
		// The same adapter is registered as an input under "+tooltip" and as an overlay, which is
		// how hasTooltips and getTooltips find it later.
		GraphTooltipAdapter<ScatterData> ret = new GraphTooltipAdapter<ScatterData>(renderer, hitTester);
		view.addInput("+tooltip", ret);
		view.addOverlay(ret);
	}
	
	public static <T> void enableTooltips(ScatterGraphView view, ScatterGraphDataSource graph, DataAreaRenderer<ScatterData> renderer) {
		// Builds a hit tester from the data source instead of taking one from the caller;
		// otherwise it does the same as the method above.
		ScatterGraphHitTester hitTester = new ScatterGraphHitTester(graph);
		GraphTooltipAdapter<ScatterData> ret = new GraphTooltipAdapter<ScatterData>(renderer, hitTester);
		view.addInput("+tooltip", ret);
		view.addOverlay(ret);
	}



	/**
	 * The result depends only on whether any overlay of the view is a GraphTooltipAdapter; the
	 * graph argument is not read.
	 */
	public static boolean hasTooltips(ScatterGraphView view, ScatterGraphDataSource graph) {
		final Iterator<Overlay> overlays = view.overlays();
		while (overlays.hasNext()) {
			final Overlay o = overlays.next();
			if (o instanceof GraphTooltipAdapter) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the renderer of the first tooltip adapter found, or null if there is none. The cast
	 * holds for adapters built by enableTooltips, which always use a ScatterData renderer.
	 */
	@SuppressWarnings("unchecked")
	public static DataAreaRenderer<ScatterData> getTooltips(ScatterGraphView view, ScatterGraphDataSource graph) {
		final Iterator<Overlay> overlays = view.overlays();
		while (overlays.hasNext()) {
			final Overlay o = overlays.next();
			if (o instanceof GraphTooltipAdapter) {
				return (DataAreaRenderer<ScatterData>) ((GraphTooltipAdapter<?>)o).getTooltipSource();
			}
		}
		return null;
	}

	public static void paint(Graphics2D g2, GraphSettings settings, GraphExportSettings export, ScatterGraphView view) {
		if (!export.legend().get()) {
			// With no legend the data gets the full width and height, clipped so nothing is drawn
			// outside it.
			g2.setClip(new Rectangle(settings.width().get(), settings.height().get()));
			ScatterGraphPainter.paint(g2, settings, view.getDataSource().value().get(), null);
			if (export.overlays().get()) {
				view.renderOverlays(g2, settings, true);
			}
		} else {
			ScatterGraphLegend legend = new ScatterGraphLegend(g2, settings);
			legend.addData(view);
			int legendHeight = legend.getIconHeight();
			
			// The legend goes below the plot only if the plot keeps more than half of the smaller
			// dimension. For 800x500 and a 150 px legend, 350 > 250, so the legend is drawn at
			// y=350. With a 300 px legend, 200 is not above 250, so a warning is drawn instead.
			if (settings.height().get() - legendHeight > Math.min(settings.height().get(), settings.width().get())/2) {
				// A copy is shrunk so the caller's settings keep their full height.
				GraphSettings gs = settings.dup();
				gs.height().set(gs.height().get() - legendHeight);				
				g2.setClip(new Rectangle(gs.width().get(), gs.height().get()));
				ScatterGraphPainter.paint(g2, gs, view.getDataSource().value().get(), null);
				if (export.overlays().get()) {
					view.renderOverlays(g2, gs, true);
				}
				// The clip is cleared so the legend, which lies below the shrunken plot area, is
				// not cut off.
				g2.setClip(null);
				legend.paintIcon(null, g2, 0, gs.height().get());
			} else {
				// The warning strip is two font lines high and takes the place of the legend at
				// the bottom.
				int warningHeight = g2.getFontMetrics().getHeight()*2;
				
				GraphSettings gs = settings.dup();
				gs.height().set(gs.height().get() - warningHeight);				
				g2.setClip(new Rectangle(gs.width().get(), gs.height().get()));
				ScatterGraphPainter.paint(g2, gs, view.getDataSource().value().get(), null);
				if (export.overlays().get()) {
					view.renderOverlays(g2, gs, true);
				}
				g2.setClip(null);
				
				// The strip is filled with the background colour before the text is drawn. For a
				// font height of 15 the strip starts at 470 in a 500 px image and the baseline is
				// at 500-10=490.
				g2.setColor(settings.background().get());
				g2.fillRect(0, gs.height().get(), gs.width().get(), warningHeight);
				g2.setColor(Color.black);
				g2.drawString(
						"Insufficient space for "+legend.size()+" legend items.", 0, 
						settings.height().get() - 2*g2.getFontMetrics().getHeight()/3
						);
			}
		}
	}
	
	/**
	 * Paints to the specified g2, using the specified GraphSettings and export settings.
	 * 
	 * Only data whose tooltip has no entry for titleKey, or whose entry for titleKey
	 * is contained in set, is painted. The legend is filtered the same way.
	 * 
	 * @param g2 the graphics to paint to
	 * @param settings the graph settings
	 * @param export the export settings
	 * @param view the graph view
	 * @param titleKey the tooltip key to filter on
	 * @param set the tooltip values to keep
	 */
	public static void paintFiltered(Graphics2D g2, GraphSettings settings, GraphExportSettings export, ScatterGraphView view, String titleKey, Set<String> set) {
		g2.setClip(new Rectangle(settings.width().get(), settings.height().get()));
		// An item is kept unless its tooltip renderer shows it and its rendered map has titleKey
		// with a value outside set. For example, with titleKey "Group" and set {"A"}, Group=B is
		// dropped, while Group=A and items without Group are kept.
		List<ScatterData> data = new LinkedList<>();
		ScatterGraphDataSource graphSource = view.getDataSource();
		DataAreaRenderer tooltips = getTooltips(view, graphSource);
		if (tooltips != null) {
			for (ScatterData d : graphSource.value().get()) {
				Map<String,String> map = null;
				// Items the renderer would not show get no map and are therefore always kept.
				if (tooltips.shouldRender(d)) {
					map = tooltips.getRenderedData(d);
				}
				if (map != null) {
					if (map.containsKey(titleKey)) {
						if (set.contains(map.get(titleKey)))
							data.add(d);
					} else 
						data.add(d);
				} else
					data.add(d);
			}
		} else {
			// Without any tooltip adapter nothing is filtered and the data source's full list is
			// painted.
			data = view.getDataSource().value().get();
		}
		// From here on the layout matches paint, including the half-of-smaller-side rule for
		// placing the legend, but it paints the filtered list.
		if (!export.legend().get()) {
			g2.setClip(new Rectangle(settings.width().get(), settings.height().get()));
			ScatterGraphPainter.paint(g2, settings, data, null);
			if (export.overlays().get()) {
				view.renderOverlays(g2, settings, true);
			}
		} else {
			ScatterGraphLegend legend = new ScatterGraphLegend(g2, settings);
			// The legend gets the same key and value set, so it lists only the entries that
			// survive the filter.
			legend.addData(view, titleKey, set);
			int legendHeight = legend.getIconHeight();
			
			if (settings.height().get() - legendHeight > Math.min(settings.height().get(), settings.width().get())/2) {
				GraphSettings gs = settings.dup();
				gs.height().set(gs.height().get() - legendHeight);				
				g2.setClip(new Rectangle(gs.width().get(), gs.height().get()));
				ScatterGraphPainter.paint(g2, gs, data, null);
				if (export.overlays().get()) {
					view.renderOverlays(g2, gs, true);
				}
				g2.setClip(null);
				legend.paintIcon(null, g2, 0, gs.height().get());
			} else {
				int warningHeight = g2.getFontMetrics().getHeight()*2;
				
				GraphSettings gs = settings.dup();
				gs.height().set(gs.height().get() - warningHeight);				
				g2.setClip(new Rectangle(gs.width().get(), gs.height().get()));
				ScatterGraphPainter.paint(g2, gs, data, null);
				if (export.overlays().get()) {
					view.renderOverlays(g2, gs, true);
				}
				g2.setClip(null);
				
				g2.setColor(settings.background().get());
				g2.fillRect(0, gs.height().get(), gs.width().get(), warningHeight);
				g2.setColor(Color.black);
				g2.drawString(
						"Insufficient space for "+legend.size()+" legend items.", 0, 
						settings.height().get() - 2*g2.getFontMetrics().getHeight()/3
						);
			}
		}
	}
	
	public static void exportPDF(ScatterGraphView view, File file, int width, int height) throws IOException {
		// PDF output is produced through an SVG exporter, using fresh export settings with the
		// given size and the legend switched off.
		ExportPDF pdf = new ExportPDF(new ExportSVG());
		GraphExportSettings settings = new GraphExportSettings();
		settings.width().set(width);
		settings.height().set(height);
		settings.legend().set(false);
		pdf.save(new ExportGroup(settings, view.getDataSource(), view), file);
	}
	
	/**
	 * Adds that buttons required to save and export a graph view, and to control PNG export settings
	 */
	public static void enableSave(
			final ScatterGraphDataSource graph, final ScatterGraphView view,
			final File startFolder, final PathTracking pathTracking
	) {
		final ButtonHandler saveHandler = new ButtonHandler(10);
		
		// The group, the CSV panel and each makeView panel all share this settings object, so
		// checkbox and size edits apply directly to the next save.
		final GraphExportSettings export = new GraphExportSettings();
		
		final ExportGroup group = new ExportGroup(export, graph, view);
		// The source always returns the same group, so every save reads the current values of its
		// properties.
		final Source<ExportGroup> groupSource = new Source<ExportGroup>() {
			@Override
			public ExportGroup get() throws NoInstanceAvailableException {
				return group;
			}
		};
		
		// The panels map below reads this list by index 0 to 3, so reordering the list would pair
		// file types with the wrong settings panels.
		final List<FileSaver<? super ExportGroup>> exportTypes = new ArrayList<FileSaver<? super ExportGroup>>();
		final ExportSVG svg = new ExportSVG();
		exportTypes.add(svg);			
		exportTypes.add(new ExportCSV());
		exportTypes.add(new ExportPNG());
		// The PDF saver wraps the same SVG exporter instance that is offered for .svg files.
		exportTypes.add(new ExportPDF(svg));
		
		// Tooltip keys found in the data, sorted and unique, which init fills again each time it
		// runs; they decide whether additional data can be exported and are listed in the
		// explanation text.
		final Set<String> additionalTitles = new TreeSet<>();
		
		final FileTypeSettingsPanel csvpanel = new FileTypeSettingsPanel() {
			@Override
			public void setJFileChooser(JFileChooser chooser) {
			}
			@Override
			public void init() {
				System.out.println("Init() called");
				additionalTitles.clear();
				DataAreaRenderer tooltips = getTooltips(view, graph);
				if (tooltips != null) {
					for (ScatterData d : graph.value().get()) {
						Map<String,String> map = null;
						map = tooltips.getRenderedData(d);
						if (map != null) {
							for (Map.Entry<String, String> s : map.entrySet()) {
								additionalTitles.add(s.getKey()); 
							}
						}
					}
				}
				// With no tooltip keys the additional-data box is disabled and unchecked; series
				// data is always checked again here.
				exportTooltip2.setEnabled(additionalTitles.size() != 0);
				exportTooltip1.setSelected(true);
				exportTooltip2.setSelected(additionalTitles.size() != 0);
				updateText();
			}
			
			// These fields are null until getFileTypeSettingsPanel runs, and both init and
			// updateText depend on them.
			JPanel csvPanel;
			JLabel csvexpl;
			JCheckBox exportTooltip1;
			JCheckBox exportTooltip2;
			JCheckBox exportTooltip3;

			@Override
			public JComponent getFileTypeSettingsPanel() {
				csvPanel = new JPanel(new BorderLayout());
				JPanel check = new JPanel(new GridLayout(3, 1));
				exportTooltip1 = new JCheckBox("Export series data", true);
				exportTooltip2 = new JCheckBox("Export additional data", additionalTitles.size() != 0);
				exportTooltip3 = new JCheckBox("Export as list", true);
				exportTooltip2.setEnabled(additionalTitles.size() != 0);
				check.add(exportTooltip1);
				check.add(exportTooltip2);
				check.add(exportTooltip3);
				csvPanel.add(check, BorderLayout.NORTH);
				csvexpl = new JLabel();
				csvexpl.setHorizontalAlignment(SwingConstants.CENTER);
				
				csvPanel.add(new JScrollPane(csvexpl), BorderLayout.CENTER);
				// updateText runs first because it can change which boxes are checked; only then
				// are the three states copied into the export settings.
				ActionListener al = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						updateText();
						export.csvRaw().set(exportTooltip1.isSelected());
						export.csvTooltips().set(exportTooltip2.isSelected());
						export.csvList().set(exportTooltip3.isSelected());
					}
				}
;
				exportTooltip1.addActionListener(al);
				exportTooltip2.addActionListener(al);
				exportTooltip3.addActionListener(al);
				// Runs once with a null event so the export settings match the initial checkbox
				// states before any click.
				al.actionPerformed(null);
				return csvPanel;
			}
			@Override
			public String getFileTypeSettingsPanelTitle() {
				return ".csv";
			}
			// When "list" is off, series data is forced on and additional data forced off and both
			// are locked. When no keys exist, only series data is allowed. If both boxes end up
			// off, series data is turned back on.
			public void updateText() {
				if (exportTooltip3.isSelected()) {
					exportTooltip1.setEnabled(true);
					exportTooltip2.setEnabled(true);
				} else {
					if (!(exportTooltip1.isSelected()))
						exportTooltip1.setSelected(true);
					if (exportTooltip2.isSelected())
						exportTooltip2.setSelected(false);
					exportTooltip1.setEnabled(false);
					exportTooltip2.setEnabled(false);
				}
				if (additionalTitles.size() == 0) {
					csvexpl.setText(
							"<html><p style=\"width:140px\">" + 
							"When saving a .csv file, only series (coordinate) data data will be saved. " +
							"This graph does not provide additional data." +
							"</p></html>"
					);
					exportTooltip1.setSelected(true);
					exportTooltip2.setSelected(false);
				} else {
					// Both boxes checked lists every key, for example "Group", "Name", in sorted
					// order.
					if (exportTooltip1.isSelected() && exportTooltip2.isSelected()) {
						String s = "<html><p style=\"width:140px\">" + 
						"When saving a .csv file, both series (coordinate) data and the following additional data will be saved: ";
						for (Iterator<String> i = additionalTitles.iterator(); i.hasNext(); ) {
							s += "\"" + i.next() + "\"";
							if (i.hasNext()) {
								s += ", ";
							}
						}					
						s += "</p></html>";
						csvexpl.setText(s);
					} else if (exportTooltip1.isSelected() && !(exportTooltip2.isSelected())) {
						csvexpl.setText(
								"<html><p style=\"width:140px\">" + 
								"When saving a .csv file, only series (coordinate) data will be saved." +
								"</p></html>"
						);
					} else if (!(exportTooltip1.isSelected()) && exportTooltip2.isSelected()) {
						String s = "<html><p style=\"width:140px\">" + 
						"When saving a .csv file, only the following data will be saved: ";
						for (Iterator<String> i = additionalTitles.iterator(); i.hasNext(); ) {
							s += "\"" + i.next() + "\"";
							if (i.hasNext()) {
								s += ", ";
							}
						}					
						s += "</p></html>";
						csvexpl.setText(s);
					} else {
						exportTooltip1.setSelected(true);
						csvexpl.setText(
								"<html><p style=\"width:140px\">" + 
								"When saving a .csv file, only series (coordinate) data will be saved." +
								"</p></html>"
						);
					}
					// These two settings are only rewritten here when tooltip keys exist; the
					// listener in getFileTypeSettingsPanel also sets them after every change.
					export.csvRaw().set(exportTooltip1.isSelected());
					export.csvTooltips().set(exportTooltip2.isSelected());
				}
			}
		};
		
		// Each file type gets its own editor panel from makeView, but all of them edit the same
		// export settings, so a width set for .svg also applies to .png.
		final DefaultFileTypeSettingsPanel svgpanel = new DefaultFileTypeSettingsPanel(
				".svg", ".svg is a widely-supported vector-based image format.", 
				Arrays.asList(makeView(export))
		);
		final DefaultFileTypeSettingsPanel pdfpanel = new DefaultFileTypeSettingsPanel(
				".pdf", "Graphs can be exported to vector-based .pdf files.", 
				Arrays.asList(makeView(export))
		);
		final DefaultFileTypeSettingsPanel pngpanel = new DefaultFileTypeSettingsPanel(
				".png", "A .png file of the specified width and height will be saved.", 
				Arrays.asList(makeView(export))
		);
		final Map<FileType, FileTypeSettingsPanel> panels = 
			new HashMap<FileType, FileTypeSettingsPanel>(3);

		// Map keys come from the savers themselves, paired by list position: SVG, CSV, PNG, PDF.
		panels.put(exportTypes.get(0).getFileType(), svgpanel);				
		panels.put(exportTypes.get(1).getFileType(), csvpanel);
		panels.put(exportTypes.get(2).getFileType(), pngpanel);				
		panels.put(exportTypes.get(3).getFileType(), pdfpanel);
		
		final SaveAsFromSourceAction<ExportGroup> action = new SaveAsFromSourceAction<ExportGroup>(
				exportTypes, groupSource, "Export Graph", null, 
				"Export Graph", -1, startFolder, pathTracking, false, panels);
		action.setPathtrackingKey("Graph export");
		
		saveHandler.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				/*
				 * This group of settings (group) won't change, but any of the
				 * properties inside could.
				 */
				action.save(group);
			}
		});
		view.add(
				"*save", saveHandler, new ButtonOverlay(
						saveHandler, 
						Views.getIconFactory().getImage(IconFactory.IconSize.SMALL, "actions", "document-save")
				)
		);
	}
	
	private static JView makeView(GraphExportSettings export) {
		JPanel p = new JPanel(new BorderLayout());
		final List<JView> sources = new LinkedList<JView>();
		// A single lock property, starting false, is passed to both the width and height spinners.
		final Prop<Boolean> locked = Props.create("locked", false);
		final BooleanPropCheckboxEditor exportOverlays = BooleanPropCheckboxEditor.create(export.overlays(), Props.create("expOverlays", "Export overlays"));
		final BooleanPropCheckboxEditor exportLegend = BooleanPropCheckboxEditor.create(export.legend(), Props.create("expLegends", "Export legend"));
		final NumberPropSpinnerEditor<Integer> width = NumberPropSpinnerEditor.createInteger(export.width(), locked);
		final NumberPropSpinnerEditor<Integer> height = NumberPropSpinnerEditor.createInteger(export.height(), locked);
		// A two-by-two grid pairs each label with its spinner, and the two checkboxes sit below
		// it.
		JPanel sizes = new JPanel(new GridLayout(2, 2));
		sizes.add(new JLabel("Width (px)"));
		sizes.add(width.getComponent());
		sizes.add(new JLabel("Height (px)"));
		sizes.add(height.getComponent());
		p.add(sizes, BorderLayout.CENTER);
		JPanel checkpanel = new JPanel(new GridLayout(2, 1));
		checkpanel.add(exportOverlays.getComponent());
		checkpanel.add(exportLegend.getComponent());
		p.add(checkpanel, BorderLayout.SOUTH);
		sources.add(exportOverlays);
		sources.add(width);
		sources.add(height);
		return new CompositeView<ExportGroup>(sources, p, false);
	}
}
