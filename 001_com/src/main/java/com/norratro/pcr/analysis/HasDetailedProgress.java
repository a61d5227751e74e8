/*
 * Exposes the current DetailedProgress through a Prop that holds it.
 */
package com.norratro.pcr.analysis;

import org.tornetro.properties.Prop;

public interface HasDetailedProgress
{

	public Prop<DetailedProgress> detailedProgress();
	
}
