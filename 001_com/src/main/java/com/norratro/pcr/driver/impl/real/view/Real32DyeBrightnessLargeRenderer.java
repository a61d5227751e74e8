package com.norratro.pcr.driver.impl.real.view;

import com.norratro.pcr.acquisition.DyeBrightness;
import com.norratro.pcr.driver.impl.real.Real32AcquisitionPresetRenderer;
import com.norratro.pcr.driver.impl.real.Real32Driver;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;

/**
 * Renders a {@link DyeBrightness} in large format, by delegating to the
 * renderer for the matching acquisition preset
 */
public class Real32DyeBrightnessLargeRenderer implements IconAndHTMLRenderer
{
	private final boolean multiline;
	
	public Real32DyeBrightnessLargeRenderer(boolean multiline)
	{
		this.multiline = multiline;
	}
	
	/**
	 * Renders a large icon
	 */
	@Override
	public Icon getIcon(Object o)
	{
		// Only DyeBrightness values are drawn, using the icon of their matching acquisition
		// preset. Any other object gets no icon.
		if (o instanceof DyeBrightness)
		{
			DyeBrightness brightness = (DyeBrightness)o;
			// Delegate to AcquisitionPresetRenderer
			return Real32AcquisitionPresetRenderer.get(multiline).getIcon(Real32Driver.presetForDyeBrightness(brightness));
		}
		return null;
	}

	@Override
	public String getHTML(Object o)
	{
		if (o instanceof DyeBrightness)
		{
			DyeBrightness brightness = (DyeBrightness)o;
			// Delegate to AcquisitionPresetRenderer
			return Real32AcquisitionPresetRenderer.get(multiline).getHTML(Real32Driver.presetForDyeBrightness(brightness));
		}
		// Non-DyeBrightness objects fall back to toString, so a null argument here throws.
		return o.toString();
	}
	
	@Override
	public boolean canRender(Object o)
	{
		return o instanceof DyeBrightness;
	}
}
