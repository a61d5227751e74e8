/*
 * Six constants naming view panels; the enum carries no other state.
 */
package com.norratro.pcr.view.analysis.quantification;

public enum CQViewPanels {
	SETTINGS,
	QUANTIFIERS,
	AMPLIFICATION_GRAPH,
	NOTES,
	PARAMETER_GRAPH,
	ADVANCED_SETTINGS;
}
