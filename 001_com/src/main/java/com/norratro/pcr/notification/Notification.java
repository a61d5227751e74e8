package com.norratro.pcr.notification;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.info.Created;
import org.tornetro.view.info.Received;
import org.tornetro.view.info.WithSeverity;

/** A notification displayed to the user (for example with an icon and text) */
public interface Notification extends Bean, Created, Received, WithSeverity {
    
    /** {@link Prop} containing a message laying out the basic information a user 
     * would want to know about the {@link Notification}, usually in one line. */
    Prop<String> message();
    
    /** {@link Prop} containing detail on a {@link Notification}. It is allowed for this
     * text to be fairly large, spanning multiple lines, but it should not usually 
     * contain a large amount of text. It is allowed to have newline characters to 
     * trigger a new line. */
    Prop<String> detail();
    
    /** {@link PathStep} to the {@link Notification#message()} {@link Prop} */
    static final PathStep<Notification, String> toMessage 
        = new PathStep<Notification, String>() 
    {
        // Returns the Prop itself rather than its value, so a path built from this step follows
        // the message as it changes.
        public Prop<String> transform(Notification source) {
            return source.message();
        }
    };
    
    /** {@link PathStep} to the {@link Notification#detail()} {@link Prop} */
    static final PathStep<Notification, String> toDetail
        = new PathStep<Notification, String>()
    {
        // Returns the detail Prop itself, so views bound through this step see the multi-line text
        // rather than a snapshot.
        public Prop<String> transform(Notification source) {
            return source.detail();
        }
    };
}
