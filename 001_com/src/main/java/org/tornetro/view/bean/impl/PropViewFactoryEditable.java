package org.tornetro.view.bean.impl;

import org.tornetro.bean.Bean;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.JView;
import org.tornetro.view.impl.LabelView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.EnumPropSpinnerEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;
import org.tornetro.view.primitive.impl.StringPropTextFieldEditor;

/**
 * {@link PropViewFactory} giving editors: a check box for booleans, spinners
 * for numbers and enums, a text field for strings, and a label for any other
 * type.
 */
public class PropViewFactoryEditable implements PropViewFactory {

	@Override
	public <T> JView viewFor(Reference<? extends Bean> bean, PropName<T> name) {
		// A null lock means the editor is never locked.
		return viewFor(bean, name, null);
	}

	@Override
	public <T> JView viewFor(Reference<? extends Bean> bean, PropName<T> name, Prop<Boolean> locked) {
		// The class comes from the name, so a name with no prop class gets a read-only label.
		return viewFor(propFor(bean, name), name.getPropClass(), locked);
	}

	/**
	 * @param bean reference to a bean
	 * @param name name of a prop of the bean
	 * @return editable prop following the named prop of whichever bean the
	 *         reference holds
	 */
	public static <T> Prop<T> propFor(Reference<? extends Bean> bean, final PropName<T> name) {
		return Props.editableFromRef(name.getPropClass(), bean).to(new PathStep<Bean, T>() {
			@Override
			public Prop<T> transform(Bean source) {
				// The name is looked up again on whichever bean the reference holds at the time.
				return find(source, name.getString());
			}
		});
	}

	/**
	 * @param bean a bean
	 * @param name name of one of its props
	 * @return the prop, or null if the bean has none of that name
	 */
	@SuppressWarnings("unchecked")
	static <T> Prop<T> find(Bean bean, String name) {
		// The first prop with the name wins. The cast is unchecked: a wrong T shows up only when a
		// value is used.
		for (Prop<?> p : bean.features().getList()) {
			if (p.getName().getString().equals(name)) {
				return (Prop<T>) p;
			}
		}
		return null;
	}

	/**
	 * @param prop a prop
	 * @param clazz class of its values
	 * @param locked lock prop, or null for never locked
	 * @return an editor of the prop, or a label for a type with no editor
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	JView viewFor(Prop<?> prop, Class<?> clazz, Prop<Boolean> locked) {
		// Classes are compared exactly, so a primitive class such as boolean.class falls through
		// to the label.
		if (clazz == Boolean.class) {
			return new BooleanPropCheckboxEditor<Boolean>((Prop<Boolean>) prop, null, locked);
		} else if (clazz == Integer.class) {
			return NumberPropSpinnerEditor.createInteger((Prop<Integer>) prop, locked);
		} else if (clazz == Double.class) {
			return NumberPropSpinnerEditor.createDouble((Prop<Double>) prop, locked);
		} else if (clazz == String.class) {
			return StringPropTextFieldEditor.create((Prop<String>) prop, locked);
		} else if (clazz != null && clazz.isEnum()) {
			// Raw types, because the enum type is known only at run time.
			return new EnumPropSpinnerEditor((Class) clazz, (Enum[]) clazz.getEnumConstants(), prop, locked);
		}
		return new LabelView(prop);
	}
}
