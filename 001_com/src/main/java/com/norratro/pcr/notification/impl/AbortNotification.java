package com.norratro.pcr.notification.impl;

import com.norratro.pcr.notification.Notification;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.view.info.Severity;

/**
 * Immutable notification with the same layout and toString rule as NotificationDefault, kept as a
 * separate type so it can be told apart by class.
 */
public class AbortNotification extends BeanDefault 
    implements Notification, Immutable {
    
    /** Text message */
    private final Prop<String> message;
    
    /** Longer description, which may contain newline chars */
    private final Prop<String> detail;
    
    private final Prop<DateTime> creationTime;
    private final Prop<DateTime> receptionTime;
    private final Prop<Severity> severity;
    
    /** Returns this {@link Notification}'s {@link #message} {@link Prop} */
    public Prop<String> message() {
        return message;
    }
    
    /** Returns this {@link Notification}'s {@link #detail} {@link Prop} */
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
    
    /** Construct a new {@link AbortNotification} with no severity and thus no icon */
    public AbortNotification(String message, String detail) {
        this(null, message, detail);
    }
    
    /** Construct a new {@link AbortNotification} with the given severity */
    public AbortNotification(Severity severity, String message, String detail) {
        this(severity, message, detail, null);
    }
    
    /** Construct a new {@link AbortNotification} with the given severity and creation time */
    public AbortNotification(Severity severity, String message, String detail, DateTime creationTime) {
        // Reception time is taken from the clock at construction, while creation time may stay
        // null when the caller has none.
        this(severity, message, detail, creationTime, new DateTime()); // Reception is now
    }
    
    /** Static constructor for creating an UPDATE message. */
    public static AbortNotification update(String message, String detail, DateTime creationTime) {
    	// Every factory method stamps reception as now; only severity differs between them.
    	return new AbortNotification(Severity.UPDATE, message, detail, creationTime, new DateTime());
    }
    /** Static constructor for creating an INFO message. */
    public static AbortNotification info(String message, String detail, DateTime creationTime) {
    	return new AbortNotification(Severity.INFO, message, detail, creationTime, new DateTime());
    }
    /** Static constructor for creating a WARNING message. */
    public static AbortNotification warning(String message, String detail, DateTime creationTime) {
    	return new AbortNotification(Severity.WARNING, message, detail, creationTime, new DateTime());
    }
    /** Static constructor for creating an ERROR message. */
    public static AbortNotification error(String message, String detail, DateTime creationTime) {
    	return new AbortNotification(Severity.ERROR, message, detail, creationTime, new DateTime());
    }
    /** Static constructor for creating a FAILURE message. */
    public static AbortNotification failure(String message, String detail, DateTime creationTime) {
    	return new AbortNotification(Severity.FAILURE, message, detail, creationTime, new DateTime());
    }
    
    /** Construct a new {@link AbortNotification} */
    @Using({"severity", "message", "detail", "creationTime", "receptionTime"})
    public AbortNotification(Severity severity, String message, String detail, 
        DateTime creationTime, DateTime receptionTime) 
    {
        // Props must be created in the constructor, so the final fields are set once and never
        // replaced.
        super();
        // Severity is created with its class given explicitly, because a null severity (no icon)
        // gives no runtime type to infer.
        this.severity = create(Severity.class, "severity", severity);
        this.message = create("message", message);
        this.detail = create("detail", detail);
        this.creationTime = create("creationTime", creationTime);
        this.receptionTime = create("receptionTime", receptionTime);
        // Detail must not be null here, or trim throws NullPointerException; message may be null
        // and then prints as "null".
        String trimmed = detail.trim();
        // Text is fixed at construction, for example message "Stopped" with detail "  lid open "
        // gives "Stopped (lid open)", and a blank detail adds nothing.
        this.toString = message + (trimmed.length() > 0 ? " (" + trimmed + ")" : "");
    }
    
    @Override
    public String toString() {
        return toString;
    }
}
