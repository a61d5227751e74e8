/*
 * A Renderer that can also stamp one pattern item into a cell. The stamp takes highlight flags and
 * a StampType, with a variant that also takes a detailed position and shape. Patterns register
 * through listen and unlisten. Help tracks those patterns by identity, and once watch has added it
 * to a Changeable, any change there forces every registered pattern to update.
 */
package com.norratro.pattern;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.util.List;
import java.util.Map;

import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.Renderer;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;

public interface PatternRenderer<T> extends Renderer<T> {
    public void stamp(Graphics2D d, boolean highlight, boolean startHighlight, T o,
            Dimension bounds, StampType type);
    public void stamp(Graphics2D d, boolean highlight, boolean startHighlight, T o,
            Dimension bounds, StampType type, Shape detailedShape, Point detailedPos);
    public void listen(Pattern<T> pattern);
    public void unlisten(Pattern<T> pattern);
    /**
     * The pattern set compares by identity, so two equal but distinct patterns are both kept and
     * registering the same one twice keeps one entry.
     */
    public static class Help<T> implements ChangeListener {
        private final IdentityHashSet<Pattern<T>> listeners = 
            new IdentityHashSet<Pattern<T>>();
        public void listen(Pattern<T> pattern) {
            listeners.add(pattern);
        }
        public void unlisten(Pattern<T> pattern) {
            listeners.remove(pattern);
        }
        public void watch(Changeable changeable) {
            changeable.features().addListener(this);
        }
        public void unwatch(Changeable changeable) {
            changeable.features().removeListener(this);
        }
        @Override
        public void change(List<Changeable> cables, Map<Changeable, Change> changes) {
            for (Pattern<T> pattern : listeners) {
                pattern.forceUpdate();
            }
        }
        
    }
}
