package com.norratro.pcr.device.run;

/**
 * Exception caused by attempting to execute a method when
 * the run is not in the correct state for it
 * 
 */
public class RunStateException extends Exception
{
    /**
     * Create without detail
     */
    public RunStateException()
    {
        // Checked exception, so every caller of start, abort or convertToTemplate has to handle a
        // run in the wrong state.
        super();
    }

    /**
     * Create with detail message
     * @param message - message
     */
    public RunStateException(String message)
    {
        // The message should name the state the run was in when the call was refused.
        super(message);
    }

    /**
     * Create with causing throwable
     * @param cause - cause
     */
    public RunStateException(Throwable cause)
    {
        // Wraps a lower-level failure that is reported as a state problem.
        super(cause);
    }

    /**
     * Create with detail message and cause
     * @param message - message
     * @param cause - cause
     */
    public RunStateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
