package org.tornetro.view.bean.impl;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.PropUtils;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeViewHelper;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

/**
 * Edits the props of the bean a {@link Reference} holds, as a form of labels
 * and editors: either the props named, in that order, or every prop of a type
 * that has an editor and no {@link #NO_DISPLAY} metadata. The form is made
 * again whenever the reference holds another bean.
 */
public class BeanEditor implements JView, ChangeListener {

	/** Metadata of props that are not shown when all props are shown */
	private static final String NO_DISPLAY = "org.tornetro.view.bean.impl.NO_DISPLAY";

	private static final PropViewFactoryEditable FACTORY = new PropViewFactoryEditable();

	private final Reference<? extends Bean> bean;
	/** Names of the props shown, or null for all */
	private final List<String> names;
	/** Tool tip descriptions by prop name */
	private final Map<String, String> descriptions;
	private final Prop<Boolean> locked;
	private final String columnLayout;

	private final JPanel panel = new JPanel(new BorderLayout());

	/**
	 * The bean the form was last made for; update() compares it by identity.
	 */
	private Bean current = null;
	/**
	 * Starts empty so that the first build() can dispose it like any later one.
	 */
	private CompositeViewHelper editors = new CompositeViewHelper(Collections.emptyList());

	private BeanEditor(Reference<? extends Bean> bean, List<String> names, Map<String, String> descriptions,
		Prop<Boolean> locked, String columnLayout) {
		this.bean = bean;
		this.names = names;
		// Null becomes an empty map so build() can look descriptions up directly.
		this.descriptions = descriptions == null ? Collections.<String, String> emptyMap() : descriptions;
		this.locked = locked;
		this.columnLayout = columnLayout;
		panel.setOpaque(false);
		// The form is made before registering, so the first update already has editors to refresh.
		build();
		Props.getPropSystem().getUpdateManager().registerUpdatable(this);
		// Listens to the prop that holds the bean; each editor follows its own prop of the bean.
		bean.value().features().addListener(this);
	}

	/**
	 * @param bean reference to the bean
	 * @return editor of all the bean's props
	 */
	public static BeanEditor create(Reference<? extends Bean> bean) {
		return new BeanEditor(bean, null, null, null, Views.getViewSystem().getStandard3ColumnDefinition());
	}

	/**
	 * @param bean reference to the bean
	 * @param locked lock prop: no editing while it holds true
	 * @return editor of all the bean's props
	 */
	public static BeanEditor create(Reference<? extends Bean> bean, Prop<Boolean> locked) {
		return new BeanEditor(bean, null, null, locked, Views.getViewSystem().getStandard3ColumnDefinition());
	}

	/**
	 * @param bean reference to the bean
	 * @param columnLayout FormLayout columns of label, gap and editor
	 * @return editor of all the bean's props
	 */
	public static BeanEditor create(Reference<? extends Bean> bean, String columnLayout) {
		return new BeanEditor(bean, null, null, null, columnLayout);
	}

	/**
	 * @param bean reference to the bean
	 * @param names names of the props to edit, in order
	 * @return the editor
	 */
	public static BeanEditor create(Reference<? extends Bean> bean, List<String> names) {
		return new BeanEditor(bean, names, null, null, Views.getViewSystem().getStandard3ColumnDefinition());
	}

	/**
	 * @param bean reference to the bean
	 * @param names names of the props to edit, in order
	 * @param locked lock prop: no editing while it holds true
	 * @return the editor
	 */
	public static BeanEditor create(Reference<? extends Bean> bean, List<String> names, Prop<Boolean> locked) {
		return new BeanEditor(bean, names, null, locked, Views.getViewSystem().getStandard3ColumnDefinition());
	}

	/**
	 * @param bean reference to the bean
	 * @param names names of the props to edit, in order
	 * @param descriptions descriptions of props by name, shown as tool tips
	 * @return the editor
	 */
	public static BeanEditor create(Reference<? extends Bean> bean, List<String> names, Map<String, String> descriptions) {
		return new BeanEditor(bean, names, descriptions, null, Views.getViewSystem().getStandard3ColumnDefinition());
	}

	/** The props to show for a bean */
	private List<Prop<?>> shown(Bean b) {
		List<Prop<?>> props = new ArrayList<Prop<?>>();
		// With no names, props whose type has no editor are left out, while a named prop of such a
		// type is shown as a label.
		if (names == null) {
			for (Prop<?> p : b.features().getList()) {
				if (!p.features().hasMetadata(NO_DISPLAY) && editable(classOf(p))) {
					props.add(p);
				}
			}
		} else {
			// Names keep their order; a name the bean lacks is skipped, and a repeated name gives
			// a repeated row.
			for (String name : names) {
				Prop<?> p = PropViewFactoryEditable.find(b, name);
				if (p != null) {
					props.add(p);
				}
			}
		}
		return props;
	}

	private static Class<?> classOf(Prop<?> p) {
		// Declared class first, then the class of the current value; null when neither is known,
		// and null is not editable.
		Class<?> c = p.getName().getPropClass();
		if (c == null && p.get() != null) {
			c = p.get().getClass();
		}
		return c;
	}

	/**
	 * Must match the types PropViewFactoryEditable.viewFor gives editors for; a type added there
	 * alone stays hidden when all props are shown.
	 */
	private static boolean editable(Class<?> c) {
		return c == Boolean.class || c == Integer.class || c == Double.class || c == String.class
			|| (c != null && c.isEnum());
	}

	/** Make the form for the bean the reference holds */
	private void build() {
		// Old editors are disposed first, so they stop following the previous bean's props.
		editors.dispose();
		panel.removeAll();
		// With no bean the panel stays empty and the editors list is empty.
		current = bean.value().get();
		List<JView> views = new ArrayList<JView>();
		if (current != null) {
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(columnLayout));
			for (Prop<?> p : shown(current)) {
				String name = p.getName().getString();
				JView view = FACTORY.viewFor(p, classOf(p), locked);
				views.add(view);
				JLabel label = builder.append(PropUtils.localisedName(current.getClass(), name) + ":", view.getComponent());
				String description = descriptions.get(name);
				if (description != null) {
					label.setToolTipText(description);
					view.getComponent().setToolTipText(description);
				}
				builder.nextLine();
			}
			JPanel form = builder.getPanel();
			form.setOpaque(false);
			panel.add(form, BorderLayout.CENTER);
		}
		// Replaced even with no bean, so cancel, commit and isEditing then do nothing.
		editors = new CompositeViewHelper(views);
		// Components were swapped in a panel that may already be showing.
		panel.revalidate();
		panel.repaint();
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		// Only requests an update; the form is rebuilt or refreshed later, in update().
		Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
	}

	@Override
	public void update() {
		// Another bean means a new form, and any uncommitted edit in the old editors is dropped.
		if (bean.value().get() != current) {
			build();
		} else {
			editors.update();
		}
	}

	@Override
	public JPanel getComponent() {
		return panel;
	}

	@Override
	public boolean selfNaming() {
		return false;
	}

	@Override
	public Format format() {
		return Format.LARGE;
	}

	@Override
	public void cancel() {
		editors.cancel();
	}

	@Override
	public void commit() throws CompletionException {
		editors.commit();
	}

	@Override
	public boolean isEditing() {
		return editors.isEditing();
	}

	@Override
	public void dispose() {
		bean.value().features().removeListener(this);
		Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);
		editors.dispose();
	}
}
