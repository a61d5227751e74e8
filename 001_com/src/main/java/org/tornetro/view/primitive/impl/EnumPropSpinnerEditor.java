package org.tornetro.view.primitive.impl;

import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornetro.properties.Prop;

/**
 * Edits an enum {@link Prop} with a spinner over a list of the constants.
 * 
 * @param <E> enum type
 */
public class EnumPropSpinnerEditor<E extends Enum<E>> extends PropEditor<E> {

	private final JSpinner spinner;

	private final Class<E> clazz;

	/**
	 * @param clazz enum class
	 * @param values the constants offered, in order
	 * @param prop the prop to edit
	 * @param locked lock prop, or null for never locked
	 */
	public EnumPropSpinnerEditor(Class<E> clazz, E[] values, Prop<E> prop, Prop<Boolean> locked) {
		super(prop, locked);
		this.clazz = clazz;
		// Only the given constants are offered, in the given order. SpinnerListModel rejects an
		// empty array.
		spinner = new JSpinner(new SpinnerListModel(Arrays.asList(values)));
		spinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (!updating) {
					// The cast through clazz checks the type at run time.
					write(EnumPropSpinnerEditor.this.clazz.cast(spinner.getValue()));
				}
			}
		});
		start();
	}

	@Override
	protected void show(E value) {
		// A null value leaves the spinner as it is. A constant not among those offered is rejected
		// by the list model.
		if (value != null) {
			spinner.setValue(value);
		}
	}

	@Override
	protected void setEditable(boolean enabled) {
		spinner.setEnabled(enabled);
	}

	@Override
	public JComponent getComponent() {
		return spinner;
	}
}
