package org.tornetro.view.primitive.impl;

import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornetro.properties.Prop;
import org.tornetro.transformer.Transformer;
import org.tornetro.view.CompletionException;

/**
 * Edits a numeric {@link Prop} with a spinner. The spinner may show the
 * value transformed (e.g. counting from one instead of zero); the user's
 * value is transformed back before it is written.
 * 
 * @param <T> type of value edited
 */
public class NumberPropSpinnerEditor<T extends Number> extends PropEditor<T> {

	private final JSpinner spinner;

	/** From the spinner's number to the prop's type */
	private final Transformer<Number, T> converter;

	/** From the prop's value to the value shown */
	private final Transformer<T, T> toDisplay;

	/** From the value shown to the prop's value */
	private final Transformer<T, T> fromDisplay;

	/**
	 * @param prop the prop to edit
	 * @param model spinner model giving range and step
	 * @param converter from the spinner's numbers to the prop's type
	 */
	public NumberPropSpinnerEditor(Prop<T> prop, SpinnerNumberModel model, Transformer<Number, T> converter) {
		// No lock and no display transforms; the prop's value is shown as it is.
		this(prop, model, converter, null, null, null);
	}

	private NumberPropSpinnerEditor(Prop<T> prop, SpinnerNumberModel model, Transformer<Number, T> converter,
		Prop<Boolean> locked, Transformer<T, T> toDisplay, Transformer<T, T> fromDisplay) {
		super(prop, locked);
		this.converter = converter;
		this.toDisplay = toDisplay;
		this.fromDisplay = fromDisplay;
		spinner = new JSpinner(model);
		spinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (!updating) {
					// Also fires when show() calls setValue and when commitEdit stores typed text.
					// Only events while updating is false are written.
					writeShown((Number) spinner.getValue());
				}
			}
		});
		start();
	}

	private static final Transformer<Number, Integer> INTEGER = new Transformer<Number, Integer>() {
		@Override
		public Integer transform(Number n) {
			return n.intValue();
		}
	};

	private static final Transformer<Number, Double> DOUBLE = new Transformer<Number, Double>() {
		@Override
		public Double transform(Number n) {
			return n.doubleValue();
		}
	};

	private static SpinnerNumberModel integerModel() {
		// Unbounded, starting at 0 with step 1. A new model per editor, since a model holds the
		// spinner's value.
		return new SpinnerNumberModel(Integer.valueOf(0), null, null, Integer.valueOf(1));
	}

	private static SpinnerNumberModel doubleModel() {
		return new SpinnerNumberModel(Double.valueOf(0), null, null, Double.valueOf(1));
	}

	/**
	 * @param prop the prop to edit
	 * @param locked lock prop, or null for never locked
	 * @return an editor of whole numbers
	 */
	public static NumberPropSpinnerEditor<Integer> createInteger(Prop<Integer> prop, Prop<Boolean> locked) {
		return new NumberPropSpinnerEditor<Integer>(prop, integerModel(), INTEGER, locked, null, null);
	}

	/**
	 * An editor of an index counted from zero that the user sees counted from
	 * one
	 * 
	 * @param prop the prop to edit
	 * @param locked lock prop, or null for never locked
	 * @return the editor
	 */
	public static NumberPropSpinnerEditor<Integer> createOneBasedDisplayInteger(Prop<Integer> prop, Prop<Boolean> locked) {
		return new NumberPropSpinnerEditor<Integer>(prop, integerModel(), INTEGER, locked,
			new Transformer<Integer, Integer>() {
				@Override
				public Integer transform(Integer i) {
					// Prop 0 is shown as 1.
					return i + 1;
				}
			}, new Transformer<Integer, Integer>() {
				@Override
				public Integer transform(Integer i) {
					// A shown 3 is written as 2. There is no range check, so a shown 0 writes -1.
					return i - 1;
				}
			});
	}

	/**
	 * @param prop the prop to edit
	 * @return an editor of real numbers
	 */
	public static NumberPropSpinnerEditor<Double> createDouble(Prop<Double> prop) {
		return createDouble(prop, null);
	}

	/**
	 * @param prop the prop to edit
	 * @param locked lock prop, or null for never locked
	 * @return an editor of real numbers
	 */
	public static NumberPropSpinnerEditor<Double> createDouble(Prop<Double> prop, Prop<Boolean> locked) {
		return createDouble(prop, locked, null);
	}

	/**
	 * @param prop the prop to edit
	 * @param locked lock prop, or null for never locked
	 * @param toDisplay transforms the prop's value before it is shown, or null
	 * @return an editor of real numbers
	 */
	public static NumberPropSpinnerEditor<Double> createDouble(Prop<Double> prop, Prop<Boolean> locked,
		Transformer<Double, Double> toDisplay) {
		// No reverse transform is given, so the spinner's number is written as shown.
		return new NumberPropSpinnerEditor<Double>(prop, doubleModel(), DOUBLE, locked, toDisplay, null);
	}

	/** Write a number shown in the spinner to the prop */
	private void writeShown(Number shown) {
		// The number is converted to the prop's type first, because fromDisplay takes T.
		T value = converter.transform(shown);
		write(fromDisplay == null ? value : fromDisplay.transform(value));
	}

	@Override
	protected void show(T value) {
		if (value != null) {
			// A null value leaves the spinner as it is.
			spinner.setValue(toDisplay == null ? value : toDisplay.transform(value));
		}
	}

	@Override
	protected void setEditable(boolean enabled) {
		spinner.setEnabled(enabled);
	}

	@Override
	public void commit() throws CompletionException {
		try {
			// Parses typed text into the model. On success the change listener writes it to the
			// prop.
			spinner.commitEdit();
		} catch (ParseException e) {
			// update() runs before the parse failure is reported as a CompletionException carrying
			// its message.
			update();
			throw new CompletionException("Not a number: " + e.getMessage(), e);
		}
	}

	@Override
	public JComponent getComponent() {
		return spinner;
	}
}
