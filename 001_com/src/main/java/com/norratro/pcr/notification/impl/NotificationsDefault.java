/*
 * Keeps an ordered list of notifications in a ListProp, plus a derived current prop that
 * currentCalc recomputes from that list. add appends to the underlying list. current is then the
 * newest entry whose severity is not FINEST, or simply the newest entry when PCR.godModeEnabled()
 * is true. The constructors are private, so instances come from the static create methods.
 */
package com.norratro.pcr.notification.impl;

import com.norratro.pcr.PCR;
import com.norratro.pcr.notification.Notification;
import com.norratro.pcr.notification.Notifications;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.ListCalculation;
import org.tornetro.properties.list.ListProp;
import org.tornetro.view.info.Severity;

/** Default implementation of {@link Notifications} */
public class NotificationsDefault extends BeanDefault 
    implements Notifications
{
    
    /** @see #contents() */
    private final ListProp<Notification> contents;
    
    // Current notification is the last one that is not FINEST, unless god mode shows all
    ListCalculation<ListProp<Notification>, Notification> currentCalc
        = new ListCalculation<ListProp<Notification>, Notification>()
    {
        @Override
        public Notification calculate(List<? extends ListProp<Notification>> sources) {
            // listCalculated is given only this.contents as its source, so index 0 is always that
            // list.
            ListProp<Notification> contents = sources.get(0);
            if(contents.size() == 0) {
                return null;
            } else {
            	List<Notification> cur = contents.get();
            	// Scanning backwards makes the latest match win. For [INFO a, FINEST b], the
            	// result is a without god mode and b with it.
            	for(int i = cur.size() - 1; i >= 0; i--){
            		Notification n = cur.get(i);
            		Severity s = n.severity().get();
            		boolean doPrint = (s != Severity.FINEST) || (PCR.godModeEnabled());
            		if(doPrint){
            			return n;
            		}
            	}
            	// Reached only when every entry is FINEST and god mode is off.
            	return null;
            } 
        }
    };
    
	private final Prop<Notification> current;
    
    /** Create {@link NotificationsDefault} from a {@link List} */
    public static final NotificationsDefault create(List<Notification> contents) {
    	return new NotificationsDefault(CListDefault.create(contents));
    }
    
    public static final NotificationsDefault create() {
    	return new NotificationsDefault();
    }
    
    private NotificationsDefault() {
        this(new CListDefault<Notification>());
    }
    
    @SuppressWarnings("unchecked")
    @Using("contents")
    private NotificationsDefault(CList<Notification> contents) {
        super(); 
        // contents must be created before current, because listCalculated takes this.contents as
        // its source.
        this.contents = createList(Notification.class, "contents", contents);
        this.current = listCalculated(Notification.class, "current", currentCalc, this.contents);
        this.contents.get().features().putMetadata("Do not undo");
    }

    /** Adds a {@link Notification} */
    @Override
    public void add(Notification notification) {
        // Appending to the underlying list is what lets the current calculation see the new entry.
        contents.get().add(notification);
    }

    @Override
    public Prop<Notification> current() {
        return current;
    }

    @Override
    public ListProp<Notification> contents() {
        return contents;
    }
}
