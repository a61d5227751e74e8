package org.tornetro.view;

import java.awt.Toolkit;
import java.awt.event.InputEvent;

import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ResourceIconFactory;
import org.tornetro.view.impl.ViewSystemDefault;

/**
 * Access to the shared {@link ViewSystem}, the framework's icons and the
 * platform's keyboard conventions.
 */
public class Views {

	/** Icons under org/tornetro/view/&lt;size&gt;/&lt;category&gt;/&lt;name&gt;.png */
	private static final IconFactory ICON_FACTORY = new ResourceIconFactory(Views.class);

	/**
	 * Made when this class initialises, so every caller of getViewSystem registers into and reads
	 * from this one registry.
	 */
	private static final ViewSystem VIEW_SYSTEM = new ViewSystemDefault();

	private Views() {
	}

	/**
	 * @return the factory of the framework's icons
	 */
	public static IconFactory getIconFactory() {
		return ICON_FACTORY;
	}

	/**
	 * @return the shared view system
	 */
	public static ViewSystem getViewSystem() {
		return VIEW_SYSTEM;
	}

	/**
	 * @return the platform's menu shortcut modifier mask (Ctrl, or Command on
	 *         Mac OS), as an extended modifier
	 */
	public static int osSpecificMask() {
		// Read from the toolkit on every call; in a headless environment the default toolkit
		// throws HeadlessException instead.
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
	}

	/**
	 * @param modifiers extended modifiers of a mouse event
	 * @return true if the modifiers ask to add to a selection rather than
	 *         replace it (shift, or the platform's menu shortcut key)
	 */
	public static boolean mouseModifiersAnyMultipleSelection(int modifiers) {
		// Shift alone is enough, so a shift-click extends a selection without the menu shortcut
		// key.
		return (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0 || mouseModifiersDisconnectedSelection(modifiers);
	}

	/**
	 * @param modifiers extended modifiers of a mouse event
	 * @return true if the modifiers ask for a selection of separate items (the
	 *         platform's menu shortcut key)
	 */
	public static boolean mouseModifiersDisconnectedSelection(int modifiers) {
		// The mask is an extended DOWN_MASK value, so pass MouseEvent.getModifiersEx(), not
		// getModifiers().
		return (modifiers & osSpecificMask()) != 0;
	}
}
