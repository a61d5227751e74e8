package org.tornetro.graph.scatter;

import org.tornetro.collection.CList;
import org.tornetro.graph.GraphSettings;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.transformer.PathStep;

/**
 * Source of data for a scatter plot
 */
public interface ScatterGraphDataSource extends Reference<CList<ScatterData>> {

	/**
	 * @return reference to the settings for the viewer using this source
	 */
	public Prop<GraphSettings> settings();
	
	/**
	 * Path step from a data source to its settings prop, so a path can reach the settings of
	 * whichever source it currently holds.
	 */
	public static final PathStep<ScatterGraphDataSource, GraphSettings> toSettings = 
			new PathStep<ScatterGraphDataSource, GraphSettings>() {

				@Override
				public Prop<GraphSettings> transform(ScatterGraphDataSource base) {
					return base.settings();
				}
		
	};
	
}
