package org.tornetro.view.info.impl;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.IconFactory;
import org.tornetro.view.Views;
import org.tornetro.view.info.Severity;
import org.tornetro.view.info.WithSeverity;

/**
 * Renders a {@link Severity}, or the severity of a {@link WithSeverity}, as
 * the status icon of its level beside its name.
 */
public class SeverityRenderer implements IconAndHTMLRenderer {

	private static final SeverityRenderer INSTANCE = new SeverityRenderer();

	private SeverityRenderer() {
	}

	/**
	 * @return the singleton
	 */
	public static SeverityRenderer get() {
		return INSTANCE;
	}

	/** The severity of an item, or null */
	private static Severity severity(Object item) {
		if (item instanceof Severity) {
			return (Severity) item;
		}
		if (item instanceof WithSeverity) {
			WithSeverity w = (WithSeverity) item;
			// A WithSeverity whose prop is null or holds null has no severity, so canRender is
			// false for it.
			return w.severity() == null ? null : w.severity().get();
		}
		return null;
	}

	/**
	 * @param category icon category
	 * @param name icon name
	 * @return small icon of the framework
	 */
	static Icon icon(String category, String name) {
		// Package-private so that NotableRenderer shares the same icon lookup.
		return Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, category, name);
	}

	@Override
	public boolean canRender(Object item) {
		return severity(item) != null;
	}

	@Override
	public String getHTML(Object item) {
		Severity s = severity(item);
		// The first letter is kept and the rest lower-cased, so WARNING shows as "Warning".
		return s == null ? "" : s.name().charAt(0) + s.name().substring(1).toLowerCase();
	}

	@Override
	public Icon getIcon(Object item) {
		Severity s = severity(item);
		if (s == null) {
			return null;
		}
		switch (s) {
		case WARNING:
			return icon("status", "dialog-warning");
		case ERROR:
		case FAILURE:
			return icon("status", "dialog-error");
		// FINEST, UPDATE and INFO all share the information icon.
		default:
			return icon("status", "dialog-information");
		}
	}
}
