package org.tornetro.graph.input;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ButtonModel;
import javax.swing.JComponent;

import org.tornetro.graph.AbstractGraphSettings;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Hands the mouse events of a graph component to the graph's {@link Input}s,
 * with the mouse position in pixels and in data space (through the graph
 * settings). An input receives the events while its name is the active one of
 * the settings, or always when its name starts with '+' or '*' or when it is
 * placeable (a button).
 */
public class InputDelegator {

	/** An input and its name */
	private static final class Named {
		final String name;
		final Input input;

		Named(String name, Input input) {
			this.name = name;
			this.input = input;
		}
	}

	private final AbstractGraphSettings settings;
	/**
	 * Copy-on-write, so inputs can be added while an event is being handed on without breaking the
	 * iteration.
	 */
	private final List<Named> inputs = new CopyOnWriteArrayList<Named>();
	/**
	 * Live view of the inputs without their names; it cannot be changed through this collection.
	 */
	private final Collection<Input> handlers = new AbstractCollection<Input>() {
		@Override
		public Iterator<Input> iterator() {
			final Iterator<Named> it = inputs.iterator();
			return new Iterator<Input>() {
				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public Input next() {
					return it.next().input;
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

		@Override
		public int size() {
			return inputs.size();
		}
	};

	private final MouseAdapter mouse = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			// Kept so that drags and the release report where the mouse went down.
			pressed = point(e);
			dispatch(MouseEvent.MOUSE_PRESSED, pressed, e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// With no press recorded, the release reports its own position.
			dispatch(MouseEvent.MOUSE_RELEASED, pressed == null ? point(e) : pressed, e);
			pressed = null;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			dispatch(MouseEvent.MOUSE_CLICKED, point(e), e);
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// With no press recorded, the drag reports its own position.
			dispatch(MouseEvent.MOUSE_DRAGGED, pressed == null ? point(e) : pressed, e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			dispatch(MouseEvent.MOUSE_MOVED, point(e), e);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			for (Input i : enabled()) {
				i.exited();
			}
		}
	};

	/** Buttons that make the input of their name the active one */
	private final List<String> modes = new CopyOnWriteArrayList<String>();
	/**
	 * Parallel to modes: model i is the button of mode i.
	 */
	private final List<ButtonModel> modeModels = new CopyOnWriteArrayList<ButtonModel>();

	/** Shows the button of the active input as selected */
	private final ChangeListener activeListener = new ChangeListener() {
		@Override
		public void change(List<Changeable> initial, Map<Changeable, Change> changes) {
			selectActive();
		}
	};

	/** Where the mouse went down, while it is down */
	private Vec pressed;

	/**
	 * Null before attachTo and after dispose; no repaint is asked for then.
	 */
	private JComponent component;

	/**
	 * @param settings settings of the graph, giving the active input and the
	 *            transform to data space
	 */
	public InputDelegator(AbstractGraphSettings settings) {
		this.settings = settings;
		// Removed again in dispose.
		settings.active().features().addListener(activeListener);
	}

	/**
	 * @return the settings of the graph
	 */
	public AbstractGraphSettings settings() {
		return settings;
	}

	/**
	 * @param name name of the input (see {@link InputDelegator})
	 * @param input input to add
	 */
	public void add(String name, Input input) {
		inputs.add(new Named(name, input));
	}

	/**
	 * Makes a button (its model) set the input of the given name active when
	 * pressed, and show as selected while that input is active
	 */
	public void addMode(final String name, ButtonModel model) {
		model.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only sets the active name; the buttons' selection follows through
				// activeListener.
				settings.active().set(name);
			}
		});
		modes.add(name);
		modeModels.add(model);
		// A button added while its input is already active shows as selected at once.
		selectActive();
	}

	private void selectActive() {
		String active = settings.active().get();
		for (int i = 0; i < modes.size(); i++) {
			modeModels.get(i).setSelected(modes.get(i).equals(active));
		}
	}

	/**
	 * @return all the inputs (live)
	 */
	public Collection<Input> handlers() {
		return handlers;
	}

	/**
	 * Starts handing on the mouse events of the component
	 */
	public void attachTo(JComponent component) {
		// dispose detaches only from the last component attached.
		this.component = component;
		component.addMouseListener(mouse);
		component.addMouseMotionListener(mouse);
	}

	/**
	 * Stops handing on the mouse events
	 */
	public void dispose() {
		settings.active().features().removeListener(activeListener);
		if (component != null) {
			component.removeMouseListener(mouse);
			component.removeMouseMotionListener(mouse);
			component = null;
		}
	}

	private static Vec point(MouseEvent e) {
		return Vecs.xy(e.getX(), e.getY());
	}

	/**
	 * @return the inputs that receive the mouse now
	 */
	private Iterable<Input> enabled() {
		String active = settings.active().get();
		List<Input> result = new ArrayList<Input>();
		for (Named n : inputs) {
			// Placeable inputs (buttons) always get events, so they can be clicked whatever input
			// is active.
			if (n.input.placeable() || n.name.startsWith("+") || n.name.startsWith("*") || n.name.equals(active)) {
				result.add(n.input);
			}
		}
		return result;
	}

	private void dispatch(int id, Vec start, MouseEvent e) {
		Vec pixel = point(e);
		int buttons = e.getButton();
		// Extended modifiers also tell which buttons are held during a drag.
		int modifiers = e.getModifiersEx();
		Vec data;
		// Only the conversion to data space holds the lock; it is released before any input runs.
		Props.getPropSystem().getChangeSystem().acquire();
		try {
			data = settings.pixelToData(pixel.x(), pixel.y());
		} finally {
			Props.getPropSystem().getChangeSystem().release();
		}
		// The inputs run without the change system's lock: a button's action may wait for
		// workers that need it (an input whose changes must be heard as one takes it itself)
		for (Input i : enabled()) {
			switch (id) {
			case MouseEvent.MOUSE_PRESSED:
				i.press(start, pixel, data, buttons, modifiers);
				break;
			case MouseEvent.MOUSE_RELEASED:
				i.release(start, pixel, data, buttons, modifiers);
				break;
			case MouseEvent.MOUSE_CLICKED:
				i.click(start, pixel, data, buttons, modifiers);
				break;
			case MouseEvent.MOUSE_DRAGGED:
				i.drag(start, pixel, data, buttons, modifiers);
				break;
			// MOUSE_MOVED, the only other id passed here.
			default:
				i.move(start, pixel, data, buttons, modifiers);
			}
		}
		// Repaints after every event, whether or not an input changed anything.
		if (component != null) {
			component.repaint();
		}
	}

}
