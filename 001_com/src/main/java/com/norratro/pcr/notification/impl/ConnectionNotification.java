/*
 * A NotificationDefault subtype that adds no state of its own and only forwards its arguments to
 * the parent constructors, so the message, detail, severity, times and toString text are all built
 * there.
 */
package com.norratro.pcr.notification.impl;

import org.joda.time.DateTime;
import org.tornetro.io.Using;
import org.tornetro.view.info.Severity;

public class ConnectionNotification extends NotificationDefault{
	
	/** Construct a new {@link ConnectionNotification} with the given severity */
	public ConnectionNotification(Severity severity, String message, String detail){
		// This goes through the three-argument parent constructor, which leaves creation time null
		// and sets reception time to the current moment.
		super(severity, message, detail);
	}
	
    /** Construct a new {@link ConnectionNotification} */
    @Using({"severity", "message", "detail", "creationTime", "receptionTime"})
    public ConnectionNotification(Severity severity, String message, String detail, 
        DateTime creationTime, DateTime receptionTime) 
    {
        super(severity, message, detail, creationTime, receptionTime);
    }

}
