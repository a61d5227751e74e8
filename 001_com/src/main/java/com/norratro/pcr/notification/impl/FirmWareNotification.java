/*
 * An immutable notification bean reporting a firmware update. Besides message, detail, severity
 * and the two times, it carries a progress value and three flags: busy, success and fail. Unlike
 * NotificationDefault, toString does not use message or detail and is not cached. It is rebuilt on
 * each call from the flags, checked in a fixed priority order.
 */
package com.norratro.pcr.notification.impl;

import com.norratro.pcr.notification.Notification;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.view.info.Severity;

/** A notification reporting the state of a firmware update */
public class FirmWareNotification extends BeanDefault 
											implements Notification, Immutable 
{
    /** Text message */
    private final Prop<String> message;
    
    /** Longer description, which may contain newline chars */
    private final Prop<String> detail;
    
    private final Prop<DateTime> creationTime;
    private final Prop<DateTime> receptionTime;
    private final Prop<Severity> severity;
    
    /**
     * Progress of the update. toString prints it unchanged while busy, so its scale is whatever
     * the caller passes in.
     */
    private final Prop<Double> updateProgress;
    /**
     * While true, toString reports progress and ignores the success and fail flags.
     */
    private final Prop<Boolean> updateBusy;
    private final Prop<Boolean> updateSuccess;
    /**
     * Only consulted by toString when both busy and success are false.
     */
    private final Prop<Boolean> updateFail;
    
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
    
    public Prop<Double> updateProgress() {
    	return updateProgress;
    }
    
    public Prop<Boolean> updateBusy() {
    	return updateBusy;
    }
    
    public Prop<Boolean> updateSuccess() {
    	return updateSuccess;
    }
    
    public Prop<Boolean> updateFail() {
    	return updateFail;
    }
        
    /** Construct a new {@link FirmWareNotification} with the given severity */
    @Using({"severity", "message", "detail", "creationTime", "receptionTime",
    		"updateProgress", "updateBusy", "updateSuccess", "updateFail"})
    public FirmWareNotification(Severity severity, String message, String detail, 
        DateTime creationTime, DateTime receptionTime, Double progress, Boolean busy, Boolean success,
        Boolean fail) 
    {
        // Each create call registers a prop under the same name that the @Using list gives for the
        // matching constructor parameter, so the two lists must stay in step.
        super();
        this.severity = create(Severity.class, "severity", severity);
        this.message = create("message", message);
        this.detail = create("detail", detail);
        this.creationTime = create("creationTime", creationTime);
        this.receptionTime = create("receptionTime", receptionTime);
        // Progress and the flags are stored as passed, with no check that they agree, so more than
        // one flag may be true at once.
        this.updateProgress = create("updateProgress", progress);
        this.updateBusy = create("updateBusy", busy);
        this.updateSuccess = create("updateSuccess", success);
        this.updateFail = create("updateFail", fail);
    }
    

    @Override
    public String toString() {
    	// Busy wins over success, and success over fail. For example, busy true with progress 0.5
    	// gives "Firmware update in progress : 0.5" even if fail is also true.
    	if(updateBusy().get()){
    		return "Firmware update in progress : " + updateProgress().get(); 
    	}
    	else if(updateSuccess().get()){
    		return "Firmware update successful";
    	}
    	else if(updateFail().get()){
    		return "Firmware update failed";
    	}
    	else {
    		// With no flag set the text is empty, even when message and detail hold text.
    		return "";
    	}
    }
}
