package com.norratro.pcr.notification.impl;

import org.joda.time.DateTime;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Severity;

/** A {@link Notification} for when a stage starts */
public class StageStartedNotification extends NotificationDefault {
	
	private final Prop<Integer> stageIndex;
	private final Prop<Integer> phaseIndex;

    /** Construct a new {@link StageStartedNotification} */
    @Using({"severity", "message", "detail", "creationTime", "receptionTime", "phaseIndex","stageIndex"})
    public StageStartedNotification(Severity severity, String message, String detail, 
        DateTime creationTime, DateTime receptionTime, Integer phaseIndex, Integer stageIndex) 
    {
        super(severity, message, detail, creationTime, receptionTime);
        // Both indices must be present; if either is null, both fall back to 0 instead of failing.
        if(phaseIndex!=null && stageIndex!=null){
			this.stageIndex = create("stageIndex", stageIndex);
			this.phaseIndex = create("phaseIndex", phaseIndex);
		}
		else{
			System.out.println("Error : StageStartedNotification constructor (7) : phaseIndex or stageIndex is null.");
			// Index 0 stands in for both values, so a missing value is indistinguishable from a
			// real first stage.
			this.stageIndex = create("stageIndex", 0);
			this.phaseIndex = create("phaseIndex", 0);
		}
    }
            
    /** Construct a new {@link StageStartedNotification} with the given indices 
     * and reception time as now. 
     */
    public StageStartedNotification(Severity severity, String message, String detail, 
        DateTime creationTime, Integer phaseIndex, Integer stageIndex) 
    {
        super(severity, message, detail, creationTime, new DateTime()); // Reception is now
        // Same null fallback as the full constructor.
        if(phaseIndex!=null && stageIndex!=null){
			this.stageIndex = create("stageIndex", stageIndex);
			this.phaseIndex = create("phaseIndex", phaseIndex);
		}
		else{
			System.out.println("Error : StageStartedNotification constructor (5) : phaseIndex or stageIndex is null.");
			this.stageIndex = create("stageIndex", 0);
			this.phaseIndex = create("phaseIndex", 0);
		}
    }
    
    /** Prop containing the index of this Stage*/
    public Prop<Integer> stageIndex(){
    	return stageIndex;
    }
    
    /** Prop containing the index of this Phase*/
    public Prop<Integer> phaseIndex(){
    	return phaseIndex;
    }
}
