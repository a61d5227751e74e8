package org.tornetro.graph.generic.axis;

/** Selects the state of handling of external and user limit requests.
 */
public enum AxisLimitState
{
	/** Always enabled, overriding user autoscroll selection */
	AlwaysEnabled,
	
	/** Always disabled, overriding user autoscroll selection */
	AlwaysDisabled,
	
	/** Enabled only if user has selected autoscroll.  */
	EnabledForAutoZoom,
	
}
