package org.tornetro.util;

/**
 * {@link Target} that is told when a batch of instances is coming, and when
 * the batch is done
 *
 * @param <T> type of instance
 */
public interface MultiTarget<T> extends Target<T>
{
	/**
	 * Called before a batch of instances is put
	 * 
	 * @param nInstances number of instances in the batch
	 */
	public void prepareForNInstances(int nInstances);

	/**
	 * Called after every instance of the batch has been put
	 */
	public void NInstancesDone();
}
