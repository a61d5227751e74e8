package com.norratro.pcr.notification.impl;

import com.norratro.pcr.notification.Notification;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.view.info.Severity;

/** A default implementation of a {@link Notification} */
public class NotificationDefault extends BeanDefault 
    implements Notification, Immutable {
    
    /** Text message */
    private final Prop<String> message;
    
    /** Longer description, which may contain newline chars */
    private final Prop<String> detail;
    
    private final Prop<DateTime> creationTime;
    private final Prop<DateTime> receptionTime;
    private final Prop<Severity> severity;
    
    /** Returns this {@link Notification}'s {@link #message} {@link Prop} */
    @Override
    public Prop<String> message() {
        return message;
    }
    
    /** Returns this {@link Notification}'s {@link #detail} {@link Prop} */
    @Override
    public Prop<String> detail() {
        return detail;
    }
    
    /** See {@link Received#receptionTime()} */
    @Override
    public Prop<DateTime> receptionTime() {
        return receptionTime;
    }
    
    /** See {@link Created#creationTime()} */
    @Override
    public Prop<DateTime> creationTime() {
        return creationTime;
    }
    
    /** See {@link WithSeverity#severity()} */
    @Override
    public Prop<Severity> severity() {
        return severity;
    }
    
    private final String toString;
    
    /** Construct a new {@link NotificationDefault} with no severity and thus no icon */
    public NotificationDefault(String message, String detail) {
        // A null severity means no icon is shown, and creation time also stays null.
        this(null, message, detail);
    }
    
    /** Construct a new {@link NotificationDefault} with the given severity */
    public NotificationDefault(Severity severity, String message, String detail) {
        // Creation time is left null; only the reception time gets set, in the next constructor.
        this(severity, message, detail, null);
    }
    
    /** Construct a new {@link NotificationDefault} with the given severity and creation time */
    public NotificationDefault(Severity severity, String message, String detail, DateTime creationTime) {
        // Reception is stamped from the clock here, so only the full constructor can restore a
        // stored reception time.
        this(severity, message, detail, creationTime, new DateTime()); // Reception is now
    }
    
    /** Static constructor for creating an UPDATE message. */
    public static NotificationDefault update(String message, String detail, DateTime creationTime) {
    	// These factories differ only in severity, and each stamps reception as now.
    	return new NotificationDefault(Severity.UPDATE, message, detail, creationTime, new DateTime());
    }
    /** Static constructor for creating an INFO message. */
    public static NotificationDefault info(String message, String detail, DateTime creationTime) {
    	return new NotificationDefault(Severity.INFO, message, detail, creationTime, new DateTime());
    }
    /** Static constructor for creating a WARNING message. */
    public static NotificationDefault warning(String message, String detail, DateTime creationTime) {
    	return new NotificationDefault(Severity.WARNING, message, detail, creationTime, new DateTime());
    }
    /** Static constructor for creating an ERROR message. */
    public static NotificationDefault error(String message, String detail, DateTime creationTime) {
    	return new NotificationDefault(Severity.ERROR, message, detail, creationTime, new DateTime());
    }
    /** Static constructor for creating a FAILURE message. */
    public static NotificationDefault failure(String message, String detail, DateTime creationTime) {
    	return new NotificationDefault(Severity.FAILURE, message, detail, creationTime, new DateTime());
    }
    
    /** Construct a new {@link NotificationDefault} */
    @Using({"severity", "message", "detail", "creationTime", "receptionTime"})
    public NotificationDefault(Severity severity, String message, String detail, 
        DateTime creationTime, DateTime receptionTime) 
    {
        super();
        // The Severity class is passed because the value may be null.
        this.severity = create(Severity.class, "severity", severity);
        this.message = create("message", message);
        this.detail = create("detail", detail);
        this.creationTime = create("creationTime", creationTime);
        this.receptionTime = create("receptionTime", receptionTime);
        // Detail must not be null, or trim throws NullPointerException.
        String trimmed = detail.trim();
        // Cached once, since the props are immutable; for example message "Done" with detail "ok"
        // gives "Done (ok)".
        this.toString = message + (trimmed.length() > 0 ? " (" + trimmed + ")" : "");
    }
    
    @Override
    public String toString() {
        return toString;
    }
}
