package com.norratro.pcr.driver.impl.real.view;

import com.norratro.pcr.PCR;
import com.norratro.real32driver.Real32Instrument;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.view.info.Illustrated;

/**
 * Custom renderer style for showing a Real32 instrument on one line
 */
public class Real32InstrumentOneLineRenderer implements IconAndHTMLRenderer
{
	private static Real32InstrumentOneLineRenderer me;
	
	public boolean canRender(Object o)
	{
		return o instanceof Real32Instrument;
	}
	
	public String getHTML(Object o)
	{
		if (canRender(o))
		{
			Real32Instrument i = (Real32Instrument)o;
			
			// An empty id adds nothing; otherwise the id is shown in parentheses, for example "
			// (A1)".
			String idStr = i.id().get().trim();
			if (!idStr.isEmpty())
				idStr = " (" + idStr + ")";
			
			// If not god mode, leave out host address
			String hostStr = "";
			// The host part is included only in god mode. Hosts starting with 169.254 are shown in
			// green.
			if (PCR.godModeEnabled())
			{
				hostStr = i.host().get().trim();
				if (!hostStr.isEmpty())
				{
					// Link-local addresses are on the 169.254* prefix
					if (hostStr.startsWith("169.254"))
						hostStr = "<i> at <font color=\"#00AA00\">" + hostStr + "</font></i>";
					else
						hostStr = "<i> at " + hostStr + "</i>";
				}
			}
			
			return "<html><b>" + i.name().get() + "</b>" + idStr + hostStr + "</html>";
		}
		return o.toString();
	}

	public Icon getIcon(Object o)
	{
		// Any Illustrated object gets its illustration, not just instruments; anything else gets
		// no icon.
		if (o instanceof Illustrated)
		{
			return ((Illustrated)o).illustration().get();
		}
		return null;
	}
	
	/** Get the single instance of this */
	public static Real32InstrumentOneLineRenderer get()
	{
		if (me == null)
			me = new Real32InstrumentOneLineRenderer();
		return me;
	}
}
