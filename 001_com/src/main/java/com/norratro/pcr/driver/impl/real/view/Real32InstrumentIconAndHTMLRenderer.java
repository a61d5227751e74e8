/*
 * Supplies the list label and icon for Real32 instruments. USB instruments show only a bold name
 * and share one cached icon. Network instruments show the name, ID and status, with the
 * instrument's own illustration as the icon. getIcon also serves any other Illustrated object, and
 * one shared instance is handed out through get().
 */
package com.norratro.pcr.driver.impl.real.view;

import com.norratro.pcr.device.DeviceStatus;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.real32driver.Real32Instrument;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.info.Illustrated;

public class Real32InstrumentIconAndHTMLRenderer implements IconAndHTMLRenderer
{
	/** Cache the immutable icon for USB devices */
	static final ImmutableIcon iconRaw =
		ImmutableIcon.fromImage(
			PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "instrument","usb-drive"));
	
	/**
	 * Created on the first call to get() and returned on every later call.
	 */
	private static Real32InstrumentIconAndHTMLRenderer me; 
	
	public boolean canRender(Object o)
	{
		return o instanceof Real32Instrument;
	}
	
	public String getHTML(Object o)
	{
		if (canRender(o))
		{
			Real32Instrument instrument = (Real32Instrument)o;
			// For USB devices the ID and status are left out.
			if (instrument.isUSB().get())
			{
				// No ID or status shown for USB device
				String format = "<html><b>%s</b></html>";
				return String.format(format, instrument.name().get());
			}
			else
			{
				// Show name in bold, ID, and status
				String format = "<html><b>%s</b> (%s)<br/><i>%s</i></html>";
				DeviceStatus status = instrument.status().get();
				return String.format(format, 
					instrument.name().get(),
					instrument.id().get(),
					status.toString());
			}
		}
		// Objects that are not instruments fall back to their toString text.
		return o.toString();
	}

	public Icon getIcon(Object o)
	{		
		if (o instanceof Real32Instrument)
		{
			Real32Instrument instrument = (Real32Instrument)o;
			// Special cached icon if USB
			if (instrument.isUSB().get())
				return iconRaw;
			else
				return instrument.illustration().get();
		}
		else if (o instanceof Illustrated)
		{
			// Any other Illustrated object still gets its own illustration as the icon.
			return ((Illustrated)o).illustration().get();
		}
		// Any other object has no icon.
		return null;
	}
	
	/** Get the single instance of this */
	public static Real32InstrumentIconAndHTMLRenderer get()
	{
		if (me == null)
			me = new Real32InstrumentIconAndHTMLRenderer();
		return me;
	}
}
