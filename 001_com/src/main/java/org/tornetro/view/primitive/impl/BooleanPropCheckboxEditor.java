package org.tornetro.view.primitive.impl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import org.tornetro.properties.Prop;

/**
 * Edits a Boolean {@link Prop} with a check box, labelled by a name prop.
 * 
 * @param <T> type of value edited
 */
public class BooleanPropCheckboxEditor<T extends Boolean> extends PropEditor<T> {

	private final JCheckBox checkBox = new JCheckBox();

	/** Label of the check box; may be null */
	private final Prop<String> name;

	/**
	 * @param prop the prop to edit
	 * @param name label of the check box, or null for none
	 * @param locked lock prop, or null for never locked
	 */
	public BooleanPropCheckboxEditor(Prop<T> prop, Prop<String> name, Prop<Boolean> locked) {
		super(prop, locked);
		this.name = name;
		checkBox.setOpaque(false);
		checkBox.addActionListener(new ActionListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void actionPerformed(ActionEvent e) {
				// Writes only while updating is false.
				if (!updating) {
					// Boolean is final, so T is always Boolean at run time and this cast cannot
					// fail.
					write((T) Boolean.valueOf(checkBox.isSelected()));
				}
			}
		});
		// Called last, once the label field and the listener are set.
		start(name);
	}

	/**
	 * @param prop the prop to edit
	 * @param name label of the check box
	 * @return the editor
	 */
	public static BooleanPropCheckboxEditor<Boolean> create(Prop<Boolean> prop, Prop<String> name) {
		return new BooleanPropCheckboxEditor<Boolean>(prop, name, null);
	}

	/**
	 * @param prop the prop to edit
	 * @param name label of the check box
	 * @param locked lock prop, or null for never locked
	 * @return the editor
	 */
	public static BooleanPropCheckboxEditor<Boolean> create(Prop<Boolean> prop, Prop<String> name, Prop<Boolean> locked) {
		return new BooleanPropCheckboxEditor<Boolean>(prop, name, locked);
	}

	@Override
	protected void show(T value) {
		// A null value shows unchecked.
		checkBox.setSelected(Boolean.TRUE.equals(value));
		if (name != null) {
			// The label is read again on each show, so changes of the name prop appear.
			checkBox.setText(name.get());
		}
	}

	@Override
	protected void setEditable(boolean enabled) {
		checkBox.setEnabled(enabled);
	}

	@Override
	public JCheckBox getComponent() {
		return checkBox;
	}

	@Override
	public boolean selfNaming() {
		// Names itself only when a label is given.
		return name != null;
	}
}
