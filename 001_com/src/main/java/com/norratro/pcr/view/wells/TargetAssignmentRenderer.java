/*
 * Turns TAControl values into an icon plus HTML text for IconAndHTMLCellRenderer. The two static
 * factories wrap an instance using the default four-decimal format. They differ only in the fifth
 * constructor argument and the background colour they pass.
 */
package com.norratro.pcr.view.wells;

import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetType;

import java.awt.Color;
import java.text.DecimalFormat;

import javax.swing.Icon;
import javax.swing.table.TableCellRenderer;

import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;

/**
 * Renders {@link TAControl}s: standards show their formatted quantity,
 * every control shows its illustration as icon.
 */
public class TargetAssignmentRenderer implements IconAndHTMLRenderer
{
    private final DecimalFormat format;
    
    public TargetAssignmentRenderer(DecimalFormat format)
    {
        this.format = format;
    }
    
    public TargetAssignmentRenderer()
    {
        // The default format keeps up to four decimals, e.g. 0.125 becomes "0.125" and 1.23456
        // becomes "1.2346".
        this(new DecimalFormat("0.####"));
    }
    
    @Override
    public boolean canRender(Object o)
    {
        return o instanceof TAControl;
    }

    @Override
    public String getHTML(Object o)
    {
        if (o instanceof TAControl)
        {
            TAControl taControl = (TAControl)o;
            
            // Enum constants are compared by identity. Non-standard controls therefore show only
            // their icon, with empty text.
            if (taControl.type().get() == TargetType.STANDARD)
            {
                return format.format(taControl.quantity().get());
            }
            else
            {
                return "";
            }
        }
        else if (o == null)
        {
            return "";
        }
        // Non-null values that are not TAControls fall back to toString, even though canRender
        // returns false for them.
        return o.toString();
    }

    @Override
    public Icon getIcon(Object o)
    {
        if (o instanceof TAControl)
        {
            return ((TAControl) o).illustration().get();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * @return {@link TableCellRenderer} for {@link TargetAssignmentRenderer}s
     */
    public static TableCellRenderer getTableCellRenderer()
    {
        return new IconAndHTMLCellRenderer(
                new TargetAssignmentRenderer(),
                0,
                true,
                true,
                true,
                null);
    }
    
    /**
     * @return {@link TableCellRenderer} for {@link TargetAssignmentRenderer}s that has transparent background.
     */
    public static TableCellRenderer getTransparentTableCellRenderer(Color backgroundColor)
    {
        return new IconAndHTMLCellRenderer(
                new TargetAssignmentRenderer(),
                0,
                true,
                true,
                false,
                backgroundColor);
    }
}
