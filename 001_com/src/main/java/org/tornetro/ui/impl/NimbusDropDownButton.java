package org.tornetro.ui.impl;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * A {@link JDropDownButton} that keeps the Nimbus look and feel's own button painting.
 */
public class NimbusDropDownButton extends JDropDownButton
{
	private static final long serialVersionUID = 1L;

	/**
	 * Make an empty drop-down button
	 */
	public NimbusDropDownButton()
	{
		// Turns the fill and border that HolderToggleButton turned off back on, so Nimbus paints
		// the button and paintComponent skips its own fill; the arrow is still drawn.
		setContentAreaFilled(true);
		setBorderPainted(true);
	}

	/**
	 * @return true if the look and feel in use is Nimbus
	 */
	public static boolean isNimbusAvailable()
	{
		LookAndFeel laf = UIManager.getLookAndFeel();
		// Compares the look and feel's ID rather than its class.
		return laf != null && "Nimbus".equals(laf.getID());
	}
}
