/*
 * Renders a Problem for icon-and-HTML displays as HTML with its name in bold followed by its
 * description, plus a small status icon chosen by its severity; one shared instance comes from
 * get(), and items that are not Problems get their toString text and no icon.
 */
package org.tornetro.view.problem.impl;

import javax.swing.Icon;

import org.tornetro.problem.Problem;
import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.IconFactory;
import org.tornetro.view.Views;

/**
 * Renders a {@link Problem}: the status icon of its severity beside its name
 * in bold and its description.
 */
public class ProblemRenderer implements IconAndHTMLRenderer {

	private static final ProblemRenderer INSTANCE = new ProblemRenderer();

	private ProblemRenderer() {
	}

	/**
	 * @return the singleton
	 */
	public static ProblemRenderer get() {
		return INSTANCE;
	}

	@Override
	public boolean canRender(Object item) {
		return item instanceof Problem;
	}

	@Override
	public String getHTML(Object item) {
		if (!canRender(item)) {
			return item == null ? "" : item.toString();
		}
		Problem p = (Problem) item;
		String name = p.name().get();
		String description = p.description().get();
		// For name "Disk" and description "full" this gives "<b>Disk</b> full"; a null description
		// adds no space.
		return "<b>" + (name == null ? "" : name) + "</b>" + (description == null ? "" : " " + description);
	}

	@Override
	public Icon getIcon(Object item) {
		// A null severity must return here, because switching on a null enum throws
		// NullPointerException.
		if (!canRender(item) || ((Problem) item).severity().get() == null) {
			return null;
		}
		switch (((Problem) item).severity().get()) {
		case ERROR:
			return icon("dialog-error");
		case WARNING:
			return icon("dialog-warning");
		// Every severity other than ERROR and WARNING gets the information icon.
		default:
			return icon("dialog-information");
		}
	}

	private static Icon icon(String name) {
		return Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "status", name);
	}
}
