/*
 * Chooses, per cycling segment, which acquisition request and annotation map its generated stages
 * receive.
 */
package com.norratro.pcr.profile.cycling.impl;

public enum CyclingPlateAcquisitionMode
{
	/**
	 * Segments default to this; it takes the final else branch, getting the default request and
	 * plain annotations.
	 */
	NONE,
	CYCLING,
	MELT,
	FULL_STAGE;
}
