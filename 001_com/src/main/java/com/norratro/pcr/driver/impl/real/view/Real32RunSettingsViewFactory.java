/*
 * Builds the Swing settings panel for one run and binds every editor to that run's settings
 * through property paths, so edits write into the model rather than into local copies. makeView
 * derives props from the run reference and builds the optics editors, the upgrade prompt, and the
 * dye calibration table with its buttons. It then lays these out as two side-by-side groups. Every
 * editor and hiding view it creates, including those made by buildGodModePanel, goes into one list
 * that becomes the returned CompositeView. When PCR.godModeEnabled() is true, the layouts gain
 * extra rows, loaders and buttons.
 */
package com.norratro.pcr.driver.impl.real.view;

import com.norratro.communications.ITISNetworkConnectionException;
import com.norratro.fso.FSODyeCalibration;
import com.norratro.maths.curve.CurveUtils;
import com.norratro.pcr.PCR;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.driver.impl.real.AdvancedOpticsSettings;
import com.norratro.pcr.driver.impl.real.FSODyeCalRefilterAnalysis;
import com.norratro.pcr.driver.impl.real.FSODyeCalRefilterSettings;
import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.norratro.pcr.driver.impl.real.Real32Run;
import com.norratro.pcr.driver.impl.real.Real32RunSettings;
import com.norratro.pcr.driver.impl.real.SimpleOpticsSettings;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.DyeCalSpec;
import com.norratro.pcr.dye.DyeInstrumentType;
import com.norratro.pcr.dye.impl.DyeDefault;
import com.norratro.pcr.project.Project;
import com.norratro.real32driver.Real32Instrument;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.io.view.OpenToTargetAction;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.DialogAndWorkerUtil;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.IconAndHTMLRendererDefault;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.HidingView;
import org.tornetro.view.info.Lockable;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;
import org.tornetro.view.primitive.impl.StringPropTextFieldEditor;
import org.tornetro.view.table.impl.SingleSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Holds only static factory code and one static text constant; there is no instance state to share
 * between calls.
 */
public class Real32RunSettingsViewFactory {
    
    /**
     * Localised explanation shown in blue above the update-settings button in the upgrade panel;
     * it is looked up once, when the class is initialised, not per view.
     */
    private static final String UPDATE_EXPLANATION = PropUtils.localisedName(Real32RunSettingsViewFactory.class, "UPDATE_EXPLANATION");
    
    /**
     * Returns a CompositeView whose component is the two-group settings panel. Props are built as
     * paths from the model reference rather than from a fixed run object. Each button action reads
     * model.value().get() when it is clicked, not when the view is built.
     */
    public static JView makeView(final Reference<? extends Real32Run> model) {
        // Collects every sub-view built here and in buildGodModePanel, so the CompositeView
        // returned at the end covers them all. Its order has no effect on placement, which the
        // form builders below handle separately.
        final List<View> views = new LinkedList<View>();
        
        // Paths to properties within the run
        final Prop<Boolean> settingsLocked = 
            PathPropBuilder.fromRef(Boolean.class, model)
                .via(Real32Run.toReal32Settings).to(Lockable.toLocked);
        // Reference to the whole settings object; the update-from-device button reads instrumentId
        // through it at click time.
        final Reference<Real32RunSettings> settingsRef = Props.fromRef(Real32RunSettings.class, model).toRef(Real32Run.toReal32Settings);
        // References to the simple and advanced optics objects inside the settings, each handed to
        // its own editor factory below.
        final Reference<SimpleOpticsSettings> simpleOpticsSettingsRef = Props.fromRef(SimpleOpticsSettings.class, model).via(Real32Run.toReal32Settings).toRef(Real32RunSettings.toSimpleOpticsSettings);
        final Reference<AdvancedOpticsSettings> advancedOpticsSettingsRef = Props.fromRef(AdvancedOpticsSettings.class, model).via(Real32Run.toReal32Settings).toRef(Real32RunSettings.toAdvancedOpticsSettings);
        // Editable flag shared by three parts: the checkbox below writes it, and the two hiding
        // views read it to pick which optics editor is visible.
        final Prop<Boolean> useAdvancedOpticsSettings = 
            PathPropBuilder.editableFromRef(Boolean.class, model)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toUseAdvancedOpticsSettings);
        // Editable settings version, passed to both optics editors and read by displayUpgrade to
        // decide whether the upgrade panel appears.
        final Prop<Integer> settingsVersion = 
            PathPropBuilder.editableFromRef(Integer.class, model)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toSettingsVersion);
        
        // Optics settings
        final JView simpleOpticsView = SimpleOpticsSettingsViewFactory.makeView(
                simpleOpticsSettingsRef, settingsLocked, Props.calculated(Boolean.class, "beforeRun", model).returning(new Source<Boolean>() {

                    @Override
                    public Boolean get() throws NoInstanceAvailableException {
                        // Calculated with the model reference as its input. An empty reference
                        // gives false rather than failing, so the simple optics editor always
                        // receives a defined value.
                        Real32Run run = model.value().get();
                        if (run == null) {
                            return false;
                        } else {
                            // True only while the run's state equals RunState.BEFORE_EXECUTION;
                            // any later state gives false.
                            return run.state().get().equals(RunState.BEFORE_EXECUTION);
                        }
                    }               
                }), settingsVersion
        );
        views.add(simpleOpticsView);
        
        // The advanced editor shares the lock and version props with the simple editor but gets no
        // before-run flag.
        final JView advancedOpticsView = AdvancedOpticsSettingsViewFactory.makeView(advancedOpticsSettingsRef, settingsLocked, settingsVersion);
        views.add(advancedOpticsView);
        
        // Use advanced settings
        final BooleanPropCheckboxEditor useAdvancedOpticsSettingsCheckbox = BooleanPropCheckboxEditor.create(
                useAdvancedOpticsSettings, 
                Props.create("useAdvancedName", PropUtils.localisedName(
                        Real32RunSettings.class, "useAdvancedOpticsSettings") 
                ), settingsLocked);
        // The checkbox created above writes useAdvancedOpticsSettings and takes settingsLocked as
        // its lock prop, unlike the display-calibrations checkbox that follows.
        views.add(useAdvancedOpticsSettingsCheckbox);
        
        // View-only flag that is not stored in the run settings and starts false; the dye
        // calibration hiding view further down is tied to its true value.
        Prop<Boolean> displayCalibrations = Props.editable("displayDyeCals", false);
        final BooleanPropCheckboxEditor displayCalibrationsCheckbox = BooleanPropCheckboxEditor.create(
                displayCalibrations, 
                Props.create("displayDyeCalsName", PropUtils.localisedName(
                        Real32RunSettingsViewFactory.class, "displayDyeCals") 
                ));
        views.add(displayCalibrationsCheckbox);
        
        // Hide the optics views as appropriate
        HidingView simpleOpticsHiding = new HidingView(useAdvancedOpticsSettings, false, simpleOpticsView.getComponent());
        // The simple optics editor, wrapped just above, is tied to the false value of
        // useAdvancedOpticsSettings, and the advanced editor, wrapped next, to the true value. The
        // two editors therefore follow opposite states of the one checkbox.
        views.add(simpleOpticsHiding);
        HidingView advancedOpticsHiding = new HidingView(useAdvancedOpticsSettings, true, advancedOpticsView.getComponent());
        views.add(advancedOpticsHiding);
       
        
        // Layout the views
        String opticsRowSpec = "pref, 0dlu, pref, 0dlu, pref, fill:3dlu:grow, pref, 3dlu, pref, 3dlu, 0dlu";
        // Rows 1, 3, 5, 7 and 9 hold the upgrade panel, simple optics, advanced optics and the two
        // checkboxes, and row 11 is reserved for the extra panel. Normally the row 6 gap grows and
        // row 11 is 0dlu, which pushes the checkboxes to the bottom. The god-mode spec fixes row 6
        // at 3dlu and lets row 11 grow instead, giving the extra settings panel the spare height.
        if (PCR.godModeEnabled()) {
           opticsRowSpec = "pref, 0dlu, pref, 0dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, fill:pref:grow";
        }
        
            // Asks PCR to prompt and save, matching the project whose experiment's run equals this
            // run. A null result means no project was returned and nothing happens; otherwise
            // updateRunSettings is called on that project.
            JButton updateSettingsButton = new JButton(new AbstractAction(Messages.getString("Real32RunSettingsViewFactory.update_settings")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Read once per click, so the predicate compares every project it is given
                    // against the same run object using equals.
                    final Run run = model.value().get();
                    Project currentProject = PCR.promptAndSaveForSettingsUpdate(new Transformer<Project, Boolean>() {
                        @Override
                        public Boolean transform(Project input) {
                            // Chains experiment, then run, then equals; it runs inside
                            // promptAndSaveForSettingsUpdate for whichever projects that method
                            // tests.
                            return input.experiment().get().run().get().equals(run);
                        }
                    });
                    if (currentProject != null) {
                        currentProject.updateRunSettings();
                    }
                }
            });
            
            // One growing column. The explanation label goes in row 1 and the button in row 3,
            // with a 9dlu gap after them that separates the panel from the optics editors below.
            FormLayout upgradeLayout = new FormLayout(
                    "fill:10dlu:grow",
                    "pref, 3dlu, pref, 9dlu"
            );
            DefaultFormBuilder upgradeBuilder = new DefaultFormBuilder(upgradeLayout);
            CellConstraints upgradeCC = new CellConstraints();
            // The counter advances by 2 to step over each gap row, so row 1 gets the label and row
            // 3 the button.
            int upgradeRow = 1;
            JLabel explanation = new JLabel(UPDATE_EXPLANATION);
            explanation.setForeground(Color.BLUE.darker());
            upgradeBuilder.add(explanation, upgradeCC.xy(1, upgradeRow));
            upgradeRow += 2;
            upgradeBuilder.add(updateSettingsButton, upgradeCC.xy(1, upgradeRow));
            upgradeRow += 2;
            //Upgrade panel
            JPanel upgradePanel = upgradeBuilder.getPanel();
            /* Create a new boolean prop that means that the button should be displayed.
             * This is true for settings older than version 1 where the 
             * settingsLocked property is false.
             */
            final Prop<Boolean> displayUpgrade = 
                    Props.calculated(Boolean.class, "displayUpgrade", settingsVersion, settingsLocked)
                    .returning(new Source<Boolean>() {
                        @Override
                        public Boolean get() throws NoInstanceAvailableException {
                            // settingsVersion and settingsLocked are both passed as inputs of this
                            // calculated prop. A null in either gives false. Otherwise an unlocked
                            // version 0 gives true, while version 1 or higher, or locked settings,
                            // gives false.
                            Integer settingsVer = settingsVersion.get();
                            Boolean locked = settingsLocked.get();
                            if (settingsVer == null || locked == null) {
                                return false;
                            } else {
                                return settingsVer < 1 && !locked;
                            }
                        }
                    });
            // The upgrade panel, with its label and button, is tied to the true value of
            // displayUpgrade.
            final HidingView upgradeHidingView = new HidingView(displayUpgrade, true, upgradePanel);
            views.add(upgradeHidingView);
            // Single column that fills the width, using the row spec chosen above for normal or
            // god mode.
            FormLayout opticsLayout = new FormLayout(
                    "fill:pref:grow",
                    opticsRowSpec
            );
            DefaultFormBuilder opticsBuilder = new DefaultFormBuilder(opticsLayout);
            int row = 1;
            //Add upgrade panel
            opticsBuilder.add(upgradeHidingView.getComponent(), upgradeCC.xy(1, row));
            row += 2;
            opticsBuilder.add(simpleOpticsHiding.getComponent(), upgradeCC.xy(1, row));
            row += 2;
            opticsBuilder.add(advancedOpticsHiding.getComponent(), upgradeCC.xy(1, row));
            row += 2;
            opticsBuilder.add(useAdvancedOpticsSettingsCheckbox.getComponent(), upgradeCC.xy(1, row));
            row += 2;
            opticsBuilder.add(displayCalibrationsCheckbox.getComponent(), upgradeCC.xy(1, row));
            row += 2;
            
            // In god mode the extra settings panel takes row 11, the growing row of the god-mode
            // spec. buildGodModePanel also adds its own editors to views.
            if(PCR.godModeEnabled()) {
                JComponent godModePanel = buildGodModePanel(model, views, settingsLocked);
                opticsBuilder.add(godModePanel,upgradeCC.xy(1, row));
            }
            JPanel opticsPanel = opticsBuilder.getPanel();
            
            // The optics column is wrapped in a titled group pane; this pane becomes the first
            // column of the final settings layout.
            JPanel opticsSettingsPanel = ViewUtils.groupPane(Messages.getString("Real32RunSettingsViewFactory.optics_settings"), opticsPanel); //$NON-NLS-1$
            ViewUtils.outerise(opticsSettingsPanel);
        
        // Create dye calibration views, sorted for display
        final Prop<CList<FSODyeCalibration>> dyeCalibrations
        = Props.listFromRef(FSODyeCalibration.class, model).via(Real32Run.toReal32Settings).to(Real32RunSettings.toAllDyeCalibrations);
        // dyeCalibrations is the settings' allDyeCalibrations list. The table instead shows
        // sortedDyeCalibrations, a calculated list derived from it, so inserting at index 0 of the
        // settings list does not decide where an entry appears in the table.
        final Prop<CList<FSODyeCalibration>> sortedDyeCalibrations =
            Props.createList(FSODyeCalibration.class, "sortedDyeCalibrations", new CListCalculated<FSODyeCalibration>(
                new FSODyeCalibration.SortedCalibrationsListCalculation(dyeCalibrations)));
        // Holds the sorted list plus the table's current selection. The save, delete, rename and
        // remove-per-well actions read selectedValue(), while the convert and reassign actions
        // iterate over value().
        ListAndSelectionAndValueReferenceDefault<FSODyeCalibration> sortedDyeCalibrationsRef
            = new ListAndSelectionAndValueReferenceDefault<FSODyeCalibration>(FSODyeCalibration.class, sortedDyeCalibrations);
        SingleSelectionListTableView<FSODyeCalibration> dyeCalibrationViews = new SingleSelectionListTableView<FSODyeCalibration>(sortedDyeCalibrationsRef,
                new TableRowViewDirect<FSODyeCalibration>
                (FSODyeCalibration.class, Messages.getString("Real32RunSettingsViewFactory.dye_calibrations")
                ));
        // Cells of type FSODyeCalibration are drawn by the icon-and-HTML renderer instead of the
        // table's default renderer.
        dyeCalibrationViews.setDefaultRenderer(FSODyeCalibration.class, new IconAndHTMLCellRenderer(new IconAndHTMLRendererDefault()));
        views.add(dyeCalibrationViews);
        
        JScrollPane scroller = new JScrollPane(dyeCalibrationViews.getComponent());
        // A 10x10 preferred size keeps the table contents from driving the panel size. The
        // fill:50dlu:grow row of the button layout decides the height, and the scroll pane scrolls
        // whatever does not fit.
        scroller.setPreferredSize(new Dimension(10, 10));
        
        // Open button
        GeneralConfig config = PCR.getGeneralConfig().get();
        // Open and save dialogs both start in the configured default project directory, resolved
        // to a File once when the view is built.
        File path = config.pathAsFile(config.defaultProjectDirectory().get());
        // The standard calibration file loader is always offered; the CSV loader is added only
        // when god mode is enabled.
        List openers = new LinkedList<>();
        openers.add(FSODyeCalibration.fileLoader());
        if(PCR.godModeEnabled()){
        	openers.add(FSODyeCalibration.CSVfileLoader());
        }
        Target<FSODyeCalibration> dyeTarget = new  Target<FSODyeCalibration>() {
            @Override
            public void put(FSODyeCalibration value) {
            	// updateDyeCalibration returns a different object when it has changed the loaded
            	// calibration, and the code compares identity, not equals. Only an explicit No
            	// keeps the loaded original. Yes, or closing the dialog, which returns
            	// CLOSED_OPTION, keeps the updated one.
            	FSODyeCalibration out = Real32Driver.updateDyeCalibration(value);
            	if (out != value){
            		int result = JOptionPane.showConfirmDialog(
            				null,
            				Messages.getString("Real32RunSettingsViewFactory.query_rescale_message1")+   //$NON-NLS-1$
            				Messages.getString("Real32RunSettingsViewFactory.query_rescale_message2"),   //$NON-NLS-1$
            				Messages.getString("Real32RunSettingsViewFactory.rescale_title"),  //$NON-NLS-1$
            				JOptionPane.YES_NO_OPTION,
            				JOptionPane.QUESTION_MESSAGE);
            		if (result == JOptionPane.NO_OPTION) out = value;
            	}
            	FSODyeCalibration old = model.value().get().real32Settings().get().dyeCalibrations().get().get(out.dye().get());
            	// The kept calibration is inserted at index 0 of allDyeCalibrations. The table
            	// reaches it only through the sorted calculated list.
            	model.value().get().real32Settings().get().allDyeCalibrations().get().add(0, out);
            }
        };
        // The open action passes each file its loaders read to dyeTarget.put, starting in path and
        // sharing PCR's path tracking with other file actions.
        OpenToTargetAction<FSODyeCalibration> openDye = new OpenToTargetAction<FSODyeCalibration>(
                openers,
                dyeTarget,
                Messages.getString("Real32RunSettingsViewFactory.open_dye_button"),  //$NON-NLS-1$
                OpenToTargetAction.defaultIcon(),
                Messages.getString("Real32RunSettingsViewFactory.open_dye_description"),  //$NON-NLS-1$
                -1,
                path,
                PCR.getPathTracking(),
                true
        );
        JButton open = new JButton(openDye);
        
        // Save button
        List savers = new LinkedList<>();
        savers.add(FSODyeCalibration.fileSaver());
        Source<FSODyeCalibration> saveSource = new Source<FSODyeCalibration>() {
            @Override
            public FSODyeCalibration get() throws NoInstanceAvailableException {
                // When nothing is selected, throwing NoInstanceAvailableException leaves the save
                // action with no calibration to write, instead of handing it null.
                FSODyeCalibration selected = sortedDyeCalibrationsRef.selectedValue().get();
                if (selected == null) {
                    throw new NoInstanceAvailableException();
                }
                return selected;
            }            
        };
        Transformer<FSODyeCalibration, String> namer = new Transformer<FSODyeCalibration, String>() {
            @Override
            public String transform(FSODyeCalibration input) {
                // The dye's name, read from the calibration being saved, is what the save action
                // receives from this namer.
                return input.dye().get().name().get();
            }
        };
        SaveAsFromSourceAction<FSODyeCalibration> saveDye = new SaveAsFromSourceAction<FSODyeCalibration>(
                savers,
                saveSource,
                Messages.getString("Real32RunSettingsViewFactory.save_dye_button"),  //$NON-NLS-1$
                SaveAsFromSourceAction.defaultIcon(),
                Messages.getString("Real32RunSettingsViewFactory.save_dye_description"),  //$NON-NLS-1$
                -1,
                path,
                PCR.getPathTracking(),
                false,
                namer
        );
        JButton save = new JButton(saveDye);
        
        // Update button
        JButton update = new JButton(new AbstractAction(
                Messages.getString("Real32RunSettingsViewFactory.update_from_device_button"),  //$NON-NLS-1$
                Views.getIconFactory().getIcon(
                        IconFactory.IconSize.SMALL, "actions", "view-refresh" //$NON-NLS-1$ //$NON-NLS-2$
                )
            ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The driver is cast to Real32Driver, so the action expects a run owned by that
                // driver. The instrument id is read from the settings at click time. A null or
                // empty id shows a message and ends the action before any instrument lookup.
                Real32Driver driver = (Real32Driver) model.value().get().driver().get();
                final String id = settingsRef.value().get().instrumentId().get();
                if (id == null || id.length() == 0) {
                    JOptionPane.showMessageDialog(
                            null,
                            Messages.getString("Real32RunSettingsViewFactory.cannot_update_dyes_run_not_started")  //$NON-NLS-1$
                    );
                    return;
                }
                // The driver maps the id to an instrument and returns null for an id it does not
                // know. That case shows a message that puts the id between two localised parts.
                final Real32Instrument instrument = driver.instrumentFromId(id);
                if (instrument == null) {
                    JOptionPane.showMessageDialog(
                            null,
                            Messages.getString("Real32RunSettingsViewFactory.cannot_update_dyes_instrument_not_known1")  //$NON-NLS-1$
                            + id +
                            Messages.getString("Real32RunSettingsViewFactory.cannot_update_dyes_instrument_not_known2")  //$NON-NLS-1$
                    );
                    return;
                }
                // Shared between the worker and this action: the background task adds to it only
                // after a successful retrieval, and the settings receive its contents afterwards.
                final List<FSODyeCalibration> instrumentDyeList = new ArrayList<FSODyeCalibration>();
                SwingWorker<Exception, Object> worker = new SwingWorker<Exception, Object>() {
                    @Override
                    protected Exception doInBackground() {
                        try {
                            // Retrieval runs off the event thread. The instrument's list passes
                            // through Real32Driver.updateDyeCalibrations before it is kept, and
                            // each dye is printed to standard output as a trace.
                            List<FSODyeCalibration> instrumentDyes = instrument.retrieveDyeCalibrationList(10000L);
                            instrumentDyes = Real32Driver.updateDyeCalibrations(instrumentDyes);
                            System.out.print("Got dyes from instrument: ");
                            for(FSODyeCalibration dye : instrumentDyes) {
                                System.out.print(dye.dye().get() + " ");
                            }
                            System.out.println();
                            instrumentDyeList.addAll(instrumentDyes);
                            return null;
                        } catch (ITISNetworkConnectionException e) {
                            return e;
                        } catch (IOException e) {
                            return e;
                        }
                    }

                    @Override
                    protected void done() {
                        try {
                            // get() returns whatever doInBackground returned. Other exceptions
                            // thrown in the worker arrive as ExecutionException and are only
                            // printed, with no dialog, as is an interruption.
                            Exception ex = get();
                            if (ex != null) {
                                JOptionPane.showMessageDialog(
                                        null,
                                        Messages.getString("Real32RunSettingsViewFactory.could_not_retrieve_dyes")  //$NON-NLS-1$
                                        + ex.getMessage(),
                                        Messages.getString("Real32RunSettingsViewFactory.instrument_error"),  //$NON-NLS-1$
                                        JOptionPane.ERROR_MESSAGE
                                );
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        
                    }
                    
                };
                // Runs the worker while a busy dialog shows the please-wait title and retrieving
                // message. The addAll that follows inserts whatever instrumentDyeList holds at
                // index 0 of allDyeCalibrations, in the instrument's order. After a failed
                // retrieval the list is empty, so nothing is added.
                DialogAndWorkerUtil.busyDialogWhileRunning(
                        null, 
                        Messages.getString("Real32RunSettingsViewFactory.please_wait"),  //$NON-NLS-1$
                        Messages.getString("Real32RunSettingsViewFactory.retrieving_dyes_from_instrument"),  //$NON-NLS-1$
                        worker
                );
                
                // Add to settings
                model.value().get().real32Settings().get().allDyeCalibrations().get().addAll(0, instrumentDyeList);
            }
        });
        
        //Delete
        JButton delete = new JButton(new AbstractAction(
                Messages.getString("Real32RunSettingsViewFactory.remove_dye_button"), Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "list-remove")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no selection nothing happens. checkDeleteDyeCalibration can refuse with
                // false before the user is asked, and its second argument is passed as false.
                FSODyeCalibration dye = sortedDyeCalibrationsRef.selectedValue().get();
                if(dye == null){ return;}
                if(!Real32Driver.checkDeleteDyeCalibration((FSODyeCalibration)dye, false)) {
                	return;
                }
                
                 // The warning text is built from two parts followed by the question.
                 // OK_CANCEL_OPTION lets the user back out of the removal.
                 int result = JOptionPane.showConfirmDialog(
                         null,
                         Messages.getString("Real32RunSettingsViewFactory.dye_deletion_warning1")+  //$NON-NLS-1$
                         Messages.getString("Real32RunSettingsViewFactory.dye_deletion_warning2")+  //$NON-NLS-1$
                         Messages.getString("Real32RunSettingsViewFactory.dye_deletion_confirmation_query"),  //$NON-NLS-1$
                         Messages.getString("Real32RunSettingsViewFactory.dye_deletion_warning_title"),  //$NON-NLS-1$
                         JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                 // A result of 0 is JOptionPane.OK_OPTION. Cancel, or closing the dialog, leaves
                 // the calibration in place; otherwise the settings remove it through
                 // removeDyeCalibration.
                 if(result == 0) {
                     model.value().get().real32Settings().get().removeDyeCalibration(dye);
                 }
            }
        });
        
        
        //Scale for unity
        JButton scaleForUnity = new JButton(new AbstractAction("Scale to unity") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Props.acquire();
                try {
                    final FSODyeCalibration oldCal = sortedDyeCalibrationsRef.selectedValue().get();
                    String amplString = JOptionPane.showInputDialog("Current signal level, to be scaled to 1:");
                    try {
                        double scale = Double.parseDouble(amplString);
                        List oldSpec = oldCal.spectrum().get();
                        List scaledSpec = CurveUtils.scale(oldSpec, scale);
                        FSODyeCalibration newCal = oldCal.withNewSpectrum(scaledSpec);
                        model.value().get().real32Settings().get().replaceDyeCalibration(oldCal, newCal);
                    } catch (NumberFormatException nfe) {
                        JOptionPane.showMessageDialog(null, "Enter a valid number");
                    }
                } finally {
                    Props.release();
                }
            }
        });

        // Convert to RSO
        JButton convertToRSO = new JButton(new AbstractAction("Convert all to RSO") {
            @Override
            public void actionPerformed(ActionEvent e) {
               // Changes each calibration in the sorted list in place through setSpec, converting
               // its spec's type to DyeInstrumentType.POTATO_RSO. It ignores the selection and
               // makes no replace call.
               for (FSODyeCalibration cal : sortedDyeCalibrationsRef.value().get()) {
                   cal.setSpec(DyeCalSpec.changeType(cal.spec().get(), DyeInstrumentType.POTATO_RSO));
               }
            }
        });
        
        // convertToFactory
        JButton convertToFactory = new JButton(new AbstractAction("Convert all to Factory") {
            @Override
            public void actionPerformed(ActionEvent e) {
            // Calls makeUniversalFactory on every calibration in the sorted list in place,
            // regardless of selection.
            for (FSODyeCalibration cal : sortedDyeCalibrationsRef.value().get()) {
                cal.makeUniversalFactory();
            }
            }
        });
        
        JButton changeId = new JButton(new AbstractAction("Assign all to current instr.") {
            @Override
            public void actionPerformed(ActionEvent e) {
               // Sets each calibration's instrument id to the value of the run's id(), reading it
               // from the model once per calibration.
               for (FSODyeCalibration cal : sortedDyeCalibrationsRef.value().get()) {
                   cal.changeInstrumentId(model.value().get().id().get());
               }
            }
        });
        
        JButton removeRSOSpectra = new JButton(new AbstractAction("Remove per-well (CC)") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no selection nothing happens. Otherwise the selected calibration is swapped
                // for a copy whose per-well spectra list is an empty LinkedList.
                FSODyeCalibration dye = sortedDyeCalibrationsRef.selectedValue().get();
                if(dye == null){ return;}
                FSODyeCalibration newDye = dye.withNewWellSpectra(new LinkedList<>());
                model.value().get().real32Settings().get().replaceDyeCalibration(dye, newDye);
            }
        });
        
        // Rename
        JButton rename = new JButton(new AbstractAction(Messages.getString("Real32RunSettingsViewFactory.rename_dye_button")) { //$NON-NLS-1$
            @Override
            public void actionPerformed(ActionEvent e) {
                // Everything up to the replacement runs between Props.acquire and the release in
                // the finally block. That block runs on every early return as well as after
                // errors, so the acquire is always matched.
                Props.acquire();
                try {                    
                    final FSODyeCalibration oldCal = sortedDyeCalibrationsRef.selectedValue().get();
                    if (oldCal == null) {
                        return;
                    }
                    final Dye oldDye = oldCal.dye().get();
                    // checkRenameDyeCalibration can refuse before any prompt. A false return ends
                    // the action with no message from this code.
                    if(!Real32Driver.checkRenameDyeCalibration(oldCal, false)){
                        return;
                    }
                    // The prompt is prefilled with the dye's current name. A null return means the
                    // user cancelled, and nothing changes.
                    String newName = JOptionPane.showInputDialog(
                            Messages.getString("Real32RunSettingsViewFactory.prompt_new_name"),  //$NON-NLS-1$
                            oldDye.name().get()
                    );
                    if (newName == null) {
                        return;
                    }
                    // Whitespace is trimmed before the blank check, so a name of only spaces is
                    // rejected, and a name such as " Dye " is stored as "Dye".
                    newName = newName.trim();
                    if(newName.isEmpty()){
                        JOptionPane.showMessageDialog(
                                null, 
                                Messages.getString("Real32RunSettingsViewFactory.dye_name_cannot_be_blank"),  //$NON-NLS-1$
                                Messages.getString("Real32RunSettingsViewFactory.cannot_rename_dye"),  //$NON-NLS-1$
                                JOptionPane.INFORMATION_MESSAGE
                         );
                        return;
                    }
                    // A factory-specified name is refused only when all three conditions hold: god
                    // mode is off, the name is in factorySpecifiedDyeNames, and the settings do
                    // not allow renaming factory dyes. With either god mode or that permission on,
                    // the name is accepted.
                    if(!PCR.godModeEnabled()
                    && Real32Driver.factorySpecifiedDyeNames().contains(newName)
                    && !PCR.settings().canRenameAndDeleteFactoryDyes()) {
                        JOptionPane.showMessageDialog(
                                null, 
                                Messages.getString("Real32RunSettingsViewFactory.default_dye_name_error1")+  //$NON-NLS-1$
                                newName+
                                Messages.getString("Real32RunSettingsViewFactory.default_dye_name_error2"), //$NON-NLS-1$
                                Messages.getString("Real32RunSettingsViewFactory.default_dye_name_error_title"),  //$NON-NLS-1$
                                JOptionPane.INFORMATION_MESSAGE
                         );
                        return;
                    }

                    // The new Dye uses the trimmed name for all three of its name fields and
                    // copies the old dye's dominant excitation and emission. withNewDye builds a
                    // new calibration, which replaceDyeCalibration swaps in for the old one. A
                    // NumberFormatException on the way shows a message instead of propagating.
                    try {
                        // Create the new dye w/ new name, used for all name fields
                        Dye ampDye = new DyeDefault(
                                newName, 
                                newName, 
                                newName, 
                                oldDye.dominantExcitation().get(), 
                                oldDye.dominantEmission().get()
                        );
                        FSODyeCalibration newCal = oldCal.withNewDye(ampDye);
                        model.value().get().real32Settings().get().replaceDyeCalibration(oldCal, newCal);
                    } catch (NumberFormatException nfe) {
                        JOptionPane.showMessageDialog(
                                null, 
                                Messages.getString("Real32RunSettingsViewFactory.enter_a_valid_number")  //$NON-NLS-1$
                        );
                    }
                } finally {
                    Props.release();
                }
            }
        });
        
        // Refilter
        JButton refilter = new JButton(new AbstractAction("Refilter") {

            @Override
            public void actionPerformed(ActionEvent e) {
                FSODyeCalibration calibration = sortedDyeCalibrationsRef.selectedValue().get();
                
                FSODyeCalRefilterSettings refilterSettings =
                    new FSODyeCalRefilterSettings(calibration);
                
                Real32RunSettings realSettings =
                    model.value().get().real32Settings().get();
                FSODyeCalRefilterAnalysis analysis =
                    new FSODyeCalRefilterAnalysis(realSettings, refilterSettings);
                
                JView analysisView = FSODyeCalRefilterAnalysisViews.makeView(ReferenceDefault.create(Props.create(FSODyeCalRefilterAnalysis.class, "analysis", analysis)));
                
                JPanel panel = new JPanel(new BorderLayout());
                panel.setBorder(Borders.DLU4_BORDER);
                panel.add(analysisView.getComponent());
                panel.setMinimumSize(new Dimension(950, 250));
                panel.setPreferredSize(new Dimension(950, 250));
                JFrame frame = new JFrame("Refilter " + calibration.dye().get().name().get());
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.getContentPane().add(panel);
                frame.pack();
                frame.setVisible(true);
            }
            
        });
        
        // Rescale
        JButton rescale = new JButton(new AbstractAction(Messages.getString("Real32RunSettingsViewFactory.rescale_button")) { //$NON-NLS-1$
            @Override
            public void actionPerformed(ActionEvent e) {
                final FSODyeCalibration oldCal = sortedDyeCalibrationsRef.selectedValue().get();
                final FSODyeCalibration newCal = Real32Driver.updateDyeCalibration(oldCal);
                if(oldCal != newCal){
                    final Real32RunSettings settings = model.value().get().real32Settings().get();
                    settings.replaceDyeCalibration(oldCal, newCal);
                } else {
                    JOptionPane.showMessageDialog(
                            null, 
                            Messages.getString("Real32RunSettingsViewFactory.no_rescaling_necessary")  //$NON-NLS-1$
                    );                      
                }
            }
        });
        
        JButton rescaleAll = new JButton(new AbstractAction(Messages.getString("Real32RunSettingsViewFactory.rescale_all")) { //$NON-NLS-1$
            @Override
            public void actionPerformed(ActionEvent e) {
                for (final FSODyeCalibration oldCal : sortedDyeCalibrationsRef.value().get()) {
                    final FSODyeCalibration newCal = Real32Driver.updateDyeCalibration(oldCal);
                    final Real32RunSettings settings = model.value().get().real32Settings().get();
                    settings.replaceDyeCalibration(oldCal, newCal);
                }
            }
        });
        
        //Layout the button
        FormLayout buttonLayout = new FormLayout(
                "fill:0dlu:grow, pref, 3dlu, pref, 3dlu, pref, fill:0dlu:grow",
                (PCR.godModeEnabled() ? "pref, 3dlu, fill:50dlu:grow, 3dlu, pref, 3dlu, pref, 3dlu, pref" : "pref, 3dlu, fill:50dlu:grow, 3dlu, pref, 3dlu, pref")
                );
        // Seven columns: buttons sit in columns 2, 4 and 6, separated by 3dlu gaps, while the two
        // outer 0dlu growing columns share the spare width so the buttons stay centred. Rows hold
        // the label, then the table (at least 50dlu and growing), then buttons in rows 5 and 7,
        // with row 9 present only in god mode.
        DefaultFormBuilder buttonBuilder = new DefaultFormBuilder(buttonLayout);
        // The explanation label and the table scroller each span all seven columns through xyw(1,
        // row, 7).
        buttonBuilder.add(new JLabel(Messages.getString("Real32RunSettingsViewFactory.dye_view_explanation")), //$NON-NLS-1$
                          new CellConstraints().xyw(1, 1, 7));
        buttonBuilder.add(scroller,                            new CellConstraints().xyw(1, 3, 7));
        buttonBuilder.add(open,                                new CellConstraints().xy (2, 5));
        buttonBuilder.add(save,                                new CellConstraints().xy (4, 5));
        buttonBuilder.add(delete,                              new CellConstraints().xy (6, 5));
        // God mode fills row 7 with rename, reassign and update, and row 9 with the three
        // bulk-edit buttons. Otherwise row 7 holds rename, with the update button spanning columns
        // 4 to 6.
        if(PCR.godModeEnabled()){
            buttonBuilder.add(rename,                              new CellConstraints().xy (2, 7));
            buttonBuilder.add(changeId,                            new CellConstraints().xy (4, 7));
            buttonBuilder.add(update,                              new CellConstraints().xy (6, 7));
            buttonBuilder.add(convertToRSO,                        new CellConstraints().xy (2, 9));
            buttonBuilder.add(convertToFactory,                    new CellConstraints().xy (4, 9));
            buttonBuilder.add(removeRSOSpectra,                    new CellConstraints().xy (6, 9));
        } else {
            buttonBuilder.add(rename,                              new CellConstraints().xy (2, 7));
            buttonBuilder.add(update,                              new CellConstraints().xyw(4, 7, 3));
        }
        

        JPanel dyeCalibrationsButtonPanel = buttonBuilder.getPanel();
        // The button panel is wrapped in a titled group pane that reuses the dye calibrations
        // label from the table header.
        JPanel dyeCalibrationsPanel = ViewUtils.groupPane(Messages.getString("Real32RunSettingsViewFactory.dye_calibrations"), dyeCalibrationsButtonPanel); //$NON-NLS-1$
        ViewUtils.outerise(dyeCalibrationsPanel);
        
        //Hide the views if the checkbox is pressed
        final HidingView dyeCalibrationHidingView = new HidingView(displayCalibrations, true, dyeCalibrationsPanel);
        // The whole dye calibration group, title included, is tied to the true value of
        // displayCalibrations, so the checkbox shows or hides it as one unit.
        views.add(dyeCalibrationHidingView);
        
        
        // Set up the layout
        
        FormLayout settingsLayout = new FormLayout(
                "fill:150dlu:grow, 7dlu, fill:150dlu:grow",
                "fill:100dlu:grow"
                );
        // Two columns of at least 150dlu that share extra width, split by a 7dlu gap, in one row
        // of at least 100dlu that grows. Each append places a component and moves past the gap
        // column, so the optics group lands in column 1 and the dye group in column 3.
        DefaultFormBuilder settingsBuilder = new DefaultFormBuilder(settingsLayout);
        settingsBuilder.append(opticsSettingsPanel);
        settingsBuilder.append(dyeCalibrationHidingView.getComponent());
        JPanel settingsPanel = settingsBuilder.getPanel();
        
        ViewUtils.outerise(settingsPanel);
        ViewUtils.outerise(dyeCalibrationHidingView.getComponent());

        // The composite wraps every collected sub-view, including those from buildGodModePanel,
        // with settingsPanel as its single component.
        return new CompositeView<Object>(views, settingsPanel, false);
    }
    
    /**
     * Builds editors for the extra settings shown only in god mode. Each prop is an editable path
     * from ref through the run's settings, so edits write straight into Real32RunSettings. Every
     * editor is added to the caller's views list, and the panel comes back inside a scroll pane.
     */
    private static JComponent buildGodModePanel(Reference<? extends Real32Run> ref, List<View> views,Prop<Boolean> locked){
        final Prop<Boolean> normaliseIntensityValues = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toNormaliseIntensityValues);
        final Prop<Boolean> spectralCalibrationDisabled = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toSpectralCalibrationDisabled);
        final Prop<Boolean> integrateByRows = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toIntegrateByRows);
        final Prop<Integer> rowsIntegration = 
            PathPropBuilder.editableFromRef(Integer.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toRowsIntegration);
        final Prop<Boolean> noExcitation = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toNoExcitation);
        final Prop<Boolean> fullImages = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toFullImages);
        final Prop<Boolean> diagnostics = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toDiagnostics);
        final Prop<Boolean> keithley = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toKeithley);
        final Prop<String> keithleyAddress =
            PathPropBuilder.editableFromRef(String.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toKeithleyAddress);
        final Prop<Double> keithleyMaxResistance = 
            PathPropBuilder.editableFromRef(Double.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toKeithleyMaxResistance);
        final Prop<Boolean> hgar = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toHgAr);
        final Prop<Boolean> filterStepper = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toFilterStepper);
        final Prop<Boolean> useDark = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toUseDark);
        final Prop<Boolean> servoShutter = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toServoShutter);
        final Prop<Integer> vblank = 
            PathPropBuilder.editableFromRef(Integer.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toVblank);
        final Prop<Integer> meltDownsampleFactor = 
            PathPropBuilder.editableFromRef(Integer.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toMeltDownsampleFactor);
        final Prop<Boolean> disablePreheatBlock =
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toDisablePreheatBlock);
        final Prop<Boolean> separatePosNegAcquisitions = 
            PathPropBuilder.editableFromRef(Boolean.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toSeparatePosNegAcquisitions);
        final Prop<Integer> darkModulo =
            PathPropBuilder.editableFromRef(Integer.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toDarkModulo);
        final Prop<Integer> continuousDarkModulo = 
            PathPropBuilder.editableFromRef(Integer.class, ref)
            .via(Real32Run.toReal32Settings).to(Real32RunSettings.toContinuousDarkModulo);

        final BooleanPropCheckboxEditor normaliseIntensityValuesCheckbox = BooleanPropCheckboxEditor.create(
                normaliseIntensityValues,
                Props.create("normaliseIntensityValuesName", PropUtils.localisedName(
                        Real32RunSettingsViewFactory.class, "normaliseIntensityValues") 
                ));
        views.add(normaliseIntensityValuesCheckbox);
        final BooleanPropCheckboxEditor spectralCalibrationDisabledCheckbox = BooleanPropCheckboxEditor.create(
                spectralCalibrationDisabled,
                Props.create("spectralCalibrationDisabledName", PropUtils.localisedName(
                        Real32RunSettingsViewFactory.class, "spectralCalibrationDisabled") 
                ),locked);
        views.add(spectralCalibrationDisabledCheckbox);
        final BooleanPropCheckboxEditor integrateByRowsCheckbox = BooleanPropCheckboxEditor.create(
                integrateByRows,
                Props.create("integrateByRowsName", PropUtils.localisedName(
                        Real32RunSettingsViewFactory.class, "integrateByRows") 
                ),locked);
        views.add(integrateByRowsCheckbox);
        final BooleanPropCheckboxEditor noExcitationCheckbox = BooleanPropCheckboxEditor.create(
                noExcitation,
                Props.create("noExcitationName", PropUtils.localisedName(
                        Real32RunSettingsViewFactory.class, "noExcitation") 
                ),locked);
        views.add(noExcitationCheckbox);
        final BooleanPropCheckboxEditor fullImagesCheckbox = BooleanPropCheckboxEditor.create(
                fullImages,
                Props.create("fullImagesName", PropUtils.localisedName(
                        Real32RunSettingsViewFactory.class, "fullImages") 
                ),locked);
        views.add(fullImagesCheckbox);
        final BooleanPropCheckboxEditor diagnosticsCheckbox = BooleanPropCheckboxEditor.create(
                diagnostics,
                Props.create("diagnosticsName", PropUtils.localisedName(
                        Real32RunSettingsViewFactory.class, "diagnostics") 
                ),locked);
        views.add(diagnosticsCheckbox);
        final BooleanPropCheckboxEditor keithleyCheckbox = BooleanPropCheckboxEditor.create(
                keithley,
                Props.create("keithleyName", PropUtils.localisedName(
                        Real32RunSettingsViewFactory.class, "keithley") 
                ),locked);
        views.add(keithleyCheckbox);
        // The string prop gets a text field and the double prop a spinner made by createDouble;
        // the integer props further down get spinners made by createInteger.
        final StringPropTextFieldEditor keithleyAddressEditor =
            StringPropTextFieldEditor.create(keithleyAddress,locked);
        views.add(keithleyAddressEditor);
        final NumberPropSpinnerEditor keithleyMaxResistanceSpinner =
                NumberPropSpinnerEditor.createDouble(keithleyMaxResistance,locked);
        views.add(keithleyMaxResistanceSpinner);
        final BooleanPropCheckboxEditor hgarCheckbox = BooleanPropCheckboxEditor.create(
                hgar,
                Props.create("hgarName", PropUtils.localisedName(
                        Real32RunSettingsViewFactory.class, "hgar") 
                ),locked);
        views.add(hgarCheckbox);
        final BooleanPropCheckboxEditor filterStepperCheckbox = BooleanPropCheckboxEditor.create(
                filterStepper,
                Props.create("filterStepperName", PropUtils.localisedName(
                        Real32RunSettingsViewFactory.class, "filterStepper") 
                ),locked);
        views.add(filterStepperCheckbox);
        
        final BooleanPropCheckboxEditor servoShutterCheckbox = BooleanPropCheckboxEditor.create(
                servoShutter,
                Props.create("servoShutterName", PropUtils.localisedName(
                        Real32RunSettingsViewFactory.class, "servoShutter") 
                ),locked);
        views.add(servoShutterCheckbox);
        
        final BooleanPropCheckboxEditor useDarkCheckbox = BooleanPropCheckboxEditor.create(useDark,
                Props.create("useDarkName", PropUtils.localisedName(
                      Real32RunSettingsViewFactory.class,"useDark")), 
                        locked);
        views.add(useDarkCheckbox);
        final BooleanPropCheckboxEditor disablePreheatBlockCheckbox = BooleanPropCheckboxEditor.create(disablePreheatBlock,
                Props.create("disablePreheatBlockName", PropUtils.localisedName(
                      Real32RunSettingsViewFactory.class,"disablePreheatBlock")), 
                        locked);
        views.add(disablePreheatBlockCheckbox);
        final BooleanPropCheckboxEditor separatePosNegAcquisitionsCheckbox = BooleanPropCheckboxEditor.create(separatePosNegAcquisitions,
                Props.create("separatePosNegAcquisitionsName", PropUtils.localisedName(
                      Real32RunSettingsViewFactory.class,"separatePosNegAcquisitions")), 
                        locked);
        views.add(separatePosNegAcquisitionsCheckbox);
        // Integer spinners for the row-integration count, vblank, melt downsample factor and the
        // two dark modulo values, each taking locked as its lock prop.
        final NumberPropSpinnerEditor rowsIntegrationSpinner =
                NumberPropSpinnerEditor.createInteger(rowsIntegration,locked);
        views.add(rowsIntegrationSpinner);
        final NumberPropSpinnerEditor vblankSpinner =
            NumberPropSpinnerEditor.createInteger(vblank,locked);
        views.add(vblankSpinner);
        final NumberPropSpinnerEditor meltDownsampleFactorSpinner =
            NumberPropSpinnerEditor.createInteger(meltDownsampleFactor,locked);
        views.add(meltDownsampleFactorSpinner);
        final NumberPropSpinnerEditor darkModuloSpinner =
            NumberPropSpinnerEditor.createInteger(darkModulo,locked);
        views.add(darkModuloSpinner);
        final NumberPropSpinnerEditor continuousDarkModuloSpinner =
            NumberPropSpinnerEditor.createInteger(continuousDarkModulo,locked);
        views.add(continuousDarkModuloSpinner);
        
        // Uses the view system's standard three-column definition. append(component, 3) spans all
        // three columns for a checkbox, while append(String) followed by append(component) places
        // a label and its editor side by side.
        FormLayout debugModeLayout = new FormLayout(
                Views.getViewSystem().getStandard3ColumnDefinition()
        );
        DefaultFormBuilder godModeBuilder = new DefaultFormBuilder(debugModeLayout);
        // Append order is the on-screen order. Each append moves the builder's cursor along, and
        // the builder starts a new row when the current one is full.
        godModeBuilder.append(normaliseIntensityValuesCheckbox.getComponent(),3);
        godModeBuilder.append(spectralCalibrationDisabledCheckbox.getComponent(),3);
        godModeBuilder.append(integrateByRowsCheckbox.getComponent(),3);
        // Labels are localised names from this class's resources with a colon appended; the editor
        // appended next fills the rest of that row.
        godModeBuilder.append(PropUtils.localisedName(Real32RunSettingsViewFactory.class, "rowsIntegration")+":");
        godModeBuilder.append(rowsIntegrationSpinner.getComponent());
        godModeBuilder.append(noExcitationCheckbox.getComponent(), 3);
        godModeBuilder.append(fullImagesCheckbox.getComponent(), 3);
        godModeBuilder.append(diagnosticsCheckbox.getComponent(), 3);
        godModeBuilder.append(keithleyCheckbox.getComponent(), 3);
        godModeBuilder.append(PropUtils.localisedName(Real32RunSettingsViewFactory.class, "keithleyAddress")+":");
        godModeBuilder.append(keithleyAddressEditor.getComponent());
        godModeBuilder.append(PropUtils.localisedName(Real32RunSettingsViewFactory.class, "keithleyMaxResistance")+":");
        godModeBuilder.append(keithleyMaxResistanceSpinner.getComponent());
        godModeBuilder.append(hgarCheckbox.getComponent(), 3);
        godModeBuilder.append(filterStepperCheckbox.getComponent(), 3);
        godModeBuilder.append(useDarkCheckbox.getComponent(),3);
        godModeBuilder.append(servoShutterCheckbox.getComponent(),3);
        godModeBuilder.append(PropUtils.localisedName(Real32RunSettingsViewFactory.class, "vblank")+":");
        godModeBuilder.append(vblankSpinner.getComponent());
        godModeBuilder.append(PropUtils.localisedName(Real32RunSettingsViewFactory.class, "meltDownsampleFactor")+":");
        godModeBuilder.append(meltDownsampleFactorSpinner.getComponent());
        godModeBuilder.append(disablePreheatBlockCheckbox.getComponent(),3);
        godModeBuilder.append(separatePosNegAcquisitionsCheckbox.getComponent(),3);
        godModeBuilder.append(PropUtils.localisedName(Real32RunSettingsViewFactory.class, "darkModulo")+":");
        godModeBuilder.append(darkModuloSpinner.getComponent());
        godModeBuilder.append(PropUtils.localisedName(Real32RunSettingsViewFactory.class, "continuousDarkModulo")+":");
        godModeBuilder.append(continuousDarkModuloSpinner.getComponent());
        JPanel panel = godModeBuilder.getPanel();
        
        
        JScrollPane scroller = new JScrollPane(panel);
        // A 10x10 preferred size lets the growing row 11 of the god-mode optics layout set the
        // panel height, with scrolling when the settings do not fit.
        scroller.setPreferredSize(new Dimension(10, 10));
        
        return scroller;
    }
}
