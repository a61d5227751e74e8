package com.norratro.pcr.driver.impl.real.view;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.maths.curve.CurveUtils;
import com.norratro.pcr.dye.Dye;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;

/**
 * Show information about an {@link FSODyeCalibration} as a
 * thumbnail plot and the dye name + max value.
 */
public class FSODyeCalibrationRenderer implements IconAndHTMLRenderer
{
    /** Background colour */
    private Color graphBG = Color.WHITE;
    /** Colour for outline of graph background */
    private Color graphOutline = Color.gray;
    /** The current calibration to show */
    private FSODyeCalibration cal;
    /** Decimal format to show max */
    private static final DecimalFormat format = new DecimalFormat("0.####");
    
    /**
     * Draws a preview
     */
    final Icon preview = new Icon()
    {
        // Reads the cal field, which getHTML or getIcon set last, so one renderer draws only the
        // most recent calibration.
        protected void paintComponent(Graphics g)
        {
            // Draw some kind of plot
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            // Both curves are scaled separately onto 0 to 1, so their heights do not compare.
            List<Double> spectrum = normalise(cal.spectrum().get());
            List<Double> filter = normalise(cal.filter().get());
            
            // Draw background for graph
            g2.setColor(graphBG);
            g2.fillRect(0, 0, getIconWidth(), getIconHeight());
            g2.setColor(graphOutline);
            g2.drawRect(0, 0, getIconWidth(), getIconHeight());
            
            // Draw filter
            paint(g2, filter, Color.blue);
            // Draw dye emission spectrum
            paint(g2, spectrum, Color.black);
        }
        
        /**
         * Paint a graph of values
         * 
         * @param g2 graphics to draw with
         * @param values values normalised between 0 and 1
         * @param color line colour
         */
        private void paint(Graphics2D g2, List<Double> values, Color color)
        {
            g2.setColor(color);
            for (int i = 1; i < values.size(); i++)
            {
                // Each sample takes one pixel horizontally starting at x=2; y=42 at 0 rises to y=2
                // at 1, so a 48px icon fits. Samples beyond about 130 fall outside the 132px
                // width.
                g2.drawLine(2 + (i - 1), 42 - (int) (values.get(i - 1) * 40), 2 + i,
                    42 - (int) (values.get(i) * 40));
            }
        }
        
        private List<Double> normalise(List<Double> values)
        {
            // Min and max start at 0, so the scale always includes zero: values 1 to 3 map to 1/3
            // to 1.
            double min = 0;
            double max = 0;
            for (Double value : values)
            {
                // Find min and max
                if (value < min)
                {
                    min = value;
                }
                if (value > max)
                {
                    max = value;
                }
            }
            
            // Shift all negatives up by this amount
            double shift = Math.abs(min);
            
            // Normalise by this range
            double range = max + shift;
            
            // Rebuild in normalised form
            List<Double> normalised = new ArrayList<Double>(values.size());
            for (Double value : values)
            {
                // For example, values -1, 0 and 3 give a shift of 1 and a range of 4, which map to
                // 0, 0.25 and 1.
                normalised.add((value + shift) / range);
            }
            return normalised;
        }
        
        @Override
        public int getIconHeight()
        {
            return 48;
        }
        
        @Override
        public int getIconWidth()
        {
            return 132;
        }
        
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Translates to the icon origin for drawing, then back, leaving the caller's Graphics
            // unchanged.
            g.translate(x, y);
            paintComponent(g);
            g.translate(-x, -y);
        }
    };
    
    /**
     * Construct
     */
    public FSODyeCalibrationRenderer()
    {
        
    }
    
    @Override
    public boolean canRender(Object o)
    {
        return (o instanceof FSODyeCalibration);
    }
    
    @Override
    public String getHTML(Object o)
    {
        // Returns a tool tip, e.g "Fluorescein, max 0.77"
        if (canRender(o))
        {
            FSODyeCalibration cal = (FSODyeCalibration) o;
            // Stores the calibration so a later paint of preview can draw it.
            this.cal = cal;
            double max = CurveUtils.max(cal.spectrum().get());
            String html =
                cal.dye().get().name().get()
                    + ", max "
                    + format.format(max);
            return html;
        }
        else
        {
            // Objects this renderer can't draw fall back to their toString text.
            return o.toString();
        }
    }
    
    @Override
    public Icon getIcon(Object o)
    {
        if (canRender(o))
        {
            FSODyeCalibration cal = (FSODyeCalibration) o;
            this.cal = cal;
            // Returns the shared preview instance, so every icon handed out draws the most
            // recently set calibration.
            return preview;
        }
        else
        {
            return null;
        }
    }
}
