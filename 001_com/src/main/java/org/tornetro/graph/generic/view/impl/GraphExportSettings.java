package org.tornetro.graph.generic.view.impl;

/**
 * {@link org.tornetro.graph.view.impl.GraphExportSettings} under the name the
 * generic graph tree's users give it
 */
public class GraphExportSettings extends org.tornetro.graph.view.impl.GraphExportSettings {

}
