/*
 * Default scatter data source built on BeanDefault that keeps two props, one for graph settings
 * and one for the list of scatter data. Each constructor fills both fields through the bean's
 * editable or addProp methods. The data comes either from a Calculation or from a prop the caller
 * supplies. Both accessors return the stored props as they are.
 */
package org.tornetro.graph.scatter;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.graph.GraphSettings;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.impl.ListPropDefault;

/**
 * Default scatter data source
 */
public class ScatterGraphDataSourceDefault extends BeanDefault implements
		ScatterGraphDataSource {

	Prop<GraphSettings> settings;
	Prop<CList<ScatterData>> value;
	
	/**
	 * @param settings
	 * @param calc
	 */
	public ScatterGraphDataSourceDefault(GraphSettings settings, Calculation<List<ScatterData>> calc) {
		this.settings = editable(GraphSettings.class, "settings", settings);
		// The calculation yields a plain List, which ListPropDefault.calculated exposes as a
		// CList-valued prop named "value".
		value = addProp(ListPropDefault.calculated(ScatterData.class, "value", calc));
	}
	
	/**
	 * @param settings
	 * @param value
	 */
	public ScatterGraphDataSourceDefault(GraphSettings settings, Prop<CList<ScatterData>> value) {
		this.settings = editable(GraphSettings.class, "settings", settings);
		this.value = addProp(value);
	}

	/**
	 * @param settings
	 * @param value
	 */
	public ScatterGraphDataSourceDefault(Prop<GraphSettings> settings, Prop<CList<ScatterData>> value) {
		// Both props come from the caller and are added as given, with no editable wrapper around
		// the settings.
		this.settings = addProp(settings);
		this.value = addProp(value);
	}
	
	@Override
	public Prop<GraphSettings> settings() {
		return settings;
	}

	@Override
	public Prop<CList<ScatterData>> value() {
		return value;
	}
	
	
}
