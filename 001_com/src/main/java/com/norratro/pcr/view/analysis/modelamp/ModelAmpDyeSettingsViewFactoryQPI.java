/*
 * Builds the threshold-settings view for model-amplification dye settings and wires it into a
 * scatter graph. makeView derives two lists from the per-target settings map: PNI thresholds for
 * QPI targets, and piecewise linear thresholds for QPI and BENS_ANSATZ targets. The piecewise
 * linear list feeds both an editable table and a draggable graph overlay. ParameterRowView maps
 * table columns onto settings properties, picks its column layout from the calling logic it finds
 * in the map, and listens to the model's features. SOURCE exposes makeView and the view-mode rules
 * through the DecisionBoundaryViewSource interface.
 */
package com.norratro.pcr.view.analysis.modelamp;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.cq.CQCallList;
import com.norratro.pcr.analysis.cq.modelamp.impl.CallingLogic;
import com.norratro.pcr.analysis.cq.modelamp.impl.ModelAmpDyeSettings;
import com.norratro.pcr.analysis.quantification.modelamp.impl.PNIThreshold;
import com.norratro.pcr.analysis.quantification.modelamp.impl.PNIThresholdMover;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.view.analysis.cq.CallingViewMode;
import com.norratro.pcr.view.analysis.quantification.DecisionBoundaryViewSource;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Well;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.graph.generic.button.ButtonHandler;
import org.tornetro.graph.generic.button.ButtonOverlay;
import org.tornetro.graph.generic.overlay.movable.MoverEditor;
import org.tornetro.graph.generic.scatter.ScatterGraphView;
import org.tornetro.graph.generic.selection.HierarchyID;
import org.tornetro.graph.generic.threshold.PiecewiseLinearThreshold;
import org.tornetro.graph.generic.threshold.impl.PiecewiseLinearThresholdDefault;
import org.tornetro.graph.generic.threshold.impl.PiecewiseLinearThresholdMover;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.util.Listeners;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

public class ModelAmpDyeSettingsViewFactoryQPI {
	/**
	 * Localized labels for the target column of QPI rows. The positive suffix is appended to the
	 * target name of a normal row, while an indeterminate row shows the indeterminate text on its
	 * own.
	 */
	private static final String INDETERMINATE_NAME_SUFFIX;
	private static final String POSITIVE_NAME_SUFFIX;
	/**
	 * Axis scaling flags returned by SOURCE and also handed to the piecewise threshold mover in
	 * makeView, so the graph and dragging share the same flags.
	 */
	private static final Prop<Boolean> xLog = Props.create("xLog", true); //$NON-NLS-1$
	private static final Prop<Boolean> yLog = Props.create("xLog", false); //$NON-NLS-1$

	static {
		INDETERMINATE_NAME_SUFFIX = Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.indeterminate_name_suffix");
		POSITIVE_NAME_SUFFIX = Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.positive_name_suffix");
	}

	/**
	 * Single shared instance handed out by source(). All three logic checks skip null settings
	 * entries.
	 */
	private static final DecisionBoundaryViewSource<ModelAmpDyeSettings> SOURCE = 
			new DecisionBoundaryViewSource<ModelAmpDyeSettings>() {
		/*
		 * Methods delegate to those in factory
		 */
		@Override
		public JView get(
				Reference<? extends CMap<PCRTarget, ModelAmpDyeSettings>> model,
				ScatterGraphView<HierarchyID<Dye>> view, Prop<? extends CMap<PCRTarget, CQCallList>> calls, Prop<CList<Well>> wells,
				Prop<CallingViewMode> callingViewMode) {
			return makeView(model, view, calls,wells, callingViewMode);
		}

		@Override
		public Prop<Boolean> xLog() {
			return xLog;
		}

		@Override
		public Prop<Boolean> yLog() {
			return yLog;
		}
		/*
		 * Only enable view mode selection if we're QPI
		 */
		@Override
		public Boolean callingViewModeEditable(
			Prop<CallingViewMode> callingViewMode,
			Prop<CMap<PCRTarget, ModelAmpDyeSettings>> model) {
		// Returns true as soon as any non-null entry uses QPI. A null map, an empty map or one
		// with no QPI entry gives false.
		if (model.get() != null) {
				for (ModelAmpDyeSettings mads : model.get().values()) {
				if (mads != null) {
						if (CallingLogic.QPI.equals(mads.callingLogic().get())) {
						return true;
					}
				}
			}
		}
		return false;
	}

		@Override
		public CallingViewMode callingViewModeToUse(
			Prop<CallingViewMode> callingViewMode,
			Prop<CMap<PCRTarget, ModelAmpDyeSettings>> model) {
		// Keeps the caller's mode when any non-null entry uses QPI. Otherwise it forces
		// QUALITY_PERFORMANCE, for example for a map holding only BENS_ANSATZ settings.
		if (model.get() != null) {
				for (ModelAmpDyeSettings mads : model.get().values()) {
				if (mads != null) {
						if (CallingLogic.QPI.equals(mads.callingLogic().get())) {
						return callingViewMode.get();
					}
				}
			}
		}
		return CallingViewMode.QUALITY_PERFORMANCE;
	}

		@Override
		public boolean shouldShowView(
			Prop<CMap<PCRTarget, ModelAmpDyeSettings>> model) {
		// A single non-null entry whose logic is neither QPI nor BENS_ANSATZ hides the view. Null
		// entries are skipped, and a null or empty map shows the view.
		if (model.get() != null) {
				for (ModelAmpDyeSettings mads : model.get().values()) {
				if (mads != null) {
						if (CallingLogic.QPI.equals(mads.callingLogic().get())
							|| CallingLogic.BENS_ANSATZ.equals(mads.callingLogic().get())) {
						continue;
					} else {
							return false;
					}
				}
			}
		}
		return true;
	}
	};

	public static final DecisionBoundaryViewSource<ModelAmpDyeSettings> source() {
		return SOURCE;
	}

	/**
	 * Appended to a target name to mark the threshold row
	 * that applies to the indeterminate calling
	 */
	protected static final String INDETERMINATE_ROW_SUFFIX = "\n_INDETERMINATE_";

	/**
	 * Builds the derived threshold lists, the table and both graph movers, then returns a
	 * composite view whose component is the scrolled table. As side effects it adds a threshold
	 * button and two overlays to view, and it makes the threshold editor active.
	 */
	public static JView makeView(
			final Reference<? extends CMap<PCRTarget, ModelAmpDyeSettings>> model,
			ScatterGraphView<HierarchyID<Dye>> view, Prop<? extends CMap<PCRTarget, CQCallList>> calls,
			Prop<CList<Well>> wells,
			Prop<CallingViewMode> callingViewMode) {
		// Passed to the CompositeView as its changeable rows and stays empty here.
		List<Changeable> rows = new LinkedList<Changeable>();
		/*
		 * Get a PNI threshold for each QPI target from the ModelAmpDyeSettings
		 */
		final Prop<CList<PNIThreshold>> pniThresholds = 
				Props.calculatedListOn(PNIThreshold.class, "pniThresholdList", model, callingViewMode).returning(
						
						new Source<List<PNIThreshold>>() {
							@Override
							public List<PNIThreshold> get() throws NoInstanceAvailableException {
								// Rebuilt on each evaluation. Null keys, null values and targets
								// without QPI logic contribute nothing.
								List<PNIThreshold> thresholds = new LinkedList<PNIThreshold>();
								if (model.value().get() != null) {
									for (Map.Entry<PCRTarget, ModelAmpDyeSettings> e : model.value().get().entrySet()) {
										PCRTarget target = e.getKey();
										ModelAmpDyeSettings mads = e.getValue();
				
										if (target != null && mads != null) {
											if (mads.callingLogic().get() == CallingLogic.QPI) {
					
												// The pair starts as the intensity properties. In
												// QUALITY_PERFORMANCE mode the two intensity
												// properties are replaced below by the performance
												// ones, while the quality pair stays.
												Prop<Double> iid = mads.qIDThreshold();
												Prop<Double> qid = mads.qThreshold();
												Prop<Double> ii = mads.iIDThreshold();
												Prop<Double> qq = mads.iThreshold();
					
												// With the indeterminate-calling feature switched
												// off globally, a fresh constant false property
												// replaces the per-target flag, so the threshold
												// never receives the per-target setting.
												Prop<Boolean> indeterminate = PCR.settings().enableAmplificationIndeterminateCalling() ? mads.indeterminateCallsEnabled() : Props.create("indeterminate", false);
					
												if (callingViewMode.get() == CallingViewMode.QUALITY_PERFORMANCE) {
													ii = mads.pIDThreshold();
													qq = mads.pThreshold();
												}
					
												// One PNI threshold per QPI target, named by the
												// target.
												thresholds.add(new PNIThreshold(target.name().get(), iid, ii, qid, qq, indeterminate));
										}
									}
								}				
							}
							return thresholds;			
						}
						
						
	});


		final Prop<CList<PiecewiseLinearThreshold>> parameterThresholds = 
				Props.calculatedListOn(PiecewiseLinearThreshold.class, "parameterList", model, callingViewMode).returning(

						new Source<List<PiecewiseLinearThreshold>>() {
							@Override
							public List<PiecewiseLinearThreshold> get() throws NoInstanceAvailableException {
								// Each QPI target yields one row, plus a second row when
								// indeterminate calls and the feature are enabled. Each
								// BENS_ANSATZ target yields one row, and other logics yield none.
								List<PiecewiseLinearThreshold> thresholds = new LinkedList<PiecewiseLinearThreshold>();
								if (model.value().get() != null) {
									for (Map.Entry<PCRTarget, ModelAmpDyeSettings> e : model.value().get().entrySet()) {
										PCRTarget target = e.getKey();
										ModelAmpDyeSettings mads = e.getValue();
				
										if (target != null && mads != null) {
											CallingLogic callingLogic=mads.callingLogic().get();
											if (callingLogic == CallingLogic.QPI) {
					
												// For QPI the single x property is the quality
												// threshold. The single y property is intensity, or
												// performance in QUALITY_PERFORMANCE mode.
												List<Prop<Double>> quality=Arrays.asList(mads.qThreshold());
												List<Prop<Double>> performance=Arrays.asList(mads.iThreshold());
					
												if (callingViewMode.get() == CallingViewMode.QUALITY_PERFORMANCE) {
					
													performance = Arrays.asList(mads.pThreshold());
												}
					
												thresholds.add(new PiecewiseLinearThresholdDefault(quality, performance, new int[] { },
														new int[] { 0 }, new int[] { 0 },
														2,
														8, target.name().get()));
					
												/*
												 * If indeterminate calls and the feature are both enabled,
												 * add an extra row
												 */
					
												if(mads.indeterminateCallsAndFeatureEnabled()) {
													quality=Arrays.asList(mads.qIDThreshold());
													performance=Arrays.asList(mads.iIDThreshold());
					
													if (callingViewMode.get() == CallingViewMode.QUALITY_PERFORMANCE) {
														performance = Arrays.asList(mads.pIDThreshold());
													}
					
													// The suffixed name marks the indeterminate row, and
													// findRowData strips the suffix to find the settings
													// again. For example, target T1 gives the name T1
													// followed by the 16-character suffix.
													thresholds.add(new PiecewiseLinearThresholdDefault(quality, 
															performance, new int[] { },
															new int[] { 0 }, new int[] { 0 },
															2,
															8, target.name().get() + INDETERMINATE_ROW_SUFFIX));
												}
											} else if (callingLogic == CallingLogic.BENS_ANSATZ) {
					
												// For BENS_ANSATZ the x properties are
												// minLinearFitRatioLog then deltaLFR, and the y
												// properties are deltaEfficiency then minEfficiency.
												// getColumn and setColumn rely on this order through
												// their xRaw and yRaw indices.
												thresholds.add(new PiecewiseLinearThresholdDefault(
														Arrays.asList(mads.minLinearFitRatioLog(), mads.deltaLFR()),
														Arrays.asList(mads.deltaEfficiency(), mads.minEfficiency()), 
														new int[] {10}, 
														new int[] {0, -1}, 
														new int[] {1, 0},
														2,
														8, 
														target.name().get()));
											}
										}
									}
								}

								return thresholds;
							}});

		/* Create the settings table */
		SingleSelectionListTableView<PiecewiseLinearThreshold> linearThresholdSettings =
				SingleSelectionListTableView.createWithoutOptimizedInternalChange(
						PiecewiseLinearThreshold.class, parameterThresholds,
						new ParameterRowView(model));

		/*
		 * Give the table a small preferred size
		 */
		JScrollPane scroller = new JScrollPane(linearThresholdSettings.getComponent());
		// The 150 by 100 preferred size keeps the table small, and rows beyond it scroll.
		scroller.setPreferredSize(new Dimension(150, 100));

		/* Add a mover for the piecewise linear thresholds, to overlay 
		 * movable thresholds on the graph
		 */
		MoverEditor mover =
				new MoverEditor<>(
						view.getDataSource().settings(), linearThresholdSettings.getModel(), "threshold");

		// This mover works on the table's own model, so graph dragging and table edits act on the
		// same threshold list. It shares xLog and yLog with SOURCE.
		mover.setMover(PiecewiseLinearThresholdDefault.class, new PiecewiseLinearThresholdMover(xLog, yLog));

		// PNI thresholds do not appear in the table, so a separate selection reference over
		// pniThresholds gives their mover a model to edit.
		ListAndSelectionAndValueReferenceDefault<PNIThreshold> sel = 
				new ListAndSelectionAndValueReferenceDefault<PNIThreshold>(PNIThreshold.class, pniThresholds, false);

		MoverEditor pniMover =
				new MoverEditor<>(
						view.getDataSource().settings(), sel, "pniThreshold");

		pniMover.setMover(PNIThreshold.class, new PNIThresholdMover());

		/*
		 * Add a tool button for threshold editing
		 */
		ButtonHandler bHandler = new ButtonHandler(5);
		// Adds a tool button keyed threshold, drawn with the edit-threshold icon.
		view.addButton("threshold", bHandler, new ButtonOverlay(bHandler,
				PCRIcons.getImage(IconFactory.IconSize.SMALL,"pcr", "edit-threshold"))); //$NON-NLS-1$ //$NON-NLS-2$

		// The editor is added under the threshold key before that key is made active. The PNI
		// mover is added afterwards and is not activated here.
		view.add("threshold", mover, mover); //$NON-NLS-1$
		/*
		 * Set the threshold editor active
		 */
		view.getDataSource().settings().get().active().set("threshold"); //$NON-NLS-1$

		view.add("pniThreshold", pniMover, pniMover);

		// Only the scrolled table goes into the returned component. The movers live on the graph
		// view.
		JPanel component = new JPanel(new BorderLayout());
		component.add(scroller, BorderLayout.CENTER);

		/* return the table */
		return new CompositeView<Changeable>(rows, component, false);
	}

	/**
	 * Controls methods of manipulating and displaying rows in the table
	 * of thresholds for a target, on a dye
	 *
	 */
	static class ParameterRowView implements
	TableRowView<PiecewiseLinearThreshold>, ChangeListener {

		/**
		 * The settings map shared with makeView. Every column lookup reads it afresh.
		 */
		final Reference<? extends CMap<PCRTarget, ModelAmpDyeSettings>> model;
		private final Listeners<TableRowViewListener> listeners;
		/**
		 * The mode computed by the latest mode() call. change() reads it before computing a new
		 * one.
		 */
		private ParameterMode lastMode = null;

		/*
		 * Indeterminate feature enabled
		 */
		private static boolean ife=PCR.settings().enableAmplificationIndeterminateCalling();

		/**
		 * Read once when the class loads, so the QPI column count follows the feature setting at
		 * that time: 7 columns with the indeterminate-calls column, 6 without.
		 */
		private static int qpiColumnCount = ife ? 7 : 6;

		/**
		 * Extra QPI columns shown in god mode. For example, 6 + 5 gives 11 columns, and indexes 0
		 * to 10 adjust to cases 0 to 2 and 4 to 11.
		 */
		private static int qpiAdditionalGodModeColumnCount =5;
		/**
		 * BENS_ANSATZ columns 0 to 5, with column 6 added when the minimum amplification ratio is
		 * displayed.
		 */
		private static int ansatzFixedColumnCount = 6;

		public ParameterRowView(Reference<? extends CMap<PCRTarget, ModelAmpDyeSettings>> model) {
			listeners = new Listeners<TableRowViewListener>();
			this.model = model;
			// Subscribes to model feature changes. dispose() removes this subscription.
			model.features().addListener(this);
		}

		/**
		 * Recomputed on every call and stored in lastMode. displayMAR is true if any non-null
		 * settings enables it. logic comes from the last non-null entry visited and defaults to
		 * QPI for a null or empty map.
		 */
		private ParameterMode mode() {
			ParameterMode pm = new ParameterMode();
			pm.displayMAR = false;
			pm.logic = CallingLogic.QPI;

			CMap<PCRTarget, ModelAmpDyeSettings> models = model.value().get();

			if (models != null) {
				for (ModelAmpDyeSettings model : models.values()) {
					
					if (model != null) {
						if (model.displayMinAmplificationRatio().get()) {
							
							pm.displayMAR = true;
						}
						
						pm.logic = model.callingLogic().get();			
					}
				}
			}

			lastMode = pm;
			return pm;
		}

		/*
		 * Without the indeterminate feature the indeterminate calls column is absent,
		 * so later columns are shifted to keep the same case numbers
		 */
		private static int adjustIFE(int index) {
			// Example without the feature: visible column 3 becomes case 4 (quality) and column 5
			// becomes case 6 (intensity). Columns 0 to 2 are unchanged.
			return (!ife && index>=3) ? index+1 : index;
		}

		@Override
		public int getColumnCount() {
			return calculateColumnCount();
		}

		/**
		 * Example: BENS_ANSATZ with the ratio displayed gives 7 columns. QPI without god mode
		 * gives 6 or 7 columns, depending on the feature.
		 */
		protected int calculateColumnCount() {
			ParameterMode pm = mode();

			if (pm.logic == CallingLogic.BENS_ANSATZ) {
				return ansatzFixedColumnCount+(pm.displayMAR ? 1 : 0);
			} else {
				if (PCR.godModeEnabled()) {
					return qpiColumnCount+qpiAdditionalGodModeColumnCount;
				} else {
					return qpiColumnCount;
				}
			}
		}

		@Override
		public boolean isEditable(PiecewiseLinearThreshold object, int col) {

			ParameterMode pm = mode();

			// For BENS_ANSATZ, every column except the target name is editable. An index outside 0
			// to 6 falls through to false.
			if (pm.logic == CallingLogic.BENS_ANSATZ) {
				switch (col) {
				case 0: return false;
				case 1: return true; // Excluded cycle count
				case 2: return true;
				case 3: return true;
				case 4: return true;
				case 5: return true;
				case 6: return true;
				}
			} else if (pm.logic == CallingLogic.QPI) {
				// Rows whose settings cannot be found are read-only.
				RowData rd = findRowData(object);
				if (rd == null) {
					return false;
				}
				// Indeterminate rows allow edits only in the three threshold columns, cases 4 to
				// 6. Their other settings are edited on the normal row of the same target.
				switch(adjustIFE(col)) {
				case 0:
					return false;

				case 1: return !rd.indeterminate;
				case 2: return !rd.indeterminate;

				case 3: return !rd.indeterminate;
				case 4: return true;
				case 5: return true;
				case 6: return true;

				case 7: return !rd.indeterminate;
				case 8: return !rd.indeterminate;
				case 9: return !rd.indeterminate;
				case 10: return !rd.indeterminate;
				case 11: return !rd.indeterminate;
				}

			} else {
				// For any other logic, every column except the first is editable.
				if (col > 0) {
					return true;
				} else {
					return false;
				}
			}

			return false;

		}

		@Override
		public Class<?> getColumnClass(int col) {			
			// Columns 0 and 1 are the same in both layouts, so they are checked before the logic
			// and before adjustIFE. For QPI, cases 2, 3, 7 and 8 are the boolean settings useECAD,
			// indeterminateCallsEnabled, sgFilterForAmplificationQuality and
			// useMinLeadInToInflection.
			if (col == 0) {
				return String.class;
			}			
			if (col==1) {
				return Integer.class;
			}
			if (mode().logic == CallingLogic.BENS_ANSATZ) {
				return Double.class;
			}
			col=adjustIFE(col);
			if (col == 2 || col == 3 || col==7 || col ==8) {
				return Boolean.class;
			}
			return Double.class;
		}

		@Override
		public String getColumnName(int col) {

			// Names come from message keys. Any other logic, or an unknown index, gives null.
			ParameterMode pm = mode();
			if (pm.logic == CallingLogic.BENS_ANSATZ) {
				switch (col) {
				case 0: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_target"); 
				case 1: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_excluded_cycle_min"); 
				case 2: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_quality"); 
				case 3: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_delta_quality");
				case 4: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_performance");
				case 5: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_delta_performance"); 
				case 6: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_minimum_amplification_ratio");
				}
			} else if (pm.logic == CallingLogic.QPI) {
				switch(adjustIFE(col)) {
				case 0: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_target");
				case 1: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_excluded_cycle_min"); 
				case 2: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_auto_excluded_cycle");  
				case 3: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_indeterminate_calls");
				case 4: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_quality");
				case 5: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_performance"); 
				case 6: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_intensity");
				case 7: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_s_g_quality"); 
				case 8: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_i_limit");
				case 9: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_i_margin");
				case 10: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_eff_min");
				case 11: return Messages.getString("ModelAmpDyeSettingsViewFactoryQPI.column_eff_max");

				}
			}

			return null;
		}

		private static class RowData {
			private ModelAmpDyeSettings settings;
			private boolean indeterminate;
			private String targetName;
		}

		/**
		 * Maps a table row back to its target settings by name. A name ending in
		 * INDETERMINATE_ROW_SUFFIX marks an indeterminate row, and the suffix is cut off before
		 * the search. Returns null when no non-null target of that name exists, and expects the
		 * map itself to be non-null.
		 */
		private RowData findRowData(PiecewiseLinearThreshold object) {

			RowData rowData = new RowData();

			rowData.indeterminate = false;
			String targetName = object.name().get();
			// The display text is the target name plus the positive suffix for a normal row. For
			// an indeterminate row it is replaced by the indeterminate text alone.
			rowData.targetName = targetName + POSITIVE_NAME_SUFFIX;
			if (targetName.endsWith(INDETERMINATE_ROW_SUFFIX)) {
				rowData.indeterminate = true;
				targetName = targetName.substring(0, 
						targetName.length() - INDETERMINATE_ROW_SUFFIX.length());
				rowData.targetName = INDETERMINATE_NAME_SUFFIX;
			}

			for (Map.Entry<PCRTarget, ModelAmpDyeSettings> e : model.value().get().entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					if (e.getKey().name().get().equals(targetName)) {
						rowData.settings = e.getValue();
						return rowData;
					}
				}
			}

			return null;
		}

		@Override
		public Object getColumn(PiecewiseLinearThreshold object, int col) {
			ParameterMode pm = mode();
			if (pm.logic == CallingLogic.BENS_ANSATZ) {
				switch (col) {
				case 0: return object.name().get(); 
				// The threshold does not hold the excluded-cycle count, so it is looked up by
				// target name. -1 means no target matched.
				case 1:
					// Find name amongst targets
					for (Map.Entry<PCRTarget, ModelAmpDyeSettings> e : model.value().get().entrySet()) {
						if (e.getKey() != null && e.getValue() != null) {
							if (e.getKey().name().get().equals(object.name().get())) {
								return e.getValue().earlyCycleCount().get();
							}
						}
					}
					return -1;
				// Quality columns read the x properties. Column 4 reads yRaw(1), minEfficiency,
				// and column 5 reads yRaw(0), deltaEfficiency, following the order set in
				// makeView.
				case 2: return object.xRaw(0).get();
				case 3: return object.xRaw(1).get();
				case 5: return object.yRaw(0).get();	
				case 4: return object.yRaw(1).get();

				// The minimum amplification ratio is looked up by name in the same way, with -1
				// when no target matches.
				case 6: 
					// Find name amongst targets
					for (Map.Entry<PCRTarget, ModelAmpDyeSettings> e : model.value().get().entrySet()) {
						if (e.getKey() != null && e.getValue() != null) {
							if (e.getKey().name().get().equals(object.name().get())) {
								return e.getValue().minAmplificationRatio().get();
							}
						}
					}
					return -1;

				}
			} else if (pm.logic == CallingLogic.QPI){

				RowData rd = findRowData(object);

				if (rd == null) {
					return null;
				}

				switch(adjustIFE(col)) {
				case 0: return rd.targetName;

				// Indeterminate rows return null everywhere except the name and the three
				// thresholds, which read the ID variants of the settings.
				case 1: return rd.indeterminate ? null : rd.settings.earlyCycleCount().get();
				case 2: return rd.indeterminate ? null : rd.settings.useECAD().get();
				case 3: return rd.indeterminate ? null : rd.settings.indeterminateCallsEnabled().get();

				case 4: return rd.indeterminate ? rd.settings.qIDThreshold().get() : rd.settings.qThreshold().get();
				case 5: return rd.indeterminate ? rd.settings.pIDThreshold().get() : rd.settings.pThreshold().get();
				case 6: return rd.indeterminate ? rd.settings.iIDThreshold().get() : rd.settings.iThreshold().get();

				case 7: return rd.indeterminate ? null : rd.settings.sgFilterForAmplificationQuality().get();
				case 8: return rd.indeterminate ? null : rd.settings.useMinLeadInToInflection().get();
				case 9: return rd.indeterminate ? null : rd.settings.minLeadInToInflection().get();
				case 10: return rd.indeterminate ? null : rd.settings.minModelEfficiency().get();
				case 11: return rd.indeterminate ? null : rd.settings.maxModelEfficiency().get();
				}
			}

			return null;
		}

		@Override
		public void setColumn(PiecewiseLinearThreshold object, int col, Object val) {
			// Values are cast straight to the type getColumnClass reports for the column.
			ParameterMode pm = mode();
			if (pm.logic == CallingLogic.BENS_ANSATZ) {

				switch (col) {
				// Writes the early cycle count to the first matching target. The inner break only
				// leaves the loop.
				case 1: 
					for (Map.Entry<PCRTarget, ModelAmpDyeSettings> e : model.value().get().entrySet()) {
						if (e.getKey() != null && e.getValue() != null) {
							if (e.getKey().name().get().equals(object.name().get())) {
								e.getValue().earlyCycleCount().set((Integer)val);
								break;
							}
						}
					}
					break;
				case 2: object.xRaw(0).set((Double)val); break;

				// Delta columns accept only non-negative values, and a negative entry is dropped
				// silently. For example, -0.5 leaves xRaw(1) unchanged.
				case 3: if ((Double)val >= 0) {object.xRaw(1).set((Double)val);}; break;
				case 5: if ((Double)val >= 0) {object.yRaw(0).set((Double)val);};break;

				case 4: object.yRaw(1).set((Double)val); break;

				// Unlike column 1, this updates every entry with a matching name.
				case 6: 
					// Find name amongst targets
					for (Map.Entry<PCRTarget, ModelAmpDyeSettings> e : model.value().get().entrySet()) {
						if (e.getKey() != null && e.getValue() != null) {
							if (e.getKey().name().get().equals(object.name().get())) {
								e.getValue().minAmplificationRatio().set((Double)val);
							}
						}
					}
					break;
				}
			} else if (pm.logic == CallingLogic.QPI){
				// Rows with no matching target are ignored.
				RowData rd = findRowData(object);

				if (rd == null) {
					return;
				}

				switch(adjustIFE(col)) {
				// The name column is read-only.
				case 0: break;

				case 1: if (!rd.indeterminate) {rd.settings.earlyCycleCount().set((Integer)val);} break; 
				case 2: if (!rd.indeterminate) {rd.settings.useECAD().set((Boolean)val);} break;
				case 3: if (!rd.indeterminate) {rd.settings.indeterminateCallsEnabled().set((Boolean)val);} break;

				// Threshold columns write the ID property on an indeterminate row and the normal
				// property otherwise, mirroring getColumn.
				case 4: if (rd.indeterminate) {rd.settings.qIDThreshold().set((Double)val);} else {rd.settings.qThreshold().set((Double)val);} break;
				case 5: if (rd.indeterminate) {rd.settings.pIDThreshold().set((Double)val);} else {rd.settings.pThreshold().set((Double)val);} break;
				case 6: if (rd.indeterminate) {rd.settings.iIDThreshold().set((Double)val);} else {rd.settings.iThreshold().set((Double)val);} break;


				case 7: if (!rd.indeterminate) {rd.settings.sgFilterForAmplificationQuality().set((Boolean)val);} break; 
				case 8: if (!rd.indeterminate) {rd.settings.useMinLeadInToInflection().set((Boolean)val);} break;
				case 9: if (!rd.indeterminate) {rd.settings.minLeadInToInflection().set((Double)val);} break; 
				case 10: if (!rd.indeterminate) {rd.settings.minModelEfficiency().set((Double)val);} break;
				case 11: if (!rd.indeterminate) {rd.settings.maxModelEfficiency().set((Double)val);} break;
				}
			}
		}

		@Override
		public void addListener(TableRowViewListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeListener(TableRowViewListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void dispose() {
			// Removes the listener registered in the constructor.
			model.features().removeListener(this);
		}

		@Override
		public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
			// lastMode is read before mode() overwrites it. Listeners get true when the new mode
			// object is not the same object as the previous one, and false otherwise.
			ParameterMode pmo =lastMode;
			ParameterMode pm = mode();
			if (pm != pmo) {
				for (TableRowViewListener l : listeners) {
					l.tableRowViewChanged(this, true);
				}
			} else {
				for (TableRowViewListener l : listeners) {
					l.tableRowViewChanged(this, false);
				}
			}
		}
	}


	/**
	 * Holds what decides the table layout: the calling logic and whether the minimum amplification
	 * ratio column is shown.
	 */
	static class ParameterMode {
		CallingLogic logic;
		boolean displayMAR;
	}

}
