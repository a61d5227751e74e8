/*
 * Wraps a view system in which JView sources are registered per class, and builds FlexibleViews on
 * that same system. register() records each class in a set and passes its source on to the system.
 * The three create() overloads differ only in how a missing value is shown and whether a selection
 * property is passed.
 */
package com.norratro.pcr.view;

import java.util.HashSet;
import java.util.Set;

import org.tornetro.collection.CCollection;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.ViewSystem;
import org.tornetro.view.impl.FlexibleView;
import org.tornetro.view.impl.ViewSystemDefault;

/**
 * A FlexibleView builder which also keeps track of the classes for which
 * JView sources have been registered
 */
public class FlexibleViewBuilder
{
    /**
     * A set, so registering the same class more than once records it only once here.
     */
    private final Set<Class<?>> classes = new HashSet<Class<?>>();
    private final ViewSystem system = new ViewSystemDefault();
    
    public <T> void register(Class<T> clazz, JViewSource<? super T> source)
    {
        classes.add(clazz);
        // The source may be declared for a supertype of T, so one source can serve several
        // registered classes.
        system.registerJViewSourceFor(clazz, source);
    }
    
    /**
     * Every view built here uses this builder's view system, so it sees the sources added through
     * register().
     */
    public FlexibleView create(Reference<? extends Object> value, boolean compact, JView absent)
    {
        return new FlexibleView(value, system, compact, absent);
    }
    
    public FlexibleView create(Reference<?> value, boolean compact, String noValueFeature)
    {
        return new FlexibleView(value, system, compact, noValueFeature);
    }
    
    public FlexibleView create(Reference<?> value, boolean compact, String noValueFeature,
        Prop<? extends CCollection<Integer>> selection)
    {
        return new FlexibleView(value, system, compact, noValueFeature, selection);
    }
}
