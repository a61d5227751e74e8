package com.norratro.pcr.notification.impl;

import com.norratro.pcr.notification.Notification;

/** An {@link Exception} that includes a {@link Notification} */
public class NotificationException extends Exception {
    
    private final Notification notification;
    
    /** Construct a new {@link NotificationException} with the given {@link #notification} */
    public NotificationException(Notification notification) {
        this.notification = notification;
    }
    
    /**
     * The cause is typed as NotificationException so that getCause can safely narrow its return
     * type.
     */
    public NotificationException(NotificationException cause, Notification notification) {
        super(cause);
        this.notification = notification;
    }

    /** The read-only {@link Notification} associated with this
     * {@link NotificationException}. */
    public final Notification getNotification() {
        return notification;
    }
    
    @Override
    public NotificationException getCause() {
        // The cast holds because the only cause-taking constructor requires a
        // NotificationException, or null when none was given.
        return (NotificationException) super.getCause();
    }
    
    /** Static constructor that creates a new {@link NotificationException}
     * 
     * @param cause Cause exception
     * @param message User-friendly message
     * @param detail More detail
     * @return A new {@link NotificationException}
     */
    public static NotificationException create(NotificationException cause, String message, String detail) {
        // The wrapped notification has null severity and null creation time.
        return new NotificationException(cause, new NotificationDefault(message, detail));
    }
    
    /** Static constructor that creates a new {@link NotificationException}
     * 
     * @param message User-friendly message
     * @param detail More detail
     * @return A new {@link NotificationException}
     */
    public static NotificationException create(String message, String detail) {
        return new NotificationException(new NotificationDefault(message, detail));
    }
}
