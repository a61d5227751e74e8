/*
 * Shows a modal Swing dialog that gives the selected wells either a known quantity (one constant
 * value or a dilution series) or a control: none, a predefined control, or a custom control built
 * in the factory tab. The template Prop holds the assignment being edited. getValue copies it with
 * the quantity that getQuantity derives for each row. Both result tables read tableList, which
 * recalculates whenever the selection, the template or any quantity setting changes. makeDialog
 * must run before the dialog is shown; it refreshes the model's control lists and builds the Swing
 * tree only on its first call. The caller then reads result() once the modal dialog hides.
 */
package com.norratro.pcr.view.wells;

import com.norratro.pattern.Layout;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.wells.CqAndTmTAControlFactory;
import com.norratro.pcr.wells.CqAndTmTAControlFactoryView;
import com.norratro.pcr.wells.CqAndTmTAControlFactoryViewFactory;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetAssignment;
import com.norratro.pcr.wells.TargetType;
import com.norratro.pcr.wells.Well;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.View;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

public class StandardQuantityDialog implements ItemListener
{
    /**
     * Floor for the divisor in getQuantity. With a dilution factor below 1 the power shrinks
     * toward zero, e.g. 0.1^40 = 1E-40 is raised to 1E-32, so the result stays finite. A factor of
     * 0 at step 1 or more is clamped the same way, so there is no division by zero.
     */
    private static final double MIN_DILUTION_FACTOR = 1E-32;

    /**
     * Set by the Ok action, but only after its checks pass and the model has been updated.
     */
    public static final String OK = "OK";
    
    /**
     * Set by the Cancel action, which leaves the model untouched. Closing the window by other
     * means keeps the empty result.
     */
    public static final String CANCEL = "CANCEL";
    
    /**
     * Result is OK or CANCEL or ""
     */
    private String result = "";
    
    /**
     * The {@link JDialog} that is the "real" dialog
     */
    private JDialog dialog;
    
    /**
     * Source for selected indices
     */
    private final Prop<? extends CCollection<Integer>> wellIndicesProp;

    /**
     * The layout, possibly unknown
     */
    private final Reference<Layout> layoutReference;
    
    /**
     * The total well count, possibly unknown
     */
    private final Prop<Integer> wellCount;

    /**
     * The model to which the controls will be added
     */
    private final Reference<? extends SampleDataDefault> model;
    
    /**
     * Factory backing the "Custom controls" tab
     */
    private final CqAndTmTAControlFactory factory = new CqAndTmTAControlFactory();
    
    /**
     * The TAControl used in the edit, NonNull
     */
    private final Prop<TAControl> template = Props.editableChangeable(TAControl.class, "template", TargetAssignment.standard(0.0));

    /**
     * The three choices share controlButtonGroup with one generated button per predefined control,
     * and itemStateChanged turns each selection into a new template. Only existingControl and
     * newControl are also passed to the custom-control view.
     */
    private final JRadioButton existingControl = new JRadioButton("Existing control", false);
    private final JRadioButton newControl = new JRadioButton("New control", false);
    /**
     * Starts selected, and makeDialog selects it again on every call. buildExistingControlsPanel
     * moves it to the end of the predefined list, because a Swing component has only one parent.
     */
    private final JRadioButton noControl = new JRadioButton("No control", true);

    /**
     * Holds the three fixed buttons plus the predefined-control buttons, so at most one of them is
     * selected at a time.
     */
    private final ButtonGroup controlButtonGroup = new ButtonGroup();
    
    /**
     * Custom controls of the model
     */
    private final Prop<CList<TAControl>> existingCustomControlsList = Props.editableList(TAControl.class, "existingCustomControlsList");
    
    /**
     * Predefined controls of the model
     */
    private final Prop<CList<TAControl>> existingDefaultControlsList = Props.editableList(TAControl.class, "existingDefaultControlsList");
    
    /**
     * The panel that will hold the existing controls
     */
    private final JPanel existingControlsPanel = new JPanel(new GridLayout(0,1));
    
    /**
     * Use a constant value
     */
    private final JRadioButton constantButton = new JRadioButton("Constant", true);
    
    /**
     * Use a dilution series
     */
    private final JRadioButton seriesButton = new JRadioButton("Dilution series", false);
    
    /**
     * Keeps constant and series mutually exclusive. buildStandardPanel fills it on the first
     * makeDialog call.
     */
    private final ButtonGroup constantOrSeriesButtonGroup = new ButtonGroup();
    
    /**
     * Whether series is "locked" (i.e. not editable)
     */
    private final Prop<Boolean> seriesLocked = Props.editable("seriesLocked", true);
    
    /**
     * Whether constant is "locked" (i.e. not editable)
     */
    private final Prop<Boolean> constantLocked = Props.editable("constantLocked", false);
    
    /**
     * Quantity of the first well
     */
    private final Prop<Double> quantity = Props.editable("quantity", 1.0);
    
    /**
     * Dilution factor between wells
     */
    private final Prop<Double> dilutionFactor = Props.editable("dilutionFactor", 2.0);
    
    /**
     * Number of replicates of wells with the same quantity
     */
    private final Prop<Integer> replicates = Props.editable("replicates", 1);
    
    /**
     * Wraps every editor and table view created in makeDialog together with the card component. It
     * is created once, along with the dialog.
     */
    private CompositeView<JComponent> cv;
    
    /**
     * Current selected control in the list of existing controls.
     */
    private Prop<TAControl> selectedExistingControl;
    
    /**
     * Well indices shown in the {@link SingleSelectionListTableView}
     */
    private final Prop<CList<Integer>> tableList;
    
    /**
     * JLabel icon and header
     */
    private JLabel titleLabel;
    
    /**
     * Control description
     */
    private JLabel descrLabel;

    /**
     * Reacts to changes of the standard quantity settings
     */
    private final TaskExecutor t1;
    
    /**
     * Reacts to changes of the control factory
     */
    private final TaskExecutor t2;
    
    /**
     * @param dilution the dilution level of the target assignment to retrieve
     * @return the {@link TAControl} with the specified dilution level
     */
    public TAControl getValue(int dilution)
    {
        // The template itself is not changed. Each row gets its own copy, differing only in
        // quantity, so a control keeps its name and type across the rows.
        return template.get().makeCopyWithChangedQuantity(getQuantity(dilution));
    }
    
    /**
     * @param dilution the dilution level of the target assignment to retrieve
     * @return the value of the dilution
     */
    public double getQuantity(int dilution)
    {
        // Constant mode gives every row the same quantity. Series mode divides the quantity by
        // dilutionFactor^(dilution / replicates) using integer division. Example: quantity 1.0,
        // factor 2.0, replicates 3 gives rows 0–2 = 1.0, rows 3–5 = 0.5 and row 6 = 0.25. If
        // neither button is selected, the result is 0.
        if (constantButton.isSelected())
        {
            return quantity.get();
        }
        else if (seriesButton.isSelected())
        {
            int rep = replicates.get();
            // Replicates below 1 are treated as 1, so the integer division below cannot throw on
            // zero or produce negative steps.
            if (rep < 1)
            {
                rep = 1;
            }
            
            // Truncating division groups consecutive rows into blocks of rep wells that share one
            // dilution step.
            int nDilutions = dilution / rep;
            // With dilution 0 the exponent is 0, and Math.pow returns 1, so the first block always
            // gets the full quantity.
            double factor = Math.pow(dilutionFactor.get(), nDilutions);
            if (factor < MIN_DILUTION_FACTOR)
            {
                factor = MIN_DILUTION_FACTOR;
            }
            return quantity.get() / factor;
        }
        else
        {
            return 0;
        }
    }

    /**
     * @param wellIndicesProp Source for selected indices
     * @param layoutReference The layout, possibly unknown
     * @param wellCount The total well count, possibly unknown
     * @param model The {@link SampleDataDefault} to which the controls will be added
     */
    public StandardQuantityDialog(
            Prop<? extends CCollection<Integer>> wellIndicesProp,
            Reference<Layout> layoutReference,
            Prop<Integer> wellCount,
            Reference<? extends SampleDataDefault> model)
    {
        this.wellIndicesProp = wellIndicesProp;
        this.layoutReference = layoutReference;
        this.wellCount = wellCount;
        this.model = model;
        
        // Content is just the selected well indices in iteration order. The other dependencies
        // only force a recalculation, so both tables redraw their quantity column when any
        // quantity setting or the template changes.
        this.tableList = Props.calculatedListOn(
                Integer.class, 
                "tableList", 
                this.wellIndicesProp,
                template,
                quantity,
                dilutionFactor,
                replicates,
                seriesLocked,
                constantLocked)
            .returning(new Source<List<Integer>>()
            {
                @Override
                public List<Integer> get() throws NoInstanceAvailableException
                {
                    // A fresh list is built each time; the selection collection itself is never
                    // handed to the table.
                    List<Integer> tableIndices = new LinkedList<Integer>();
                    for (Integer well : wellIndicesProp.get())
                    {
                        tableIndices.add(well);
                    }
                    return tableIndices;
                }
            });
        
        // Editing the quantity, dilution factor or replicates means the user wants a known
        // quantity. So any non-standard control choice is dropped in favour of "No control".
        this.t1 = new TaskExecutor(BuildTask.on(quantity, dilutionFactor, replicates)
                .withResponse(new CancellableResponse()
        {
            @Override
            public void respond(AtomicBoolean cancelled)
            {
                //Falls back to no control if the template is not a standard
                ensureTemplateIsStandard();
            }
        }));
        
        // Rebuilt with quantity 0.0, because getValue supplies the real quantity per row. A
        // factory edit does not overwrite a predefined-control or no-control choice.
        this.t2 = new TaskExecutor(BuildTask.on(factory).withResponse(new CancellableResponse()
        {
            @Override
            public void respond(AtomicBoolean cancelled)
            {
                //Rebuilds the template from the factory when editing a control
                if (existingControl.isSelected() || newControl.isSelected())
                    template.set(factory.build(0.0));
            }
        }));
    }

    /**
     * Fills the "Predefined controls" tab with the predefined controls.
     */
    private void buildExistingControlsPanel()
    {
        // Cleared first so that repeated makeDialog calls show only the current predefined
        // controls, not duplicates.
        existingControlsPanel.removeAll();
        for (TAControl control : existingDefaultControlsList.get())
        {
            // This local variable hides the field of the same name. The button text is the control
            // name, and itemStateChanged matches on that text to find the control again.
            JRadioButton existingControl = new JRadioButton(control.name().get());
            existingControlsPanel.add(existingControl);
            existingControl.addItemListener(this);
            controlButtonGroup.add(existingControl);
        }
        // Adding noControl here takes it out of any earlier parent, so it always ends up last in
        // this list.
        existingControlsPanel.add(noControl);
    }
    
    /**
     * Builds a read-only, two-column table over tableList: the well name, then the assignment
     * getValue computes for that row's position. makeDialog and buildStandardPanel each create
     * one, and both observe the same list.
     */
    private SingleSelectionListTableView<Integer> makeResultTable()
    {
        SingleSelectionListTableView<Integer> resultTable =
                SingleSelectionListTableView.create(
                        Integer.class,
                        tableList, 
                        new TableRowView<Integer>()
        {
            @Override
            public int getColumnCount()
            {
                return 2;
            }

            @Override
            public boolean isEditable(Integer w, int column)
            {
                // Nothing is editable, which is why setColumn and the listener methods below are
                // empty.
                return false;
            }
            
            @Override
            public Class<?> getColumnClass(int columnIndex)
            {
                if (columnIndex == 0)
                {
                    return String.class;
                }
                else if (columnIndex == 1)
                {
                    return TAControl.class;
                }
                else
                {
                    return null;
                }
            }

            @Override
            public String getColumnName(int column)
            {
                if (column == 0)
                {
                    return "Well";
                }
                else if (column == 1)
                {
                    return "Assigned quantity or control";
                }
                else
                {
                    return null;
                }
            }
            
            
            @Override
            public Object getColumn(Integer index, int column)
            {
                if (column == 0)
                {
                    // Needs both the layout and the well count to be known; position maps a well
                    // index to a named plate position.
                    return layoutReference.value().get()
                        .position(index, wellCount.get()).name();
                }
                else if (column == 1)
                {
                    // The row's position in tableList is its dilution step. For selected wells [5,
                    // 9, 12] in series mode, well 5 gets step 0, well 9 step 1 and well 12 step 2.
                    // indexOf returns the first occurrence.
                    return getValue(tableList.get().indexOf(index));
                }
                else
                {
                    return null;
                }
            }

            @Override
            public void setColumn(Integer object, int column, Object value)
            {
            }

            @Override
            public void addListener(TableRowViewListener l)
            {
            }

            @Override
            public void removeListener(TableRowViewListener l)
            {
            }

            @Override
            public void dispose()
            {
            }
        });

        // The assignment column uses scientific notation with up to six fraction digits, e.g. 0.25
        // renders as "2.5E-1".
        resultTable.setDefaultRenderer(TAControl.class, 
                new IconAndHTMLCellRenderer(new TargetAssignmentRenderer(new DecimalFormat("0.######E0"))));

        return resultTable;
    }
    
    /**
     * Selects "No control" if the template is not a standard. 
     */
    protected void ensureTemplateIsStandard()
    {
        // Called from the t1 response and from the constant/series listener. Selecting "No
        // control" triggers itemStateChanged, which resets the template to a standard.
        if (!template.get().type().get().equals(TargetType.STANDARD))
        {
            noControl.setSelected(true);
        }
    }
    
    /**
     * Adds every editor and the table it creates to views, so the caller's CompositeView manages
     * them. The form has eleven columns and the rows 1, 3, 5, 7 and 9 separated by gaps. Each
     * editor spans columns 3 to 11.
     */
    private JComponent buildStandardPanel(List<View> views)
    {
        FormLayout layout = new FormLayout(
                //columns
                "right:pref:none, $lcgap,pref:grow,$lcgap,right:pref:none, $lcgap,pref:grow,$lcgap,right:pref:none, $lcgap,pref:grow",
                //rows
                "pref, 3dlu,pref, 3dlu,pref, 3dlu, pref, 3dlu, pref");
        
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        CellConstraints cc = new CellConstraints();
        
        // Called only from the one-time block of makeDialog, so the buttons join the group once.
        constantOrSeriesButtonGroup.add(constantButton);
        constantOrSeriesButtonGroup.add(seriesButton);
        
        builder.add(constantButton, new CellConstraints(1, 1,
                CellConstraints.LEFT, CellConstraints.DEFAULT));
        
        //Add an item listener to set the locked values
        ItemListener constantOrSeriesListener = new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // Switching between constant and series counts as choosing a known quantity, so a
                // non-standard control is dropped first.
                ensureTemplateIsStandard();
                if (constantButton.isSelected() && constantLocked.get())
                {
                    constantLocked.set(false);
                }
                if (!constantButton.isSelected() && !constantLocked.get())
                {
                    constantLocked.set(true);
                }
                if (seriesButton.isSelected() && seriesLocked.get())
                {
                    seriesLocked.set(false);
                }
                if (!seriesButton.isSelected() && !seriesLocked.get())
                {
                    seriesLocked.set(true);
                }
            }
        };
        seriesButton.addItemListener(constantOrSeriesListener);
        constantButton.addItemListener(constantOrSeriesListener);
        
        // The constant editor and the initial-quantity editor are bound to the same quantity Prop,
        // so both always show the same value.
        NumberPropSpinnerEditor<Double> quantityConstant =
                NumberPropSpinnerEditor.createDouble(quantity, constantLocked);
        views.add(quantityConstant);
        NumberPropSpinnerEditor<Double> quantityStart =
                NumberPropSpinnerEditor.createDouble(quantity, seriesLocked);
        views.add(quantityStart);
        NumberPropSpinnerEditor<Double> dilutionFactorEditor =
                NumberPropSpinnerEditor.createDouble(dilutionFactor, seriesLocked);
        views.add(dilutionFactorEditor);
        NumberPropSpinnerEditor<Integer> replicatesEditor =
                NumberPropSpinnerEditor.createInteger(replicates, seriesLocked);
        views.add(replicatesEditor);
        
        //Initialization of constant controls
        builder.add(quantityConstant.getComponent(),
                cc.xyw(3, 1, 9));
        
        builder.add(seriesButton,
                new CellConstraints(1, 3,  
                CellConstraints.LEFT, CellConstraints.DEFAULT));
        
        builder.add(new JLabel("Initial quantity"), cc.xy(1, 5));
        builder.add(quantityStart.getComponent(),
                cc.xyw(3, 5, 9));

        builder.add(new JLabel("Dilution factor"), cc.xy(1, 7));
        builder.add(dilutionFactorEditor.getComponent(),
                cc.xyw(3, 7, 9));
        
        builder.add(new JLabel("Replicates"), cc.xy(1, 9));
        builder.add(replicatesEditor.getComponent(),
                cc.xyw(3, 9, 9));
        
        // This second table also reads tableList, so the standard card shows the rows that the
        // current settings produce.
        SingleSelectionListTableView<Integer> resultTable = makeResultTable();
        views.add(resultTable);
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(builder.getPanel(), BorderLayout.NORTH);
        panel.add(new JScrollPane(resultTable.getComponent()), BorderLayout.CENTER);
     
        return panel;
    }
    
    /**
     * Resets the result, then copies the model's controls into the custom and predefined lists and
     * rebuilds the predefined buttons. The window is built only on the first call; every call ends
     * by selecting "No control".
     */
    @SuppressWarnings("serial")
    public JDialog makeDialog()
    {
        //Resetting result
        result = "";
        
        System.out.println("swing thread: " + SwingUtilities.isEventDispatchThread()); //debug
        
        //Fill the existingCustomControlsList list of controls with the information
        //from the model.
        Props.acquire();
        // The reads and list replacements happen between Props.acquire and Props.release. The
        // release sits in finally so it also runs when an exception is thrown.
        try
        {
            List<TAControl> customControlsList = new LinkedList<TAControl>();
            List<TAControl> defaultControlsList = new LinkedList<TAControl>();
            for (TAControl control : model.value().get().controls().get())
            {
                // isCustomControl decides the list: custom controls feed the factory view, and the
                // others become predefined radio buttons.
                if (control.isCustomControl())
                {
                    customControlsList.add(control);
                }
                else
                {
                    defaultControlsList.add(control);
                }
                System.out.println("Replacing lists");//debug
                existingCustomControlsList.get().replace(customControlsList);
                existingDefaultControlsList.get().replace(defaultControlsList);
            }
        }
        finally
        {
            Props.release();
        }
        System.out.println("Building panel");//debug
        //Build the list of existing controls
        buildExistingControlsPanel();
        System.out.println("Done");//debug
        // Later calls reuse this dialog and its views. Only the lists, the predefined buttons and
        // the selection are refreshed.
        if (dialog == null)
        {
            // Registered inside this block so that repeated makeDialog calls do not add duplicate
            // listeners or group memberships.
            existingControl.addItemListener(this);
            newControl.addItemListener(this);
            noControl.addItemListener(this);
            
            controlButtonGroup.add(existingControl);
            controlButtonGroup.add(newControl);
            controlButtonGroup.add(noControl);
            
            List<View> views = new LinkedList<View>();
            
            dialog = new JDialog();
            dialog.setTitle("Known quantity and controls");
            // Because the dialog is modal, the caller's setVisible(true) blocks until Ok or Cancel
            // hides it. After that, result() can be read.
            dialog.setModal(true);
            dialog.setSize(800,450);

            //custom control card panel
            CqAndTmTAControlFactoryView factoryView = 
                CqAndTmTAControlFactoryViewFactory.makeView(
                    ReferenceDefault.create(Props.create(CqAndTmTAControlFactory.class, "factory", factory)),
                    existingCustomControlsList,
                    existingDefaultControlsList,
                    existingControl,
                    newControl);
            views.add(factoryView);
            // Tracks the control picked in the custom tab. Ok uses it to find which model entry to
            // replace.
            selectedExistingControl = factoryView.getSelectedExistingControl();
            
            /**
             * Panel with existing controls.
             */
            JPanel existingControlsBorder = new JPanel(new GridLayout(1,2));
            
            JPanel controlRadioButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            controlRadioButtons.add(existingControlsPanel);

            existingControlsBorder.add(controlRadioButtons);
            
            JPanel controlDescriptionBorder = new JPanel(new BorderLayout());
            titleLabel = new JLabel();
            descrLabel = new JLabel();
            
            controlDescriptionBorder.add(titleLabel, BorderLayout.NORTH);
            controlDescriptionBorder.add(descrLabel, BorderLayout.CENTER);
            
            JPanel existingControlsPanelBorder = new JPanel(new BorderLayout());
            existingControlsPanelBorder.add(controlDescriptionBorder, BorderLayout.NORTH);
            
            existingControlsBorder.add(existingControlsPanelBorder);

            JPanel existingControlPanel = new JPanel(new BorderLayout());
            existingControlPanel.add(existingControlsBorder, BorderLayout.NORTH);
            
            SingleSelectionListTableView<Integer> resultTable =
                    makeResultTable();
            existingControlPanel.add(new JScrollPane(resultTable.getComponent()));
            views.add(resultTable);
            
            // The card order sets the tab order: known quantity, predefined controls, custom
            // controls.
            List<CardComponent> cardPanels = new LinkedList<CardComponent>();
            JComponent standardPanel = buildStandardPanel(views);
            cardPanels.add(new CardComponent(standardPanel, "Known quantity"));
            cardPanels.add(new CardComponent(existingControlPanel, "Predefined controls"));
            cardPanels.add(new CardComponent(factoryView.getComponent(), "Custom controls"));
            
            JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 10));

            buttons.add(new JButton(new AbstractAction("Ok")
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A new control must have a non-empty name. On failure the dialog stays open
                    // and result is not set.
                    if (newControl.isSelected()) //a new empty control will be created
                    {
                        if (template.get().name().get().isEmpty())
                        {
                            JOptionPane.showMessageDialog(dialog, 
                                    "Name should not be empty.", 
                                    "New control",
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // Adds the template object itself, not a copy, to the model's controls.
                        model.value().get().controls().get().add(template.get());
                    }
                    else if (existingControl.isSelected()) //the existing control will be modified
                    {
                        System.out.println("Attempting to edit existing control");//debug
                        //Verify that a name is entered
                        if (template.get().name().get().isEmpty())
                        {
                            JOptionPane.showMessageDialog(dialog, 
                                    "Name should not be empty.", 
                                    "New control",
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // Both values are read before the model is changed. The local newControl
                        // hides the radio button field inside this block.
                        TAControl oldControl = selectedExistingControl.get();
                        TAControl newControl = template.get();
                        
                        //Replace the control in the model.
                        int index = model.value().get().controls().get()
                            .indexOf(oldControl);
                        model.value().get().controls().get()
                            .set(index, newControl);
                        
                        //Each well is scanned for the old TAControl, and, if the
                        //name is the same, the new control with the same quantity
                        //replaces it.
                        int i = 0;
                        Props.acquire();
                        try
                        {
                            // Controls are matched by name, not by identity. Each matching entry
                            // becomes a copy of the new control that keeps that well's own
                            // quantity. A complete new map is built, and the well's targets are
                            // replaced only if something matched. A TreeMap without a comparator
                            // requires PCRTarget keys to be Comparable.
                            for (Well well : model.value().get().wells().get())
                            {
                                Map<PCRTarget, TAControl> targetsMap = new TreeMap<PCRTarget, TAControl>();
                                boolean hasOldControl = false;
                                for (Map.Entry<PCRTarget, TAControl> entry : well.targets().get().entrySet())
                                {
                                    if (entry.getValue().name().get().equals(oldControl.name().get()))
                                    {
                                        //the control in the well will be replaced with the new choice
                                        System.out.println("Changing in " + i + " from " +
                                                oldControl.name().get() + " to " +
                                                newControl.name().get());//debug
                                        targetsMap.put(entry.getKey(),
                                                newControl.makeCopyWithChangedQuantity(
                                                        entry.getValue().quantity().get()));
                                        hasOldControl = true;
                                    }
                                    else
                                    {
                                        targetsMap.put(entry.getKey(), entry.getValue());
                                    }
                                }
                                if (hasOldControl)
                                {
                                    well.targets().get().replace(targetsMap);
                                }
                                i++;
                            }
                        }
                        finally
                        {
                            Props.release();
                        }
                        
                    }
                    // Reached for every selection once the checks pass. For "No control" and
                    // predefined choices the model is not changed here; the caller applies the
                    // assignments via getValue.
                    result = OK;
                    dialog.setVisible(false);
                }
            }));

            buttons.add(new JButton(new AbstractAction("Cancel")
            {
                public void actionPerformed(ActionEvent e)
                {
                    result = CANCEL;
                    dialog.setVisible(false);
                }
            }));

            // The button panel is centred below the cards.
            JComponent cardComponent = CardsBuilder.build(
                    cardPanels, 
                    ViewUtils.centeredOnPanel(buttons, null));
            
            cardComponent.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        
            cv = new CompositeView<JComponent>(views, cardComponent, false);
            dialog.getContentPane().add(cv.getComponent());
            dialog.setLocationRelativeTo(null);
        }

        // Every opening starts from "No control". If the selection changes, itemStateChanged
        // resets the template to a standard of quantity 0.
        noControl.setSelected(true);

        return dialog;
    }

    /**
     * @return Result is OK or CANCEL or ""
     */
    public String result()
    {
        return result;
    }

    /**
     * The event state is not checked, so this runs for deselection as well as selection. The
     * labels are cleared every time and filled only when a predefined control matches. titleLabel
     * and descrLabel are created in makeDialog.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        titleLabel.setIcon(null);
        titleLabel.setText("");
        descrLabel.setText("");
        if (e.getSource() == noControl)
        {
            // Quantity 0 is only a placeholder; getValue replaces it per row.
            template.set(TargetAssignment.standard(0D));
        }
        else if (e.getSource() == newControl)
        {
            // New and existing control both start from whatever the factory currently holds.
            template.set(factory.build(0D));
        }
        else if (e.getSource() == existingControl)
        {
            template.set(factory.build(0D));
        }
        else
        {
            //A predefined control was chosen; show its details
            JRadioButton selected = (JRadioButton)e.getSource();
            String name = selected.getText();
            // The first predefined control whose name equals the button text wins, so two controls
            // with the same name cannot be told apart.
            for (TAControl control : existingDefaultControlsList.get())
            {
                if (control.name().get().equals(name))
                {
                    template.set(control);
                    titleLabel.setIcon(control.illustration().get());
                    titleLabel.setText("<html><b>" + name + "</b></html>");
                    descrLabel.setText("<html>" + control.description().get()
                            + "</html>");
                    break;
                }
            }
        }
    }

}
