package com.norratro.communications;

import java.io.File;

import org.tornetro.util.Target;

/**
 * Represents a request to read a file off the instrument
 * 
 */
public class FileReadRequest
{
	/**
	 * Receives the file once it has been read.
	 */
	private final Target<File> target;
	/**
	 * Request text sent to the instrument to name the file.
	 */
	private final String request;
	
	public FileReadRequest(Target<File> target, String request)
	{
		this.target = target;
		this.request = request;
	}
	
	/**
	 * @return request string
	 */
	public String getRequest()
	{
		return request;
	}

	/**
	 * @return target which should receive the file
	 */
	public Target<File> getTarget()
	{
		return target;
	}
}
