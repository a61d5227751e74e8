package com.norratro.communications;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.tornetro.util.Target;

/**
 * Represents a request to write a file to the instrument
 * 
 */
public class FileWriteRequest
{
	public enum RequestState { PENDING, SUCCEEDED, FAILED }
	private final InputStream dataInputStream;
	private final int dataSize;
	private final String remotePath;
	private final Target<Double> progressTarget;
	private long lastProgressTime;
	private boolean hasProgressed;
    /**
     * Starts as PENDING and moves only once, to SUCCEEDED or FAILED.
     */
    private final AtomicReference<RequestState> state = new AtomicReference<>(RequestState.PENDING);
	
	public FileWriteRequest(InputStream dataInputStream, int dataSize, String remotePath, Target<Double> progressTarget)
	{
		this.dataInputStream = dataInputStream;
		this.dataSize = dataSize;
		this.remotePath = remotePath;
		this.progressTarget = progressTarget; 
	}
	
	public FileWriteRequest(File file, String remotePath) throws FileNotFoundException
	{
		// The file length is cast to int, so files over Integer.MAX_VALUE bytes get a wrong size.
		this(new FileInputStream(file), (int) file.length(), remotePath, null);
	}
	
	public FileWriteRequest(File file, String remotePath, Target<Double> progressTarget) throws FileNotFoundException
	{
		this(new FileInputStream(file), (int) file.length(), remotePath, progressTarget);
	}
	
	/**
	 * @return path on the instrument to which the file should be written
	 */
	public String remotePath()
	{
		return remotePath;
	}
	
	/**
	 * Inform this request that progress has been made (to be called from comms)
	 * @param progress from 0 to 1
	 */
	synchronized void progress(double progress)
	{
		// The time of the last report lets a caller see a transfer that has stalled.
		lastProgressTime = System.currentTimeMillis();
		hasProgressed = true;
		
		if (progressTarget != null) progressTarget.put(progress);
	}
	
	/**
	 * @return last time progress was reported
	 */
	public synchronized long getLastProgressTime()
	{
		return lastProgressTime;
	}
	
	/**
	 * @return true if this request has received any progress reports,
	 * false otherwise
	 */
	public synchronized boolean hasProgressed()
	{
		return hasProgressed;
	}
	
	/**
	 * @return the state of this request
	 */
	public RequestState state()
	{
		return state.get();
	}
	
	/**
	 * Inform this request that it succeeded (to be called from comms)
	 * @throws RuntimeException if request is no longer pending
	 */
	void succeed()
	{
		// compareAndSet makes sure only one of succeed and fail can ever win, even when they race.
		if (!this.state.compareAndSet(RequestState.PENDING, RequestState.SUCCEEDED))
			throw new RuntimeException("Cannot succeed - request is not pending");
		
		// Progress is set to 1.0 only after the state is settled.
		progress(1.0);
	}
	
	/**
	 * Inform this request that it failed (to be called from comms)
	 * @throws RuntimeException if request is no longer pending
	 */
	void fail(int code)
	{
		if (!this.state.compareAndSet(RequestState.PENDING, RequestState.FAILED))
			throw new RuntimeException("Cannot fail - request is not pending");
		
		// A failure resets reported progress to 0. The code argument is not used.
		progress(0.0);
	}
	
	/**
	 * @return input stream providing data to be written
	 */
	public InputStream dataInputStream()
	{
		return dataInputStream;
	}
	
	/**
	 * @return size of data in the input stream
	 */
	public int dataSize()
	{
		return dataSize;
	}
}
