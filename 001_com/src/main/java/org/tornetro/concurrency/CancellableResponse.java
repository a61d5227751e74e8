package org.tornetro.concurrency;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A piece of work that can be asked to stop early
 */
public interface CancellableResponse
{
	/**
	 * Do the work
	 * 
	 * @param cancel set to true when the work is no longer wanted (e.g. it has been
	 *        superseded); the work should then stop as soon as it can
	 */
	public void respond(AtomicBoolean cancel);
}
