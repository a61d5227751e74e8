/*
 * Builds the editing view for a dye calibration refilter analysis. The constructor sets up a
 * scatter graph whose series come from the analysis result, with zoom and series tooltips. The
 * first call to getMainView then adds dye info and filter editors and two buttons: one exports the
 * current calibration to a file, the other puts it into the run's dye calibrations. It lays all of
 * this out as two card panels side by side. The views list is shared: the constructor adds the
 * graph, buildMainView adds the editors, and the finished CompositeView holds them all without
 * disposing them.
 */
package com.norratro.pcr.driver.impl.real.view;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.PCR;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.driver.impl.real.FSODyeCalRefilterAnalysis;
import com.norratro.pcr.driver.impl.real.FSODyeCalRefilterResult;
import com.norratro.pcr.driver.impl.real.FSODyeCalRefilterSettings;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.tornetro.collection.CMap;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.axis.AxisStyler;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterGraphActions;
import org.tornetro.graph.scatter.ScatterGraphDataSource;
import org.tornetro.graph.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.scatter.ScatterGraphTooltipRenderer;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.properties.Prop;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropDefault;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.impl.CompositeView;

/**
 * Factory methods for {@link JView}s relating to {@link FSODyeCalRefilterAnalysis}.
 */
public class FSODyeCalRefilterAnalysisViews
{
    /** Stateless {@link JViewSource} */
    private static final JViewSource<FSODyeCalRefilterAnalysis> SOURCE =
        new JViewSource<FSODyeCalRefilterAnalysis>() {
            // Each call constructs a new FSODyeCalRefilterAnalysisViews, so no graph or editor
            // state is shared between the views it returns.
            @Override public JView get(Reference<? extends FSODyeCalRefilterAnalysis> ref) {
                return makeView(ref); }};
    
    private JPanel graphComponent;
    private JComponent wellDisplay;
    /**
     * Collects the graph view from the constructor and the two editor views from buildMainView,
     * and is handed to the main CompositeView.
     */
    private List<View> views;
    /**
     * Stays null until the first getMainView call builds it, and is then reused.
     */
    private JView mainView;
    private final Reference<? extends FSODyeCalRefilterAnalysis> model;
    
    private ScatterGraphView graphView;
    private ScatterGraphDataSource graphReference;
    
    /**
     * @return A stateless {@link JViewSource} to make a view
     * for a {@link FSODyeCalRefilterAnalysis}
     */
    public static final JViewSource<FSODyeCalRefilterAnalysis> source()
    {
        return SOURCE;
    }
    
    /**
     * Make a {@link JView} to edit a {@link FSODyeCalRefilterAnalysis}
     * 
     * @param calAnalysisRef reference to the analysis to edit
     * @return the instance
     */
    public static JView makeView(Reference<? extends FSODyeCalRefilterAnalysis> calAnalysisRef)
    {
        // Each call builds a fresh graph, data source and props, but only the main view reaches
        // the caller.
        return new FSODyeCalRefilterAnalysisViews(calAnalysisRef).getMainView();
    }
    
    /**
     * Construct
     * @param model the model
     */
    public FSODyeCalRefilterAnalysisViews(Reference<? extends FSODyeCalRefilterAnalysis> model)
    {
        this.model = model;
        // To hold sub-views
        views = new LinkedList<View>();
        
        // Set of wells
        SetProp<Integer> wellIndices = SetPropDefault.create(Integer.class, "wellIndices");
        // Set which we don't include in undo
        wellIndices.get().features().putMetadata("Do not undo");
        
        // The result prop follows the referenced analysis to its result, and the calculation turns
        // that result into the plotted series.
        Prop<FSODyeCalRefilterResult> resultProp =
            Props.fromRef(FSODyeCalRefilterResult.class, model)
                .to(FSODyeCalRefilterAnalysis.toResult);
        RefilterSeriesCalculation calculation =
            new RefilterSeriesCalculation(resultProp);
        
        // Set up the graph settings model
        GraphSettings settings = new GraphSettings(wellIndices);
        // Turns on quality rendering and sets the message the graph uses for null data.
        settings.quality().set(true);
        settings.nullData().set(PCR.standardAnalysisEmptyDataMessage());
        // Name the axes
        AxisStyler xStyler = settings.xStyle().get();
        xStyler.axisTitle().set("Wavelength (nm)");
        AxisStyler yStyler = settings.yStyle().get();
        yStyler.axisTitle().set("Intensity");
        // Pad the axes
        settings.xAxis().get().setPadding(0.05);
        settings.yAxis().get().setPadding(0.05);
        
        // The one data source is shared by the graph view, the zoom actions and the tooltips, so
        // all three work on the same settings and series.
        graphReference =
            new ScatterGraphDataSourceDefault(settings, calculation);
        graphView = new ScatterGraphView(graphReference, true);
        // Allow zooming etc.
        ScatterGraphActions.enableZoom(graphReference, graphView);
        
        // Registering the graph here lets the main CompositeView hold it alongside the editors.
        views.add(graphView);
        // The component for the graph
        graphComponent = new JPanel(new BorderLayout());
        graphComponent.add(graphView.getComponent());
        
        // Tooltips take two steps: a point is mapped to its series id, and the id is rendered as a
        // one-row table headed "Series" that holds the name seriesName gives for that id.
        TextRenderer renderer =
            TooltipHelp.transform(new Transformer<ScatterData, Integer>()
            {
                @Override
                public Integer transform(ScatterData input)
                {
                    return input.id();
                }
            }, 
            TooltipHelp.renderer(Arrays.asList("Series"), new Transformer<Integer, Iterable<Object>>()
                {
                    @Override
                    public Iterable<Object> transform(Integer input)
                    {
                        List<Object> data = new ArrayList<Object>();
                        data.add(RefilterSeriesCalculation.seriesName(input));
                        return data;
                    }
                }));
        
        ScatterGraphActions.enableTooltips(graphView, graphReference,
            new ScatterGraphTooltipRenderer(renderer, settings));
    }
    
    /**
     * @return the {@link ScatterGraphView} used
     */
    public ScatterGraphView getGraphView()
    {
        return graphView;
    }
    
    /**
     * @return the {@link ScatterGraphDataSource} used
     */
    public ScatterGraphDataSource getGraphReference()
    {
        return graphReference;
    }
    
    /**
     * @return The main view
     */
    public JView getMainView()
    {
        // buildMainView appends to the shared views list, so this guard ensures it runs once and
        // every later call returns the same CompositeView.
        if (mainView == null)
        {
            buildMainView();
        }
        return mainView;
    }
    
    /**
     * @return The component showing the graph
     */
    public JComponent getGraphComponent()
    {
        return graphComponent;
    }
    
    /**
     * @return the call component
     */
    public JComponent getCallComponent()
    {
        return wellDisplay;
    }
    
    /**
     * Builds the main view
     */
    private void buildMainView()
    {
        // Make sub views
        Reference<FSODyeCalRefilterSettings> settingsRef =
            PathPropBuilder.fromRef(FSODyeCalRefilterSettings.class, model).toRef(FSODyeCalRefilterAnalysis.toSettings);
        
        // The settings reference follows the analysis reference to its settings, and both editors
        // are built on it.
        JView dyeInfoView = makeDyeInfoView(settingsRef);
        views.add(dyeInfoView);
        
        JView filterView = makeFilterView(settingsRef);
        views.add(filterView);
        
        // Create buttons
        GeneralConfig cfg = PCR.getGeneralConfig().get();
        // Resolves the configured default project directory to a File, which is passed to the
        // export action.
        File defaultDir = cfg.pathAsFile(cfg.defaultProjectDirectory().get());
        // The only saver offered is the FSODyeCalibration file saver.
        List calibrationSavers = new LinkedList();
        calibrationSavers.add(FSODyeCalibration.fileSaver());
        
        // Obtain calibration from analysis
        Source<FSODyeCalibration> calibrationSource = new Source<FSODyeCalibration>()
        {
            @Override
            public FSODyeCalibration get() throws NoInstanceAvailableException
            {
                // Reads the analysis when the source is asked for a value, so an export uses the
                // result current at that moment. When there is no result, it throws
                // NoInstanceAvailableException instead of returning null.
                FSODyeCalRefilterAnalysis analysis = model.value().get();
                FSODyeCalRefilterResult result = analysis.result().get();
                // Throw exception if no current calibration result available
                if (result != null)
                {
                    return result.fsoDyeCalibration().get();
                }
                else
                {
                    throw new NoInstanceAvailableException("No current calibration result");
                }
                
            }
        };
        
        // Find the file name based on the dye's name
        Transformer<FSODyeCalibration, String> fileNameTransform =
            new Transformer<FSODyeCalibration, String>()
            {
                @Override
                public String transform(FSODyeCalibration input)
                {
                    // The suggested export name is the calibration dye's name.
                    return input.dye().get().name().get();
                }
            };
            
        // Exports whatever calibrationSource yields at that moment, using the saver list, default
        // directory and dye-name transform built above.
        SaveAsFromSourceAction<FSODyeCalibration> exportAsAction =
            new SaveAsFromSourceAction<FSODyeCalibration>(calibrationSavers, calibrationSource,
                "Export Calibration To File", SaveAsFromSourceAction.defaultIcon(),
                "Export Calibration To File", -1,
                defaultDir, null, false, fileNameTransform);
        // Calibration export button
        JButton exportCalButton = new JButton(exportAsAction);
        
        // Add calibration to current run button
        JButton useCalButton = new JButton(new AbstractAction("Use Calibration in Current Run") {
            @Override public void actionPerformed(ActionEvent e)
            {
                // The result is read at click time, so this button acts on the result current when
                // it is pressed.
                FSODyeCalRefilterAnalysis analysis = model.value().get();
                FSODyeCalRefilterResult result = analysis.result().get();
                if (result != null)
                {
                    FSODyeCalibration cal =
                        result.fsoDyeCalibration().get();
                    // Stores the calibration in the run settings' dye calibration map, keyed by
                    // the calibration's own dye.
                    CMap<Dye, FSODyeCalibration> runCals = model.value().get().runSettings().dyeCalibrations().get();
                    runCals.put(cal.dye().get(), cal);
                    // With a null parent, JOptionPane shows the confirmation over its default
                    // frame rather than over this view.
                    JOptionPane.showMessageDialog(null,
                        "Dye calibration for " + cal.dye().get().name().get()
                        + " set for this run");
                }
                else
                {
                    // Show message if no current calibration available
                    JOptionPane.showMessageDialog(null,
                        "No current calibration result");
                }
            }});
                
        // Place the buttons in a panel
        JPanel buttonView = new JPanel();
        buttonView.add(exportCalButton);
        buttonView.add(useCalButton);
        
        
        // Lay out the settings cards and the graph card side by side
        
        List<CardComponent> subcomponents1 = new ArrayList<CardComponent>();
        
        subcomponents1.add(new CardComponent(dyeInfoView.getComponent(), "Dye Info."));
        subcomponents1.add(new CardComponent(filterView.getComponent(), "Filter"));
        
        // The first holder carries the dye info and filter cards together with the button panel,
        // while the second holds only the graph card.
        CardsBuilderComponent holder1 = CardsBuilder.build(subcomponents1, buttonView);
        
        List<CardComponent> subcomponents2 = new ArrayList<CardComponent>();
        
        subcomponents2.add(new CardComponent(graphComponent, "Spectral Graph"));
        
        CardsBuilderComponent holder2 = CardsBuilder.build(subcomponents2);
        
        String rowSpec1 = "fill:210px:grow";
        // There are two growing columns with a minimum of 440px each, separated by a 7dlu gap
        // column, in a single growing row with a minimum of 210px.
        String colSpec1 = "fill:440px:grow, 7dlu, fill:440px:grow";
        
        FormLayout layout = new FormLayout(colSpec1, rowSpec1);
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        
        CellConstraints cellConstraints = new CellConstraints();
        
        // Column 2 is the gap, so the holders go in columns 1 and 3.
        builder.add(holder1, cellConstraints.xy(1, 1));
        builder.add(holder2, cellConstraints.xy(3, 1));
        
        
        // This local panel shadows the mainView field, which is why the field is assigned through
        // this.mainView below.
        JPanel mainView = builder.getPanel();
        ViewUtils.outerise(mainView);
        
        // Do not dispose of views when this view is disposed
        this.mainView = new CompositeView<View>(views, mainView, false);
    }
    
    
    
    
    /**
     * @param settingsRef to make a view for
     * @return dye options section view
     */
    public static JView makeDyeInfoView(Reference<? extends FSODyeCalRefilterSettings> settingsRef)
    {
        // Shows only the five listed settings properties, in this order.
        return BeanEditor.create(settingsRef, Arrays.asList(
            "name", "description", "family", "dominantExcitation", "dominantEmission"));
    }
    
    /**
     * @param settingsRef to make a view for
     * @return filter options section view
     */
    public static JView makeFilterView(Reference<? extends FSODyeCalRefilterSettings> settingsRef)
    {
        // To hold sub-views
        List<View> views = new LinkedList<View>();
        
        // Editors
        BeanEditor editor_calSettings =
            BeanEditor.create(settingsRef, Arrays.asList(
                "lowerWavelength", "upperWavelength", "lowerWavelengthSpread",
                "upperWavelengthSpread", "filterIncludesDye")
                );
        // Kept in views so that the returned CompositeView holds the editor.
        views.add(editor_calSettings);
        
        // A single preferred-height row in the standard three-column definition, with the editor
        // spanning all three columns.
        FormLayout layout = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition(), "pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.append(editor_calSettings.getComponent(), 3);
        builder.nextRow();
        JPanel panel = builder.getPanel();
        
        // The false flag means disposing this composite leaves the settings editor undisposed.
        return new CompositeView<View>(views, panel, false);
    }
}
