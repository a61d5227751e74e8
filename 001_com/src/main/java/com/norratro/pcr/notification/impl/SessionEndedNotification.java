package com.norratro.pcr.notification.impl;

import org.joda.time.DateTime;
import org.tornetro.io.Using;
import org.tornetro.view.info.Severity;

/** Marks the end of the {@link Session} */
public class SessionEndedNotification extends NotificationDefault {

    /** Construct a new {@link com.norratro.pcr.notification.impl.SessionEndedNotification} */
    @Using({"severity", "message", "detail", "creationTime", "receptionTime"})
    public SessionEndedNotification(Severity severity, String message, String detail, 
        DateTime creationTime, DateTime receptionTime) 
    {
        super(severity, message, detail, creationTime, receptionTime);
        
    }
    /** Construct a new {@link com.norratro.pcr.notification.impl.SessionEndedNotification} with 
     * reception time as now. */
    public SessionEndedNotification(Severity severity, String message, String detail, 
        DateTime creationTime) 
    {
        // Creation time is supplied by the caller; only reception defaults to the clock.
        this(severity, message, detail, creationTime, new DateTime());
    }
}
