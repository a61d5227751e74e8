package com.norratro.maths.clustering;

/**
 * Determines behaviour of DefaultClusteringOverseer
 * @ingroup tng
 */
public enum DefaultOverseerBehaviour {
	/** Default behaviour, clustering allowed unless nodes belong to different forced clusters, mandatory if both nodes belong to the same forced cluster */
	DEFAULT,
	/** Never makes clustering mandatory, only keeps different forced clusters apart */
	SPLIT_ONLY,
	/** Always allows clustering, still makes it mandatory within a forced cluster */
	JOIN_ONLY
}
