package org.tornetro.io.view;

import java.io.File;

/**
 * Listener to notify of any change to a directory
 * 
 */
public interface PathTrackingListener 
{
	/**
	 * Method to call when the path belonging to the specified key has been 
	 * changed.
	 * @param key Tracking key for the changed directory
	 * @param newDirectory {@link File} modified to
	 */
	public void directoryChanged(String key, File newDirectory);
}
