package com.norratro.pcr.notification.impl;

import org.joda.time.DateTime;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Severity;

/** Notification class for reporting the temperature during the pre-heating process.
 * Besides the temperatures it includes the following flags:
 * displayReady, ready, loaded, lidOpen.
*/
public class PreheatingTemperatureNotification extends NotificationDefault {
    		
	private final Prop<Double> temperature;
    private final Prop<Double> ATemp;
    private final Prop<Double> BTemp;
    private final Prop<Boolean> displayReady;
    private final Prop<Boolean> ready;
    private final Prop<Boolean> loaded;
    private final Prop<Boolean> lidOpen;

    /** Construct a new {@link PreheatingTemperatureNotification} */
    @Using({"severity", "message", "detail", "creationTime", "receptionTime", "temperature", "ATemp",
	"BTemp", "displayReady", "ready", "loaded", "lidOpen"})
    public PreheatingTemperatureNotification(Severity severity, String message, String detail, 
        DateTime creationTime, DateTime receptionTime, double temperature, double ATemp, double BTemp,
        boolean displayReady, boolean ready, boolean loaded, boolean lidOpen) 
    {
        // Full constructor, used to restore all twelve persisted values in @Using order.
        super(severity, message, detail, creationTime, receptionTime);
        // The primitive doubles and booleans are boxed, so these Props never hold null.
        this.temperature = create("temperature", temperature);
	    this.ATemp = create("ATemp", ATemp);
	    this.BTemp = create("BTemp", BTemp);
	    this.displayReady = create("displayReady", displayReady);
	    this.ready = create("ready", ready);
	    this.loaded = create("loaded", loaded);
	    this.lidOpen = create("lidOpen", lidOpen);
    }
            
    /** Construct a new {@link PreheatingTemperatureNotification} with the given temperature 
     * and reception time as now. 
     */
    public PreheatingTemperatureNotification(Severity severity, String message, String detail, 
        DateTime creationTime, double temperature, double ATemp, double BTemp,
        boolean displayReady, boolean ready, boolean loaded, boolean lidOpen) 
    {
        // Same fields as the full constructor, but reception is stamped as now.
        super(severity, message, detail, creationTime, new DateTime()); // Reception is now
        this.temperature = create("temperature", temperature);
	    this.ATemp = create("ATemp", ATemp);
	    this.BTemp = create("BTemp", BTemp);
	    this.displayReady = create("displayReady", displayReady);
	    this.ready = create("ready", ready);
	    this.loaded = create("loaded", loaded);
	    this.lidOpen = create("lidOpen", lidOpen);
    }
    
    /** Prop with the overall temperature of the system */
    public Prop<Double> temperature() {
        return temperature;
    }
    
    /** Prop with the peltier A temperature */
    public Prop<Double> ATemp() {
        return ATemp;
    }
    
    /** Prop with the peltier B temperature */
    public Prop<Double> BTemp() {
        return BTemp;
    }
    
    /** Prop indicating if the current reaction is ready */
    public Prop<Boolean> ready() {
        return ready;
    }
    
    /** Prop indicating if the current display is displayReady */
    public Prop<Boolean> displayReady() {
        return displayReady;
    }
    
    /** Prop indicating if a Lid is OPEN or CLOSE*/
    public Prop<Boolean> lidOpen() {
        return lidOpen;
    }

    /** Prop indicating if a reaction loaded*/
    public Prop<Boolean> loaded() {
        return loaded;
    }
}
