/*
 * Defines a named, coloured cluster bean that holds an integer index and an ellipse property.
 */
package com.norratro.pcr.analysis.hrmauto;

import com.norratro.maths.clustering.Ellipse;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Colored;
import org.tornetro.view.info.Named;

public interface HRMCluster extends Bean, Named, Colored
{

	Prop<Integer> index();

	Prop<Ellipse> ellipse();

}
