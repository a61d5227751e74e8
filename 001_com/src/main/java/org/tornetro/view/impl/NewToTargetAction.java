package org.tornetro.view.impl;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.tornetro.ui.IconFactory;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.view.Messages;
import org.tornetro.view.Views;

/**
 * Action that gets a new instance from a {@link Source} and puts it to a
 * {@link Target}; nothing is put when the source has no instance.
 * 
 * @param <T> type of instance
 */
public class NewToTargetAction<T> extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final Source<? extends T> source;

	private final Target<? super T> target;

	/**
	 * Private: instances are made through create, which infers T from its arguments.
	 */
	private NewToTargetAction(Source<? extends T> source, Target<? super T> target) {
		super(Messages.getString("NewToTargetAction.text"),
			Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "document-new"));
		putValue(SHORT_DESCRIPTION, Messages.getString("NewToTargetAction.description"));
		this.source = source;
		this.target = target;
	}

	/**
	 * @param source new instances
	 * @param target takes each new instance
	 * @return the action
	 */
	public static <T> NewToTargetAction<T> create(Source<? extends T> source, Target<? super T> target) {
		return new NewToTargetAction<T>(source, target);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		T t;
		try {
			t = source.get();
		} catch (NoInstanceAvailableException ex) {
			return;
		}
		target.put(t);
	}
}
