/*
 * Draws a single well as a colored stamp and, for large stamps, a detail list naming its sample; a
 * single shared instance is reached through get(). The well body comes from a shared
 * WellStampPainter, which caches image buffers for the last size it drew. The sample's color picks
 * the fill, with a blank color when the well has no sample. makeTargetKey builds a separate titled
 * message panel.
 */
package com.norratro.pcr.view.sample;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.Well;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornetro.graph.ListRendererBuilder;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.Value;
import org.tornetro.transformer.Transformer;

/**
 * Renders a well, to be used on e.g. trays, ...
 */
public class WellStamp implements PatternRenderer<Well> {

    
    private static final WellStampPainter PAINTER = new WellStampPainter();
    
    private static final WellStamp INSTANCE = new WellStamp();
    
    public static WellStamp get() {
        return INSTANCE;
    }

    @Override
    public void stamp(Graphics2D g, boolean selected, boolean hasFocus,
        Well data, Dimension bounds, StampType type, Shape wellShape, Point wellLocation ) {
        
        // Tooltip stamps get a tooltip background instead of the well painting. The translate pair
        // moves the origin to the well and back, so drawing after this call is not shifted.
        if (type.tooltip()) {
            g.translate(wellLocation.x, wellLocation.y);
            TooltipHelp.paintBackground(g, bounds);
            g.translate(-wellLocation.x, -wellLocation.y);
        } else {
            Sample s = data.sample().get();
            // A well without a sample is painted in the blank color.
            Color c = s == null ? PCRViewUtils.blankWellColor() : s.color().get();

            PAINTER.paint(g, selected, hasFocus, c, wellLocation.x, wellLocation.y, bounds.width,
                          bounds.height, true, wellShape);
        }

        // Large stamps also draw the sample detail list, in the well's own coordinates.
        if (type.large()) {
            g.translate(wellLocation.x, wellLocation.y);
            detailed.paint(g, bounds, data);
            g.translate(-wellLocation.x, -wellLocation.y);
        }
    }

    /**
     * Takes the same steps as the overload above but draws at the current origin, filling the
     * whole bounds rectangle instead of a well shape.
     */
    @Override
    public void stamp(Graphics2D g, boolean selected, boolean hasFocus,
        Well data, Dimension bounds, StampType type) {
        
        if (type.tooltip()) {
            TooltipHelp.paintBackground(g, bounds);
        } else {
            Sample s = data.sample().get();
            Color c = s == null ? PCRViewUtils.blankWellColor() : s.color().get();
        
            PAINTER.paint(g, selected, hasFocus, c, 0, 0, bounds.width,
                bounds.height, true);
        }
        
        if (type.large()) {
            detailed.paint(g, bounds, data);
        }
        
    }

    /**
     * Returns the size needed by the detail list, not by the well painting.
     */
    @Override
    public Dimension getBounds(Graphics2D g, Well data) {
        return detailed.getBounds(g, data);
    }

    @Override
    public boolean shouldRender(Well data) {
        return true;
    }

    /**
     * Draws the tooltip form of the stamp, unselected and unfocused.
     */
    @Override
    public void paint(Graphics2D g, Dimension bounds, Well data) {
        stamp(g, false, false, data, bounds, StampType.Tooltip);
    }

    @Override
    public void listen(Pattern<Well> data) {

    }

    @Override
    public void unlisten(Pattern<Well> data) {

    }
    
    /** Renders a detailed view */
    private final Renderer<Well> detailed = new ListRendererBuilder<Well>()
        .create(new Transformer<Well, List<Value>>() {
            // Builds one row labelled as the sample; a null well or a well with no sample shows
            // the blank text instead of a name.
            @Override
            public List<Value> transform(Well well) {
                           
                List<Value> values = new ArrayList<Value>();
                
                String s;
                
                if (well == null || well.sample().get() == null) {
                    s = Messages.getString("WellStamp.blank"); //$NON-NLS-1$
                } else {
                    s = well.sample().get().name().get();                
                }
                
                values.add(Value.of(Messages.getString("WellStamp.sample"), s, String.class)); //$NON-NLS-1$
                                
                return values; 
            }
        });

    /**
     * Private, so get() is the only way to obtain a stamp.
     */
    private WellStamp() {}
    
    /**
     * Puts a title above a message wrapped in html, so the label wraps its text. Both sit in one
     * growable column at least 50 dlu wide, with a 5 dlu gap between them.
     */
    public static JPanel makeTargetKey() {
        
        JLabel title = new JLabel(Messages.getString("WellStamp.sample_assignments_title")); //$NON-NLS-1$
        JLabel message = new JLabel("<html>" //$NON-NLS-1$
            + Messages.getString("WellStamp.well_color_explanation_message") //$NON-NLS-1$
            + "</html>"); //$NON-NLS-1$
                
        FormLayout layout = new FormLayout(
            "fill:50dlu:grow",  //$NON-NLS-1$
            "pref, 5dlu, pref"); //$NON-NLS-1$
            
        DefaultFormBuilder builder =
            new DefaultFormBuilder(layout);
            
        CellConstraints c = new CellConstraints();
        builder.add(title, c.xy(1, 1));
        builder.add(message, c.xy(1, 3));
        
        return builder.getPanel();        
    }
    
};
