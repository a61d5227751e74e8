/*
 * Wraps a plain Renderer as a tooltip that follows the pointer over a pattern. As a
 * PatternListener it passes move events to a Tooltip, and clears it on press or when the pointer
 * is off every item. As a DataAreaRenderer it sizes and places the tooltip box and paints the
 * source item inside it. As an Overlay it forwards paint, priority, dirty and export to the
 * Tooltip, which is built with this adapter as its renderer.
 */
package com.norratro.pattern;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.tornetro.graph.generic.DataAreaRenderer;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.HitTest;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.Tooltip;
import org.tornetro.graph.overlay.Overlay;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class PatternTooltipAdapter<T> implements PatternListener<T>, DataAreaRenderer<T>, Overlay {
    private final Tooltip<T> tooltip = new Tooltip<T>(this);
    private final Renderer<T> source;
    @Override
    public void paint(Graphics2D d, GraphSettings settings)
    {
        paint(d, settings.bounds());
    }
    public PatternTooltipAdapter(Renderer<T> source) {
        this.source = source;
    }
    
    @Override
    public int priority() {
        return tooltip.priority();
    }

    @Override
    public void click(int index, T o) {

    }
    @Override
    public void drag(Set<Integer> indices, Set<T> o) {
    }

    @Override
    public void move(int index, T o, Vec source, Vec current) {
        // A null item or negative index means the pointer is over no item, so the tooltip is
        // cleared.
        if (o != null && index >= 0) {
            tooltip.moved(HitTest.hit(o), Vecs.concat(source, current));
        } else {
            tooltip.clear();
        }
    }

    @Override
    public void press(int index, T o) {
        tooltip.clear();
    }

    @Override
    public void release(Set<Integer> indices, Set<T> o) {
    }
    @Override
    public Rectangle getBounds(Graphics2D d, Rectangle bounds, Vec position, T o) {
        // The source's preferred size is clamped to the available bounds in each dimension.
        Dimension ideal = source.getBounds(d, o);
        if (ideal.width > bounds.width) {
            ideal.width = bounds.width;
        }
        if (ideal.height > bounds.height) {
            ideal.height = bounds.height;
        }

        int desiredU = position.u();
        int desiredV = position.v();

        // The box starts at the pointer but is pushed left or up just enough to fit. Example:
        // width 800, box 200 and pointer u 700 give targetU 600.
        int targetU = Math.min(desiredU, bounds.width - ideal.width);
        int targetV = Math.min(desiredV, bounds.height - ideal.height);
        
        // Candidate shifts are keyed by distance, and firstKey picks the smallest. An equal
        // distance found later overwrites the earlier direction. Each test fires only when both
        // the pointer and a point 24 px right (or 36 px down) fall inside the placed box, i.e. the
        // box would cover the cursor.
        SortedMap<Integer, String> offsets = new TreeMap<Integer, String>();
        if (position.u() >= targetU && position.u() <= (targetU + ideal.width)) {
            if (position.u() + 24 >= targetU && position.u() + 24 <= (targetU + ideal.width)) {
                // The min is always position.u(), so this places the box's right edge at the
                // pointer. Example: u 700 and width 200 give targetU 600 and loss 500, so key 100
                // and x becomes 500.
                int loss = Math.min(position.u(), position.u() + 24) - ideal.width;
                if (loss >= 0) {
                    offsets.put(Math.abs(targetU - loss), "LEFT");
                }

            }
        }
        if (position.u() >= targetU && position.u() <= (targetU + ideal.width)) {
            if (position.u() + 24 >= targetU && position.u() + 24 <= (targetU + ideal.width)) {
                // Places the box 24 px right of the pointer if it stays inside the bounds.
                // Example: u 100, width 200, bounds 800 give targetU 100; LEFT's loss is -100 and
                // is rejected, RIGHT's loss is 124, so key 24 and x becomes 124.
                int loss = position.u() + 24;
                if (loss + ideal.width < bounds.width) {
                    offsets.put(Math.abs(targetU - loss), "RIGHT");
                }
            }
        }
        if (position.v() >= targetV && position.v() <= (targetV + ideal.height)) {
            if (position.v() + 36 >= targetV && position.v() + 36 <= (targetV + ideal.height)) {
                // Places the box's bottom edge at the pointer, if that stays at or below the top.
                int loss = position.v() - ideal.height;
                if (loss >= 0) {
                    offsets.put(Math.abs(targetV - loss), "UP");
                }
            }
        }
        if (position.v() >= targetV && position.v() <= (targetV + ideal.height)) {
            if (position.v() + 36 >= targetV && position.v() + 36 <= (targetV + ideal.height)) {
                // Places the box 36 px below the pointer, if it still ends inside the bounds.
                int loss = position.v() + 36;
                if (loss + ideal.height < bounds.height) {
                    offsets.put(Math.abs(targetV - loss), "DOWN");
                }
            }
        }

        // With no candidate the clamped position is kept even if it covers the pointer.
        if (offsets.size() > 0) {
            int key = offsets.firstKey();
            String value = offsets.get(key);
            if (value.equals("LEFT")) {
                return new Rectangle(targetU - key, targetV, ideal.width, ideal.height);
            } else if (value.equals("RIGHT")) {
                return new Rectangle(targetU + key, targetV, ideal.width, ideal.height);
            } else if (value.equals("UP")) {
                return new Rectangle(targetU, targetV - key, ideal.width, ideal.height);
            } else if (value.equals("DOWN")) {
                return new Rectangle(targetU, targetV + key, ideal.width, ideal.height);
            } else {
                return new Rectangle(targetU, targetV, ideal.width, ideal.height);
            }
        } else {
        	return new Rectangle(targetU, targetV, ideal.width, ideal.height);
        }
    }
    @Override
    public void render(Graphics2D d, Rectangle clip, Rectangle bounds, T o) {
        // Saving and restoring the transform keeps the translation from leaking into later overlay
        // painting.
        AffineTransform t = (AffineTransform) d.getTransform().clone();
        d.translate(bounds.x,  bounds.y);
        source.paint(d, bounds.getSize(), o);
        d.setTransform(t);
    }
    @Override
    public boolean dirty() {
        return tooltip.dirty();
    }
    @Override
    public boolean export() {
        return tooltip.export();
    }
    @Override
    public void paint(Graphics2D d, Rectangle rectangle) {
        tooltip.paint(d,  rectangle);
    }
    @Override
    public boolean shouldRender(T item) {
        return true;
    }
	@Override
	public Map<String, String> getRenderedData(T item) {
		// Only a TextRenderer source can supply rendered data; any other source yields null.
		if (source instanceof TextRenderer) {
			return ((TextRenderer<T>) source).getRenderedData(item);
		}
		return null;
	}
}
