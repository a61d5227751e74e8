package com.norratro.pcr.notification.impl;

import org.joda.time.DateTime;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Severity;

/** {@link ErrorNotification} that gives error type location for log recording*/
public class ErrorNotification extends NotificationDefault{
	
	/** {@link Prop} containing an enum value indicating the type and location of the error*/
    private final Prop<Type> type;
    
    /** Returns the detail of the type of <code>this</code> Pcr error */
    public Prop<Type> type() {
        return type;
    }
	
	/**
	 * Kept as an enum so each value can be stored in a typed Prop and logged by name.
	 */
	public static enum Type{
		PeltierAThermalDeviation,	// Following types track sensor deviation and overheat
		PeltierBThermalDeviation,	// of respective locations such as peltier A, peltier B and lid
		LidThermalDeviation,
		
		PeltierAOverheat,
		PeltierBOverheat,
		LidOverheat,
		
		ThermalError,	// General thermal error that covers deviation, overheat, and unknown temperature error as a whole
		GeneralError,	// General error type for other not specified kinds of failures
		OpticalError,	// Optical errors from either hardware or optical reading aborts
		
		/**
		 * Marks sessions that ended with incomplete measurements.
		 */
		BufferOverflow	// Overflow warning for sessions with incomplete measurements
	}
	
	/** Construct a new {@link ErrorNotification} with no severity and the given type */
	public ErrorNotification(String message, String detail, Type type){
		super(message, detail);
		 // Passes the Type class explicitly so a null type still yields a correctly typed Prop.
		 this.type = create(Type.class, "type", type);
	}
	
	/** Construct a new {@link ErrorNotification} with generalError type */
    public ErrorNotification(Severity severity, String message, String detail) {
    	// Callers that give no type get GeneralError rather than null.
    	this(severity, message, detail, Type.GeneralError);
    }
    
    /** Construct a new {@link ErrorNotification} with the given severity and creation time */ 
    public ErrorNotification(Severity severity, String message, String detail, DateTime creationTime) {
    	// Same GeneralError default, but with a caller-supplied creation time.
    	this(severity, message, detail, creationTime, Type.GeneralError);
    }
    
    /** Construct a new {@link ErrorNotification} with the given severity */
    public ErrorNotification(Severity severity, String message, String detail, Type type) {
        super(severity, message, detail);
        this.type = create(Type.class, "type", type);
    }
    
    /** Construct a new {@link ErrorNotification} with the given severity and creation time, and also type*/
    public ErrorNotification(Severity severity, String message, String detail, DateTime creationTime, Type type) {
        super(severity, message, detail, creationTime);
        this.type = create(Type.class, "type", type);
    }
    
    /** Construct a new {@link ErrorNotification} */
    @Using({"severity", "message", "detail", "creationTime", "receptionTime", "type"})
    public ErrorNotification(Severity severity, String message, String detail, 
        DateTime creationTime, DateTime receptionTime, Type type) 
    {
        // Reads back all six persisted values in @Using order, with type last.
        super(severity, message, detail, creationTime, receptionTime);
        this.type = create(Type.class, "type", type);
    }

}
