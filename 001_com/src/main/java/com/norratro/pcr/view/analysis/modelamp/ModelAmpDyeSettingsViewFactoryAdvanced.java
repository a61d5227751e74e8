package com.norratro.pcr.view.analysis.modelamp;

import com.norratro.pcr.analysis.cq.CQCallList;
import com.norratro.pcr.analysis.cq.modelamp.impl.CallingLogic;
import com.norratro.pcr.analysis.cq.modelamp.impl.ModelAmpDyeSettings;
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

/** Factory for making view to display and edit {@link ModelAmpDyeSettings} */
public class ModelAmpDyeSettingsViewFactoryAdvanced {

   private static final Prop<Boolean> xLog =
         Props.create("xLog", Boolean.valueOf(true));
   /**
    * Both props carry the name "xLog"; only the default value differs. The x axis defaults to log
    * scale, the y axis to linear.
    */
   private static final Prop<Boolean> yLog =
         Props.create("xLog", Boolean.valueOf(false));

   private final static DecisionBoundaryViewSource<ModelAmpDyeSettings> SOURCE =
         new DecisionBoundaryViewSource<ModelAmpDyeSettings>() {
            @Override
            public JView get(
               Reference<? extends CMap<PCRTarget, ModelAmpDyeSettings>> model,
               ScatterGraphView<HierarchyID<Dye>> scatter,
               Prop<? extends CMap<PCRTarget, CQCallList>> callMap,
               Prop<CList<Well>> wellList, Prop<CallingViewMode> callingMode) {
               // The calling mode argument is ignored, since this view always uses a fixed mode.
               return makeView(model, scatter, callMap, wellList);
            }

            @Override
            public Prop<Boolean> xLog() {
               return xLog;
            }

            @Override
            public Prop<Boolean> yLog() {
               return yLog;
            }

            @Override
            public Boolean callingViewModeEditable(
               Prop<CallingViewMode> callingViewModeSelected,
               Prop<CMap<PCRTarget, ModelAmpDyeSettings>> settingsMap) {
               // Calling view mode is fixed for this view
               return false;
            }

            @Override
            public CallingViewMode callingViewModeToUse(
               Prop<CallingViewMode> callingViewModeSelected,
               Prop<CMap<PCRTarget, ModelAmpDyeSettings>> settingsMap) {
               // Just return QUALITY_PERFORMANCE without checking
               // callingViewModeSelected - see previous method
               return CallingViewMode.QUALITY_PERFORMANCE;
            }

            // Hides this view as soon as any non-null setting uses CallingLogic.ORIGINAL; a null
            // map or an empty map shows it.
            @Override
            public boolean shouldShowView(
               Prop<CMap<PCRTarget, ModelAmpDyeSettings>> settingsMap) {

               // Check if we already have CallingLogic.ORIGINAL logic used, in
               // which case we should not show this view
               if (settingsMap.get() != null) {
                  for (ModelAmpDyeSettings settings : settingsMap.get().values()) {
                     if (settings != null) {
                        if (CallingLogic.ORIGINAL
                           .equals(settings.callingLogic().get())) {
                           return false;
                        }
                     }
                  }
               }

               return true;
            }
         };

   /**
    * Get view source for {@link ModelAmpDyeSettings}
    * 
    * @return view factory
    */
   public final static DecisionBoundaryViewSource<ModelAmpDyeSettings> source() {
      return SOURCE;
   }

   /**
    * Creates a decision boundary view for calling amplification curves.
    * <p>
    * Adds threshold editing to the scatter view, and creates a table
    * displaying, for every target, number of cycles excluded (earlyCycleCount)
    * from calling, useECAD setting and the threshold parameters.
    * <p>
    *
    * @param model
    *        - Reference holding target-dye specific calling settings
    * @param scatter
    *        - Scatter graph for quantification
    * @param callMap
    *        - {@link Prop} containing the {@link CMap} containing all calls
    * @param wellList
    *        - The {@link CList} of wells that is called
    * @return resulting calling view
    */
   public static JView makeView(
      Reference<? extends CMap<PCRTarget, ModelAmpDyeSettings>> model,
      ScatterGraphView<HierarchyID<Dye>> scatter,
      Prop<? extends CMap<PCRTarget, CQCallList>> callMap,
      Prop<CList<Well>> wellList) {

      // Link model to looking like a boundary - this way we can construct
      // PiecewiseLinearThreshold objects initialised with values
      // from model
      Prop<CList<PiecewiseLinearThreshold>> thresholdList =
            Props.calculatedListOn(PiecewiseLinearThreshold.class, "parameterList",
               model).returning(
                  new Source<List<PiecewiseLinearThreshold>>() {
                     // Rebuilt whenever the model changes, so each threshold is a fresh wrapper
                     // around the live settings props. Edits through it write straight into the
                     // settings.
                     @Override
                     public List<PiecewiseLinearThreshold> get()
                        throws NoInstanceAvailableException {

                        List<PiecewiseLinearThreshold> thresholds =
                              new LinkedList<PiecewiseLinearThreshold>();

                        if (model.value().get() != null) {
                           for (Map.Entry<PCRTarget, ModelAmpDyeSettings> entry : model
                              .value().get().entrySet()) {
                              // Entries with a null target or null settings get no row, so row
                              // count can be less than map size.
                              if ((entry.getKey() != null)
                                 && (entry.getValue() != null)) {
                                 // x props are minLinearFitRatioLog and deltaLFR,
                                 // y props are deltaEfficiency and minEfficiency
                                 thresholds
                                    .add(new PiecewiseLinearThresholdDefault(
                                       Arrays.asList(
                                          entry.getValue().minLinearFitRatioLog(),
                                          entry.getValue().deltaLFR()),
                                       Arrays.asList(
                                          entry.getValue().deltaEfficiency(),
                                          entry.getValue().minEfficiency()),
                                       new int[] { 10 }, new int[] { 0, -1 },
                                       new int[] { 1, 0 }, 2, 8,
                                       entry.getKey().name().get()));
                              }
                           }
                        }

                        return thresholds;
                     }
                  });

      // Rows are matched back to settings by target name, not by map key, in ParameterRowView.
      SingleSelectionListTableView<PiecewiseLinearThreshold> table =
            SingleSelectionListTableView.createWithoutOptimizedInternalChange(
               PiecewiseLinearThreshold.class, // Class of threshold objects
               thresholdList, new ParameterRowView(model));
      JScrollPane sp = new JScrollPane(table.getComponent());
      sp.setPreferredSize(new Dimension(150, 100));

      // Create editor
      MoverEditor<HierarchyID<Dye>> moverEditor =
            new MoverEditor<>(scatter.getDataSource().settings(), table.getModel(), "threshold");
      // Lets the scatter graph drag PiecewiseLinearThresholdDefault objects, honouring the same
      // log flags the graph uses for its axes.
      moverEditor.setMover(PiecewiseLinearThresholdDefault.class,
         new PiecewiseLinearThresholdMover(xLog, yLog));

      // Button to toggle threshold interaction
      ButtonHandler buttonHandler = new ButtonHandler(5);
      // The button and the mover editor share the id "threshold"; the active-mode setting below
      // must use the same id.
      scatter.addButton("threshold", buttonHandler,
         new ButtonOverlay(buttonHandler, PCRIcons.getImage(IconFactory.IconSize.SMALL, "pcr", "edit-threshold")));

      // Add to graph view
      scatter.add("threshold", moverEditor, moverEditor);

      // Make sure the thresholds are displayed as the default mode
      scatter.getDataSource().settings().get().active().set("threshold");

      // Put the scrolling table in a panel
      JPanel clearPanel = new JPanel(new BorderLayout());
      clearPanel.add(sp, BorderLayout.CENTER);

      // Compile the views into a composite view
      JView cv =
            new CompositeView<>(new LinkedList<JView>(), clearPanel,
               false);

      return cv;
   }

   /**
    * Table row view for displaying and editing the parameters for each
    * threshold.
    */
   static class ParameterRowView
         implements TableRowView<PiecewiseLinearThreshold>, ChangeListener {

      /** Need the model in order to extract parameters */
      final Reference<? extends CMap<PCRTarget, ModelAmpDyeSettings>> model;
      private final Listeners<TableRowViewListener> listeners =
            new Listeners<TableRowViewListener>();
      /**
       * Columns 0 to 6 are always shown; column 7, minimum amplification ratio, is added only when
       * enabled.
       */
      private static int fixedColumnCount = 7;

      /**
       * Stores last column count returned; used for firing up listeners if
       * column count changes
       */
      int lastReturnedColumnCount = -1;

      /**
       * Registers as a listener on the model; dispose must be called to detach it.
       */
      public ParameterRowView(
         Reference<? extends CMap<PCRTarget, ModelAmpDyeSettings>> model) {
         super();
         this.model = model;
         model.features().addListener(this);
      }

      @Override
      public int getColumnCount() {
         // Cached so change() can tell whether the column count really moved since the table last
         // asked.
         lastReturnedColumnCount = calculateColumnCount();
         return lastReturnedColumnCount;
      }

      /**
       * Returns 8 if any non-null setting has displayMinAmplificationRatio on, else 7.
       */
      protected int calculateColumnCount() {

         // Return fixed count, plus one if any setting displays the
         // minimum amplification ratio
         CMap<PCRTarget, ModelAmpDyeSettings> targetSettings = model.value().get();
         if (targetSettings != null) {
            for (ModelAmpDyeSettings settings : targetSettings.values()) {
               if (settings != null) {
                  if (settings.displayMinAmplificationRatio().get()) {
                     return fixedColumnCount + 1;
                  }
               }
            }
         }
         return fixedColumnCount;
      }

      @Override
      public boolean isEditable(PiecewiseLinearThreshold object, int columnIndex) {
         // Column 0 is the target name, which identifies the row's settings and so must stay
         // fixed.
         return columnIndex > 0; // Not the target names!
      }

      @Override
      public Class<?> getColumnClass(int columnIndex) {
         // Target name column, exclude cycles column, on/off thresholding
         // columns
         if (columnIndex == 0) {
            return String.class; // Target
         } else if (columnIndex == 1) {
            return Integer.class; // Cycles excluded
         } else if (columnIndex == 2) {
            return Boolean.class; // ECAD
         } else
            return Double.class; // Thresholds / offsets, and min amplification
      }

      @Override
      public String getColumnName(int columnIndex) {

         switch (columnIndex) {
         case 0:
            return Messages.getString("ModelAmpDyeSettingsViewFactoryAdvanced.column_target"); //$NON-NLS-1$
         case 1:
            return Messages.getString("ModelAmpDyeSettingsViewFactoryAdvanced.column_excluded_cycles"); //$NON-NLS-1$
         case 2:
            return Messages.getString("ModelAmpDyeSettingsViewFactoryAdvanced.column_ecad"); //$NON-NLS-1$
         case 3:
            return Messages.getString("ModelAmpDyeSettingsViewFactoryAdvanced.column_quality"); //$NON-NLS-1$
         case 4:
            return Messages.getString("ModelAmpDyeSettingsViewFactoryAdvanced.column_delta_quality"); //$NON-NLS-1$
         case 5:
            return Messages.getString("ModelAmpDyeSettingsViewFactoryAdvanced.column_performance"); //$NON-NLS-1$
         case 6:
            return Messages.getString("ModelAmpDyeSettingsViewFactoryAdvanced.column_delta_performance"); //$NON-NLS-1$
         case 7:
            return Messages.getString("ModelAmpDyeSettingsViewFactoryAdvanced.column_minimum_amplification_ratio"); //$NON-NLS-1$
         default:
            return null;
         }
      }

      @Override
      public Object getColumn(PiecewiseLinearThreshold object, int columnIndex) {
         // Columns 3 to 6 map onto threshold points: quality is x(0), delta quality is x(1),
         // performance is y(1), delta performance is y(0).
         switch (columnIndex) {
         case 0:
            return object.name().get(); // Target name
         // Matches on target name, so two targets with the same name resolve to the first one
         // iterated. If nothing matches, the column shows -1.
         case 1:
            // Search through models to find settings matching on target name
            for (Map.Entry<PCRTarget, ModelAmpDyeSettings> entry : model.value().get()
               .entrySet()) {
               if ((entry.getKey() != null) && (entry.getValue() != null)) {
                  if (entry.getKey().name().get().equals(object.name().get())) {
                     // Return early cycle count
                     return entry.getValue().earlyCycleCount().get();
                  }
               }
            }

            // If nothing found return -1 for cycles excluded
            return -1;
         // When no target matches, the Boolean column gets the Integer -1.
         case 2:
            // Search through models to find settings matching on target name
            for (Map.Entry<PCRTarget, ModelAmpDyeSettings> entry : model.value().get()
               .entrySet()) {
               if ((entry.getKey() != null) && (entry.getValue() != null)) {
                  if (entry.getKey().name().get().equals(object.name().get())) {
                     // Return ECAD
                     return entry.getValue().useECAD().get();
                  }
               }
            }

            // If nothing found return -1 for ECAD
            return -1;
         case 3:
            return object.xRaw(0).get();
         case 4:
            return object.xRaw(1).get();
         case 5:
            return object.yRaw(1).get();
         case 6:
            return object.yRaw(0).get();
         // Reached only when the eighth column is shown.
         case 7:
            // Search through models to find settings matching on target name
            for (Map.Entry<PCRTarget, ModelAmpDyeSettings> entry : model.value().get()
               .entrySet()) {
               if ((entry.getKey() != null) && (entry.getValue() != null)) {
                  if (entry.getKey().name().get().equals(object.name().get())) {
                     // Return minimum amplification ratio
                     return entry.getValue().minAmplificationRatio().get();
                  }
               }
            }

            // If nothing found return -1 for minimum amplification ratio
            return -1;

         default:
            return null;
         }
      }

      @Override
      public void setColumn(PiecewiseLinearThreshold object, int columnIndex,
         Object aValue) {

         switch (columnIndex) {
         case 0:
            // Should not be editable
            return;
         // The cast assumes the table passes an Integer for this column, as getColumnClass
         // declares.
         case 1:
            // Search through models to find settings matching on target name
            for (Map.Entry<PCRTarget, ModelAmpDyeSettings> entry : model.value().get()
               .entrySet()) {
               if ((entry.getKey() != null) && (entry.getValue() != null)) {
                  if (entry.getKey().name().get().equals(object.name().get())) {
                     // Set early cycle count (which is 'excluded cycles')
                     entry.getValue().earlyCycleCount().set((Integer) aValue);
                     return;
                  }
               }
            }

            // Should have found match before returning from method inside
            // above for loop
            return;

         case 2:
            // Search through models to find settings matching on target name
            for (Map.Entry<PCRTarget, ModelAmpDyeSettings> entry : model.value().get()
               .entrySet()) {
               if ((entry.getKey() != null) && (entry.getValue() != null)) {
                  if (entry.getKey().name().get().equals(object.name().get())) {
                     // Set ECAD
                     entry.getValue().useECAD().set((Boolean) aValue);
                     return;
                  }
               }
            }

            // Should have found match before returning from method inside
            // above for loop
            return;

         case 3:
            object.xRaw(0).set((Double) aValue);
            return;
         case 4:
            // Ignore negative values
            if (((Double) aValue) >= 0) {
               object.xRaw(1).set((Double) aValue);
            }
            return;
         case 5:
            object.yRaw(1).set((Double) aValue);
            return;
         case 6:
            // Ignore negative values
            if (((Double) aValue) >= 0) {
               object.yRaw(0).set((Double) aValue);
            }
            return;
         // Unlike the other columns, this updates every setting whose target has this name.
         case 7:
            // Search through models to find settings matching on target name
            for (Map.Entry<PCRTarget, ModelAmpDyeSettings> entry : model.value().get()
               .entrySet()) {
               if ((entry.getKey() != null) && (entry.getValue() != null)) {
                  if (entry.getKey().name().get().equals(object.name().get())) {
                     // Set minimum amplification ratio
                     entry.getValue().minAmplificationRatio()
                        .set((Double) aValue);
                     // Don't return inside loop, in case more than one entry has
                     // same target name
                  }
               }
            }

            return;

         default:
            return;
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
         model.features().removeListener(this);
      }

      /**
       * Fires a structural change only when the column count differs, e.g. going from 7 to 8 when
       * a setting turns on its minimum amplification ratio. Other changes reach the table through
       * the threshold list.
       */
      @Override
      public void change(List<Changeable> objects,
         Map<Changeable, Change> objectsChangeMap) {

         // Fire listeners if column count has changed - column count will change
         // when displayMinAmplificationRatio changes on at least one setting
         if (calculateColumnCount() != lastReturnedColumnCount) {
            for (TableRowViewListener listener : listeners) {
               listener.tableRowViewChanged(this, true);
            }
         }
      }

   }

}
