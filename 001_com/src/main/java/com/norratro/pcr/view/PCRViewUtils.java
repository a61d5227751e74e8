/*
 * Shared view helpers for the PCR screens: localized tab titles, fixed colours for result calls
 * and well states, and JGoodies FormLayout builders that place a table beside export buttons and
 * settings panels. buildPositionModel() ties a table model to a calculated list of positions drawn
 * from a layout reference and a well count.
 */
package com.norratro.pcr.view;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Position;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.tornetro.calculation.Calculation;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.reference.Reference;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.TableRowViewDirect;

public class PCRViewUtils
{
    /**
     * Looked up once when the class loads, so the tab titles stay fixed for the rest of the run.
     */
    public static final String tabExperiment = Messages.getString("PCRViewUtils.tab_experiment"); //$NON-NLS-1$
    public static final String tabRunSettings = Messages.getString("PCRViewUtils.tab_run_settings"); //$NON-NLS-1$
    public static final String tabProfile = Messages.getString("PCRViewUtils.tab_profile"); //$NON-NLS-1$
    public static final String tabData = Messages.getString("PCRViewUtils.tab_data"); //$NON-NLS-1$
    public static final String tabSamples = Messages.getString("PCRViewUtils.tab_samples"); //$NON-NLS-1$
    public static final String tabAnalysis = Messages.getString("PCRViewUtils.tab_analysis"); //$NON-NLS-1$
    
    /**
     * Too-late and too-low share the same colour, and too-early and too-high share the same RGB
     * value.
     */
    private final static Color CQ_TOO_LATE_COLOR = Color.BLACK;
    private final static Color CQ_TOO_EARLY_COLOR = new Color(183, 96, 172);
    
    private final static Color TM_TOO_LOW_COLOR = Color.BLACK;
    private final static Color TM_TOO_HIGH_COLOR = new Color(183, 96, 172);
    
    private final static Color BLANK_WELL_COLOR = new Color(220, 220, 220);
    private final static Color HOMO1_COLOR = Color.green.darker();
    private final static Color HOMO2_COLOR = Color.red;
    private final static Color HETERO_COLOR = Color.orange;
    private final static Color NA_COLOR = Color.black;
    
    
    private final static Color INDETERMINATE_POSITIVE_COLOR = new Color(40, 136, 255, 255);
    /**
     * Indeterminate calls get one colour whether positive or negative.
     */
    private final static Color INDETERMINATE_NEGATIVE_COLOR = INDETERMINATE_POSITIVE_COLOR;
    
    private final static Color POSITIVE_COLOR = new Color(244, 59, 59, 255);
    private final static Color NEGATIVE_COLOR = new Color(59, 244, 85, 255);
    
    public static Color cqCallColor(boolean positive, boolean indeterminate)
    {
        // Indeterminate is checked first, so its colour wins whatever the positive flag is.
        if (indeterminate)
        {
            if (positive)
            {
                return INDETERMINATE_POSITIVE_COLOR;
            } else
            {
                return INDETERMINATE_NEGATIVE_COLOR;
            }
        } else
        {
            if (positive)
            {
                return POSITIVE_COLOR;
            } else
            {
                return NEGATIVE_COLOR;
            }
        }
    }
    
    
    public static JPanel buildTableTrackerExport(JComponent tableTracker, JComponent exportButton, JComponent settingsPanel)
    {
        // Three columns (growing, pref, pref) and three rows (growing, 3dlu gap, pref): the table
        // spans columns 1–2, the button sits to its right, and the settings panel sits under
        // column 2.
        FormLayout layout = new FormLayout("fill:10dlu:grow, pref,  pref", "fill:10dlu:grow, 3dlu, pref"); //$NON-NLS-1$ //$NON-NLS-2$
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.add(tableTracker, cc.xyw(1, 1, 2));
        builder.add(exportButton, cc.xy(3, 1));
        builder.add(settingsPanel, cc.xy(2, 3));
        
        return builder.getPanel();
    }
    
    /**
     * As the three component version, but with three components in the bottom row
     * @param tableTracker
     * @param exportButton
     * @param settingsPanel
     * @param thermocouplePanel
     * @param dataPanel
     */
    public static JPanel buildTableTrackerExport(JComponent tableTracker, JComponent exportButton, 
            JComponent settingsPanel, JComponent thermocouplePanel, 
            JComponent dataPanel)
    {
            // Seven columns: the table spans 1–6 with the button in 7, and the bottom row holds
            // three panels in columns 2, 4 and 6, separated by the 3dlu gaps in columns 3 and 5.
            FormLayout layout = new FormLayout("fill:10dlu:grow, pref, 3dlu, pref, 3dlu, pref,  pref", "fill:10dlu:grow, 3dlu, pref"); //$NON-NLS-1$ //$NON-NLS-2$
            DefaultFormBuilder builder = new DefaultFormBuilder(layout);
            CellConstraints cc = new CellConstraints();
            builder.add(tableTracker, cc.xyw(1, 1, 6));
            builder.add(exportButton, cc.xy(7, 1));
            builder.add(settingsPanel, cc.xy(2, 3));
            builder.add(thermocouplePanel, cc.xy(4, 3));
            builder.add(dataPanel, cc.xy(6, 3));
            
            return builder.getPanel();
    }
    
    /**
     * As the three component version, but with exportRight placed at the bottom left
     * @param tableTracker
     * @param exportLeft
     * @param exportRight
     * @param settingsPanel
     */
    public static JPanel buildTableTrackerExport(JComponent tableTracker, JComponent exportLeft, JComponent exportRight, JComponent settingsPanel)
    {
        // Four columns (pref, growing, pref, pref): the table spans 1–3, exportLeft sits in column
        // 4 of the top row, settingsPanel sits in column 3 of the bottom row and exportRight in
        // column 1.
        FormLayout layout = new FormLayout("pref,fill:10dlu:grow, pref,  pref", "fill:10dlu:grow, 3dlu, pref"); //$NON-NLS-1$ //$NON-NLS-2$
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.add(tableTracker, cc.xyw(1, 1, 3));
        builder.add(exportLeft, cc.xy(4, 1));
        builder.add(settingsPanel, cc.xy(3, 3));
        builder.add(exportRight, cc.xy(1, 3));
        
        return builder.getPanel();
    }
    
    public static JPanel buildTableExport(JComponent tableTracker, JComponent exportButton)
    {
        // Two columns: the table spans both, and the button sits below in column 2, the right-hand
        // column.
        FormLayout layout = new FormLayout("fill:10dlu:grow, pref", "fill:10dlu:grow, 3dlu, pref"); //$NON-NLS-1$ //$NON-NLS-2$
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.add(tableTracker, cc.xyw(1, 1, 2));
        builder.add(exportButton, cc.xy(2, 3));
        
        return builder.getPanel();
    }
    
    public static JPanel buildTableTracker(JComponent tableTracker, JComponent exportPanel)
    {
        // A single growing row: the table spans columns 1–2 and the export panel sits in column 3
        // beside it.
        FormLayout layout = new FormLayout("fill:10dlu:grow, pref,  pref", "fill:10dlu:grow"); //$NON-NLS-1$ //$NON-NLS-2$
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.add(tableTracker, cc.xyw(1, 1, 2));
        builder.add(exportPanel, cc.xy(3, 1));
        
        return builder.getPanel();
    }
    
    public static Color blankWellColor()
    {
        return BLANK_WELL_COLOR;
    }
    
    public static Color cqTooLateColor()
    {
        return CQ_TOO_LATE_COLOR;
    }

    public static Color tmTooLowColor()
    {
        return TM_TOO_LOW_COLOR;
    }
    
    public static Color tmTooHighColor()
    {
        return TM_TOO_HIGH_COLOR;
    }
    
    public static Color cqTooEarlyColor()
    {
        return CQ_TOO_EARLY_COLOR;
    }
    
    public static Color homo1Color()
    {
        return HOMO1_COLOR;
    }
    
    public static Color homo2Color()
    {
        return HOMO2_COLOR;
    }
    
    public static Color heterozygousColor()
    {
        return HETERO_COLOR;
    }
    
    public static Color naColor()
    {
        return NA_COLOR;
    }
    
    
    /**
     * Builds a table model of the positions for the layout and well count
     * @param layoutReference
     * @param wellCount
     */
    public static ListTableModel<Position> buildPositionModel(
            Reference<Layout> layoutReference, 
            Prop<Integer> wellCount)
    {
        // The list is calculated, so the model's rows follow the layout and well count instead of
        // being set by hand.
        ListPropDefault<Position> lpd = buildPositionList(layoutReference, wellCount);
        // The row view's header text comes from the message bundle.
        TableRowViewDirect<Position> tvd = new TableRowViewDirect<Position>(
                Position.class, Messages.getString("PCRViewUtils.position_abbreviation")); //$NON-NLS-1$
        
        return new ListTableModel<Position>(lpd, tvd); 
    }
    
    /**
     * Builds a list of positions based on the dimensions from the layout and the well count
     * @param layoutReference
     * @param wellCount
     */
    private static ListPropDefault<Position> buildPositionList(
            final Reference<Layout> layoutReference, 
            final Prop<Integer> wellCount)
    {
        // Names the layout value and the well count as the inputs of the calculation defined
        // below.
        BuildCalculation bcLayout = BuildCalculation.on(layoutReference.value(), wellCount);
        Calculation c = bcLayout.returning(new Source<List<Position>>()
        {
            
            @Override
            public List<Position> get() throws NoInstanceAvailableException
            {
                // A null well count is treated as zero, which yields an empty list.
                int n = wellCount.get() == null ? 0 : wellCount.get();
                List<Position> list = new ArrayList<Position>(n);
                
                for (int i = 0; i < n; i++)
                {
                    // Each position is asked of the layout with its index and the total count;
                    // with 96 wells, indices 0 to 95 each map to one position.
                    Position pos = layoutReference.value().get().position(i, n);
                    list.add(pos);
                }
                return list;
            }
        });
        
        // Wraps the calculation in a list property named "posList" that the table model reads.
        return ListPropDefault.calculated(Position.class, "posList", c); //$NON-NLS-1$
    }
}
