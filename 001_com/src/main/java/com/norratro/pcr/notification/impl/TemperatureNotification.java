package com.norratro.pcr.notification.impl;

import org.joda.time.DateTime;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Severity;

/** A notification with a {@link Prop} for the current temperature */
public class TemperatureNotification extends NotificationDefault {
	
	private final Prop<Double> temperature;
	
    /** Construct a new {@link TemperatureNotification} */
    @Using({"severity", "message", "detail", "creationTime", "receptionTime", "temperature"})
    public TemperatureNotification(Severity severity, String message, String detail, 
        DateTime creationTime, DateTime receptionTime, double temperature) 
    {
        // Restores all persisted values, including temperature, in @Using order.
        super(severity, message, detail, creationTime, receptionTime);
        // The primitive double is boxed, so this Prop never starts as null.
        this.temperature = create("temperature", temperature);
    }
            
    /** Construct a new {@link TemperatureNotification} with the given temperature 
     * and reception time as now. */
    public TemperatureNotification(Severity severity, String message, String detail, 
        DateTime creationTime, double temperature) 
    {
        // Reception is taken from the clock at construction time.
        super(severity, message, detail, creationTime, new DateTime()); // Reception is now
        this.temperature = create("temperature", temperature);
    }

    public Prop<Double> temperature() {
        return temperature;
    }
}
