package org.tornetro.graph.threshold;

/**
 * {@link HThreshold} with a sign
 */
public interface SignedHThreshold extends HThreshold, Signed {

}
