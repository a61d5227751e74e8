package com.norratro.pcr.analysis.hrmauto.impl;

import com.norratro.maths.clustering.Ellipse;
import com.norratro.pcr.analysis.hrmauto.HRMCluster;

import java.awt.Color;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.properties.Prop;

/**
 * Default implementation of an {@link HRMCluster}.
 *
 */
public class DefaultHRMCluster extends BeanDefault implements HRMCluster{

    private final Prop<String> name;
    private final Prop<Integer> index;
        
    @Override
    public Prop<String> name() {
        return name;
    }
    
    @Override
    public Prop<Integer> index() {
        return index;
    }
    
    @Override
    public String toString() {
        return name.get();
    }
    
    /**
     * Creates a {@link DefaultHRMCluster} with default name, index, colour and
     * undefined ellipse.
     */
    public DefaultHRMCluster() {
        // Index 0 and defaultColor(0) keep the default cluster's colour tied to its index.
        name = create("name", "HRM Cluster");
        index = create("index", 0);
        color = create("color", GraphPainterUtils.defaultColor(0));
        // The ellipse starts null and is editable, so it can be assigned after clustering; callers
        // must allow for an undefined ellipse.
        ellipse = editable(Ellipse.class, "ellipse", (Bean) null);
    }
    
    /**
     * Creates a {@link DefaultHRMCluster} with specified name and index, default
     * colour and undefined ellipse.
     * 
     * @param clusterName
     *          Name for the cluster
     * @param clusterIndex
     *          Index for the cluster
     */
    public DefaultHRMCluster(String clusterName, int clusterIndex) {
        this.name = create("name", clusterName);
        this.index = create("index", clusterIndex);
        // Colour is derived from the index, so clusters built with the same index get the same
        // default colour.
        this.color = create("color", GraphPainterUtils.defaultColor(clusterIndex));
        this.ellipse = editable(Ellipse.class, "ellipse", (Bean) null);
    }
    
    /**
     * Creates a {@link DefaultHRMCluster} with specified name, index and colour 
     * and undefined ellipse.
     * 
     * @param clusterName
     *          Name for the cluster
     * @param clusterIndex
     *          Index for the cluster
     * @param color
     *          Colour for the cluster
     */
    public DefaultHRMCluster(String clusterName, int clusterIndex, Color color) {
        this.name = create("name", clusterName);
        this.index = create("index", clusterIndex);
        this.color = create("color", color);
        this.ellipse = editable(Ellipse.class, "ellipse", (Bean) null);
    }
    
    /**
     * Creates a {@link DefaultHRMCluster} with specified name, index, colour 
     * and ellipse.
     * 
     * @param clusterName
     *          Name for the cluster
     * @param clusterIndex
     *          Index for the cluster
     * @param color
     *          Colour for the cluster
     * @param ellipse
     *          Ellipse for the cluster
     */
    public DefaultHRMCluster(String clusterName, int clusterIndex, Color color, Ellipse ellipse) {
        this.name = create("name", clusterName);
        this.index = create("index", clusterIndex);
        this.color = create("color", color);
        // Unlike name, index and colour, which are fixed at creation, the ellipse is created
        // editable and may be replaced later.
        this.ellipse = editable(Ellipse.class, "ellipse", ellipse);
    }
    
    /**
     * Creates a {@link DefaultHRMCluster} with specified name, index and ellipse.
     * and default colour.
     * 
     * @param clusterName
     *          Name for the cluster
     * @param clusterIndex
     *          Index for the cluster
     * @param ellipse
     *          Ellipse for the cluster
     */
    public DefaultHRMCluster(String clusterName, int clusterIndex, Ellipse ellipse) {
        this.name = create("name", clusterName);
        this.index = create("index", clusterIndex);
        this.color = create("color", GraphPainterUtils.defaultColor(clusterIndex));
        this.ellipse = editable(Ellipse.class, "ellipse", ellipse);
    }
    
    /**
     * Fields declared after the constructors are still final; every constructor must assign both
     * color and ellipse.
     */
    private final Prop<Color> color;
    
    @Override
    public Prop<Color> color() {
        return color;
    }
    
    private final Prop<Ellipse> ellipse;
    
    @Override
    public Prop<Ellipse> ellipse() {
        return ellipse;
    }

}
