package org.tornetro.view.impl;

import java.util.Arrays;

import org.tornetro.properties.Prop;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;

/**
 * Shows one of two views, as a Boolean {@link Prop} holds true or not. Both
 * views are kept up to date.
 */
public class OptionView extends CardsView {

	private final CompositeViewHelper helper;

	/**
	 * @param option chooses the view shown
	 * @param whenTrue shown while the option holds true
	 * @param otherwise shown while it does not
	 */
	public OptionView(Prop<Boolean> option, JView whenTrue, JView otherwise) {
		super(option, whenTrue.getComponent(), otherwise.getComponent());
		// Both views are handed to the helper, so both are updated, committed, cancelled and
		// disposed, not just the one shown.
		helper = new CompositeViewHelper(Arrays.asList(whenTrue, otherwise));
	}

	@Override
	public void update() {
		super.update();
		// helper is null only while the superclass constructor runs, which may call update before
		// this field is assigned.
		if (helper != null) {
			helper.update();
		}
	}

	@Override
	public void cancel() {
		helper.cancel();
	}

	@Override
	public void commit() throws CompletionException {
		helper.commit();
	}

	@Override
	public boolean isEditing() {
		return helper.isEditing();
	}

	@Override
	public void dispose() {
		super.dispose();
		helper.dispose();
	}
}
