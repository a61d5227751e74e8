package com.norratro.pcr.view.notification;

import com.norratro.pcr.notification.Notification;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.view.info.impl.SeverityRenderer;

/**
 * Renders {@link Notification} objects so that they are appropriate for a
 * variety of contexts.
 */
public class NotificationRenderer implements IconAndHTMLRenderer {

	/** Singleton instance which includes all details */
	private static final NotificationRenderer DETAIL_INSTANCE = new NotificationRenderer(
		true);
	/** Singleton instance which does not show details */
	private static final NotificationRenderer INSTANCE = new NotificationRenderer(
		false);
	/** Whether or not the rendered text should include the detail string */
	private final boolean displayDetail;

	/**
	 * The singleton instance which includes the detail of a
	 * {@link Notification} in its HTML representation
	 * 
	 * @return the singleton
	 */
	public static final NotificationRenderer get() {
		// The no-argument form always returns the instance that includes detail.
		return DETAIL_INSTANCE;
	}

	/**
	 * @param displayDetail Whether to display details of the notification
	 * @return the singleton
	 */
	public static final NotificationRenderer get(boolean displayDetail) {
		if (displayDetail) {
			return DETAIL_INSTANCE;
		} else {
			return INSTANCE;
		}
	}

	/**
	 * Construct a new renderer
	 * 
	 * @param displayDetail whether detail should be rendered
	 */
	private NotificationRenderer(boolean displayDetail) {
		this.displayDetail = displayDetail;
	}

	@Override
	public boolean canRender(Object object) {
		return object instanceof Notification;
	}

	@Override
	public String getHTML(Object target) {
		// Anything that is not a Notification falls back to toString(), so a null target would
		// throw here.
		if (canRender(target)) {
			Notification notify = (Notification) target;
			// Bolded message
			String html = "<b>" + notify.message().get() + "</b>";
			// Only the detail instance appends the detail; the no-detail instance shows just the
			// bold message, which suits the single-line alert bar.
			if (displayDetail) {
				// Non-bolded detail
				html += " " + notify.detail().get();
			}
			return html;
		} else {
			// Backup rendering choice
			return target.toString();
		}
	}
	@Override
	public Icon getIcon(Object target) {
		// The icon is taken from the severity renderer, whatever the target is.
		return SeverityRenderer.get().getIcon(target);
	}
}
