package org.tornetro.view.impl;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.tornetro.collection.CCollection;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceWithClassFilter;
import org.tornetro.system.Props;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.JViewWithSelectionSource;
import org.tornetro.view.ViewSystem;
import org.tornetro.view.info.Named;

/**
 * Shows the value of a {@link Reference} with the view that a
 * {@link ViewSystem} gives for the value's class, and makes a new view each
 * time the value's class changes. While there is no value, or no view for its
 * class, a message (or a given view) is shown instead.
 */
public class FlexibleView implements JView, ChangeListener {

	private final Reference<?> value;
	private final ViewSystem system;
	private final boolean titled;
	private final JView absent;
	private final String noValueFeature;
	private final Prop<? extends CCollection<Integer>> selection;

	private final JPanel panel = new JPanel(new BorderLayout());

	/** Class of the value the current view was made for, null for none */
	private Class<?> currentClass = null;
	/** The current view, null while there is none */
	private JView current = null;

	/** The value as given to the current view, following {@link #value} while the view is shown */
	private Reference<?> currentValue = null;
	/** The title around the current view, null while there is none */
	private TitledBorder title = null;
	private boolean built = false;

	/**
	 * @param value reference to the value to view
	 * @param system view system giving the view for each class
	 * @param titled whether to title views that do not name themselves
	 * @param absent view shown while there is no view for the value, or null
	 */
	public FlexibleView(Reference<?> value, ViewSystem system, boolean titled, JView absent) {
		this(value, system, titled, absent, null, null);
	}

	/**
	 * @param value reference to the value to view
	 * @param system view system giving the view for each class
	 * @param titled whether to title views that do not name themselves
	 * @param noValueFeature message shown while there is no view for the value
	 */
	public FlexibleView(Reference<?> value, ViewSystem system, boolean titled, String noValueFeature) {
		this(value, system, titled, null, noValueFeature, null);
	}

	/**
	 * @param value reference to the value to view
	 * @param system view system giving the view for each class
	 * @param titled whether to title views that do not name themselves
	 * @param noValueFeature message shown while there is no view for the value
	 * @param selection selection handed to views that support one, or null
	 */
	public FlexibleView(Reference<?> value, ViewSystem system, boolean titled, String noValueFeature,
		Prop<? extends CCollection<Integer>> selection) {
		this(value, system, titled, null, noValueFeature, selection);
	}

	private FlexibleView(Reference<?> value, ViewSystem system, boolean titled, JView absent, String noValueFeature,
		Prop<? extends CCollection<Integer>> selection) {
		this.value = value;
		this.system = system;
		this.titled = titled;
		this.absent = absent;
		this.noValueFeature = noValueFeature;
		this.selection = selection;
		panel.setOpaque(false);
		// change only asks the update manager for an update, so this view is registered with it
		// before it starts listening.
		Props.getPropSystem().getUpdateManager().registerUpdatable(this);
		value.value().features().addListener(this);
		// The first view is built here, so the panel shows something before any change arrives.
		update();
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void update() {
		Object v = value.value().get();
		Class<?> c = v == null ? null : v.getClass();
		// The class is unchanged, so the view is kept and refreshed. built makes the first call
		// build even when the value is null, because then c and currentClass are both null.
		if (built && c == currentClass) {
			if (current != null) {
				current.update();
			}
			// The value may be another of the same class, or renamed
			if (title != null) {
				// title is only set for a Named value, and the class has not changed since, so
				// this cast holds.
				title.setTitle(((Named) v).name().get());
				panel.repaint();
			}
			return;
		}
		built = true;
		currentClass = c;
		// The old view is disposed, its filtered value detached and the panel emptied before a new
		// view is made. This ensures nothing of the old view is left following the value.
		if (current != null) {
			current.dispose();
			current = null;
		}
		detach();
		panel.removeAll();
		title = null;
		// A null value gets no source, so it shows the absent view or the message.
		JViewSource source = c == null ? null : system.getJViewSourceFor(c);
		JComponent shown;
		if (source == null) {
			if (absent != null) {
				shown = absent.getComponent();
			} else {
				// The message is greyed out. It is empty when no message was given.
				JLabel label = new JLabel(noValueFeature == null ? "" : noValueFeature, SwingConstants.CENTER);
				label.setEnabled(false);
				shown = label;
			}
		} else {
			// The class is only known at run time, so the filtered reference is raw. The view then
			// sees values of the class it was made for.
			Reference filtered = ReferenceWithClassFilter.createUnsafe(c, value);
			// Kept so that detach can later stop it from following value.
			currentValue = filtered;
			// Only sources that accept a selection receive one. Other sources never see it.
			if (selection != null && source instanceof JViewWithSelectionSource) {
				current = ((JViewWithSelectionSource) source).get(filtered, selection);
			} else {
				current = source.get(filtered);
			}
			shown = current.getComponent();
			// A title is added only when asked for, when the inner view does not name itself, and
			// when the value has a name.
			if (titled && !current.selfNaming() && v instanceof Named) {
				JPanel box = new JPanel(new BorderLayout());
				box.setOpaque(false);
				title = BorderFactory.createTitledBorder(((Named) v).name().get());
				box.setBorder(title);
				box.add(shown, BorderLayout.CENTER);
				shown = box;
			}
		}
		panel.add(shown, BorderLayout.CENTER);
		panel.revalidate();
		panel.repaint();
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	@Override
	public boolean selfNaming() {
		// With titled set, this view puts the name around the inner view itself.
		return titled;
	}

	@Override
	public Format format() {
		return Format.LARGE;
	}

	@Override
	public void cancel() {
		if (current != null) {
			current.cancel();
		}
	}

	@Override
	public void commit() throws CompletionException {
		if (current != null) {
			current.commit();
		}
	}

	@Override
	public boolean isEditing() {
		return current != null && current.isEditing();
	}

	/**
	 * Stop the value given to the view gone from following the value shown: tasks the view left
	 * running then don't work on the next value
	 */
	private void detach() {
		if (currentValue != null) {
			value.value().features().removeChangeableListener(currentValue.value());
			currentValue = null;
		}
	}

	@Override
	public void dispose() {
		// This view stops listening and updating first, then releases the inner view and its
		// filtered value.
		value.value().features().removeListener(this);
		Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);
		if (current != null) {
			current.dispose();
			current = null;
		}
		detach();
	}
}
