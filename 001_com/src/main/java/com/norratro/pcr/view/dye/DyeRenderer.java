package com.norratro.pcr.view.dye;

import com.norratro.pcr.dye.Dye;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;

/**
 * An {@link IconAndHTMLRenderer} for {@link Dye}s
 */
public class DyeRenderer implements IconAndHTMLRenderer {

	private static final DyeRenderer INSTANCE = new DyeRenderer();
	
	private DyeRenderer() {
		// Do not instantiate
	}
	
	/**
	 * @return an instance
	 */
	public static final DyeRenderer instance() {
		return INSTANCE;
	}
	
	@Override
	public boolean canRender(Object item) {
		return (item instanceof Dye);
	}

	@Override
	public String getHTML(Object item) {
		if (canRender(item)) {
			Dye d = (Dye) item;
			//TODO add other aspects here
			return d.name().get();
		} else {
			// Items other than Dye fall back to toString; a null item throws NullPointerException
			// here.
			return item.toString();
		}

	}

	@Override
	public Icon getIcon(Object item) {
		// Dyes are always shown without an icon.
		return null;
	}

}
