package com.norratro.pcr.icons;

import java.awt.Image;

import javax.swing.Icon;

import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ResourceIconFactory;

/** {@link IconFactory} for all icons used by the program, loading them as resources
 * relative to this class. */
public class PCRIcons {
    
    /** {@link IconFactory} providing all icons used in the application */
    public static final IconFactory FACTORY = new ResourceIconFactory(PCRIcons.class);
    
    /** @see IconFactory#getIcon(IconSize, String, String) */
    public static Icon getIcon(IconFactory.IconSize size, String name, String detail) {
        // Every call goes through the single shared FACTORY, so all icons resolve against
        // resources next to this class.
        return FACTORY.getIcon(size, name, detail);
    }
    
    /** @see IconFactory#getImage(IconSize, String, String) */
    public static Image getImage(IconFactory.IconSize size, String name, String detail) {
        // Same lookup as getIcon, but returns the raw Image, for example for window icons that
        // need an Image rather than an Icon.
        return FACTORY.getImage(size, name, detail);
    }
}
