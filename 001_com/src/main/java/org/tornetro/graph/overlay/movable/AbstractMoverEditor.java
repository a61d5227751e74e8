package org.tornetro.graph.overlay.movable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tornetro.graph.AbstractGraphSettings;
import org.tornetro.graph.input.Input;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.system.Props;
import org.tornetro.vector.Vec;

/**
 * Shows the objects (thresholds) of a list on a graph, each drawn by the
 * {@link Mover} set for its class, and lets the mouse select them and drag
 * them: a drag moves a copy of the object, which is copied back into the
 * object (its props) on release. Objects out of view show a text that moves
 * them into view when clicked.
 * <p>
 * Common to the editors of both graph trees.
 */
public abstract class AbstractMoverEditor implements Input {

	/** Margin in pixels kept inside the data area when moving into view */
	private static final int MARGIN = 5;

	private final Prop<? extends AbstractGraphSettings> settings;
	private final ListAndSelectionAndValueReference<?> list;
	private final String name;
	private boolean editable;
	/**
	 * Linked, so the search by supertype tries movers in the order they were set.
	 */
	private final Map<Class<?>, org.tornetro.graph.generic.overlay.movable.Mover<Object, Object>> movers = new LinkedHashMap<Class<?>, org.tornetro.graph.generic.overlay.movable.Mover<Object, Object>>();

	/** The object dragged, its copy being moved and the part dragged */
	private Object dragged, draft, part;
	/** Index of the object under the mouse, or -1 */
	private int hovered = -1;
	/** Where the text of an object out of view was last painted, and the object */
	private Rectangle outsideText;
	private Object outside;
	/**
	 * Cleared by each paint and set by anything that needs the objects painted again; volatile so
	 * reads from another thread see the last write.
	 */
	private volatile boolean dirty;

	/**
	 * @param settings settings of the graph
	 * @param list the objects, and the index of the selected one
	 * @param name name under which the editor is added to the graph: it shows
	 *            the selection while this input is the active one
	 * @param editable false to only show and select the objects
	 */
	protected AbstractMoverEditor(Prop<? extends AbstractGraphSettings> settings, ListAndSelectionAndValueReference<?> list,
			String name, boolean editable) {
		this.settings = settings;
		this.list = list;
		this.name = name;
		this.editable = editable;
	}

	/**
	 * Sets the mover of the objects of a class (and of its subclasses that
	 * have no mover of their own)
	 */
	@SuppressWarnings("unchecked")
	public void setMover(Class<?> type, org.tornetro.graph.generic.overlay.movable.Mover<?, ?> mover) {
		// Marked dirty so the objects are painted again with the new mover.
		movers.put(type, (org.tornetro.graph.generic.overlay.movable.Mover<Object, Object>) mover);
		dirty = true;
	}

	/**
	 * Sets the mover of the objects of a class (and of its subclasses that
	 * have no mover of their own)
	 */
	@SuppressWarnings("unchecked")
	public void setMover(Class<?> type, Mover<?> mover) {
		// Wraps a mover whose parts are ints; a negative part means none.
		setMover(type, new IntPartMover((Mover<Object>) mover));
	}

	/**
	 * @param editable false to only show and select the objects
	 */
	public void enableEditing(boolean editable) {
		// Checked on each press, so a drag already started goes on.
		this.editable = editable;
	}

	private org.tornetro.graph.generic.overlay.movable.Mover<Object, Object> moverFor(Object o) {
		if (o == null) {
			return null;
		}
		// The exact class first, then the first type set that the object is an instance of.
		org.tornetro.graph.generic.overlay.movable.Mover<Object, Object> m = movers.get(o.getClass());
		if (m == null) {
			for (Map.Entry<Class<?>, org.tornetro.graph.generic.overlay.movable.Mover<Object, Object>> e : movers.entrySet()) {
				if (e.getKey().isInstance(o)) {
					return e.getValue();
				}
			}
		}
		// Null when no type fits; such objects are neither painted nor hovered, selected or
		// dragged.
		return m;
	}

	private List<?> items() {
		return list.value().get();
	}

	private int selected() {
		Integer s = list.selection().get();
		// No selection becomes -1, which matches no index.
		return s == null ? -1 : s;
	}

	private boolean active() {
		// Selection and hover show only while this editor's name is the active input.
		return name.equals(settings.get().active().get());
	}

	public int priority() {
		// Overlays of higher priority are painted on top of this one.
		return 50;
	}

	public boolean dirty() {
		return dirty;
	}

	public boolean export() {
		return true;
	}

	/**
	 * Paints the objects in the data area of the graph
	 */
	public void paint(Graphics2D g, Rectangle bounds) {
		paint(g, bounds, settings.get());
	}

	/**
	 * Paints the objects in the data area of a graph painted with the given
	 * settings (those of the graph, or a copy sized for an export)
	 */
	protected void paint(Graphics2D g, Rectangle bounds, AbstractGraphSettings transform) {
		// Cleared before painting; changes made after this mark it dirty again.
		dirty = false;
		// Found again on each paint; null means a press cannot hit the text.
		outsideText = null;
		List<?> items = items();
		if (items == null) {
			return;
		}
		boolean active = active();
		int selected = selected();
		// A copy of the graphics, so the clip and colour do not carry over to the next overlay.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.clip(bounds);
			for (int i = 0; i < items.size(); i++) {
				Object o = items.get(i);
				org.tornetro.graph.generic.overlay.movable.Mover<Object, Object> m = moverFor(o);
				if (m == null) {
					continue;
				}
				// The dragged object is drawn from its draft, so the drag shows before the release
				// writes it back.
				Object shown = o == dragged ? draft : o;
				m.paint(shown, transform, g2, bounds, active && i == selected, active && i == hovered);
				// Only the selected object, while active, gets the out-of-view text; with fixNow
				// false, checkBounds only tests.
				if (active && i == selected && !m.checkBounds(shown, transform, bounds, MARGIN, false)) {
					String text = m.outsideBoundsString(shown);
					int width = g2.getFontMetrics().stringWidth(text);
					int height = g2.getFontMetrics().getHeight();
					// Top left of the data area, MARGIN in; y is the top of the text and the
					// baseline is one ascent lower.
					outsideText = new Rectangle(bounds.x + MARGIN, bounds.y + MARGIN, width, height);
					// The real object, not the draft, is what a press on the text moves.
					outside = o;
					g2.setColor(Color.blue);
					g2.drawString(text, outsideText.x, outsideText.y + g2.getFontMetrics().getAscent());
				}
			}
		} finally {
			g2.dispose();
		}
	}

	@Override
	public int placePriority() {
		return 0;
	}

	@Override
	public boolean placeable() {
		return false;
	}

	@Override
	public void place(Rectangle bounds) {
	}

	/**
	 * @return indices of the objects, the selected one first, then from the
	 *         one painted last (on top)
	 */
	private int[] order(int size) {
		int selected = selected();
		int[] order = new int[size];
		int n = 0;
		// A selection outside the list is left out of the order.
		if (selected >= 0 && selected < size) {
			order[n++] = selected;
		}
		// From last to first, since later objects are painted over earlier ones. With size 4 and
		// selected 1 the order is {1, 3, 2, 0}.
		for (int i = size - 1; i >= 0; i--) {
			if (i != selected) {
				order[n++] = i;
			}
		}
		return order;
	}

	@Override
	public void move(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
		int old = hovered;
		hovered = -1;
		List<?> items = items();
		if (items != null) {
			for (int i : order(items.size())) {
				org.tornetro.graph.generic.overlay.movable.Mover<Object, Object> m = moverFor(items.get(i));
				// Hover uses clickWillSelect, so the object shown as hovered is the one a click
				// would select.
				if (m != null && m.clickWillSelect(items.get(i), settings.get(), pixel.u(), pixel.v(), data)) {
					hovered = i;
					break;
				}
			}
		}
		// Dirty only if the hovered index changed.
		dirty |= old != hovered;
	}

	@Override
	public void click(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
		// A click during a drag selects nothing.
		if (dragged != null) {
			return;
		}
		List<?> items = items();
		if (items == null) {
			return;
		}
		for (int i : order(items.size())) {
			org.tornetro.graph.generic.overlay.movable.Mover<Object, Object> m = moverFor(items.get(i));
			// Selecting works even when editing is off.
			if (m != null && m.clickWillSelect(items.get(i), settings.get(), pixel.u(), pixel.v(), data)) {
				select(i);
				return;
			}
		}
	}

	private void select(int i) {
		list.selection().set(i);
		dirty = true;
	}

	@Override
	public void press(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
		// The out-of-view text takes the press before any object, and a press on it never starts a
		// drag.
		if (outsideText != null && outsideText.contains(pixel.u(), pixel.v())) {
			org.tornetro.graph.generic.overlay.movable.Mover<Object, Object> m = moverFor(outside);
			if (m != null && editable) {
				// The object's props change as one change
				Props.getPropSystem().getChangeSystem().acquire();
				try {
					// fixNow true moves the real object into the graph's own bounds.
					m.checkBounds(outside, settings.get(), settings.get().bounds(), MARGIN, true);
				} finally {
					Props.getPropSystem().getChangeSystem().release();
				}
				dirty = true;
			}
			return;
		}
		List<?> items = items();
		// With editing off, a press starts no drag.
		if (!editable || items == null) {
			return;
		}
		for (int i : order(items.size())) {
			Object o = items.get(i);
			org.tornetro.graph.generic.overlay.movable.Mover<Object, Object> m = moverFor(o);
			if (m == null) {
				continue;
			}
			Object p = m.pressWillStartDrag(o, settings.get(), pixel.u(), pixel.v(), data);
			if (p != null) {
				// The real object is left unchanged until the release; only the draft moves.
				dragged = o;
				draft = m.copy(o);
				part = p;
				// A press that starts a drag also selects the object.
				select(i);
				return;
			}
		}
	}

	@Override
	public void drag(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
		if (dragged != null) {
			// Moves only the draft; the object's props stay as they were until the release.
			moverFor(dragged).dragPartTo(draft, part, settings.get(), pixel.u(), pixel.v(), data);
			dirty = true;
		}
	}

	@Override
	public void release(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
		if (dragged != null) {
			Object o = dragged;
			// Cleared first, so the next paint shows the object itself, not the draft.
			dragged = null;
			// The object's props change as one change
			Props.getPropSystem().getChangeSystem().acquire();
			try {
				moverFor(o).copy(draft, o);
			} finally {
				Props.getPropSystem().getChangeSystem().release();
			}
			draft = null;
			part = null;
			dirty = true;
		}
	}

	@Override
	public void exited() {
		// Dirty only if something was hovered.
		if (hovered >= 0) {
			hovered = -1;
			dirty = true;
		}
	}

	/**
	 * A {@link Mover} seen as a mover whose parts are Integers, null for no
	 * part
	 */
	private static final class IntPartMover implements org.tornetro.graph.generic.overlay.movable.Mover<Object, Object> {

		private final Mover<Object> mover;

		IntPartMover(Mover<Object> mover) {
			this.mover = mover;
		}

		@Override
		public void paint(Object object, org.tornetro.graph.generic.DataSpaceTransform transform, Graphics2D g,
				Rectangle bounds, boolean selected, boolean hovered) {
			mover.paint(object, transform, g, bounds, selected, hovered);
		}

		@Override
		public boolean clickWillSelect(Object object, org.tornetro.graph.generic.DataSpaceTransform transform, int x,
				int y, Vec data) {
			return mover.clickWillSelect(object, transform, x, y, data);
		}

		@Override
		public Object pressWillStartDrag(Object object, org.tornetro.graph.generic.DataSpaceTransform transform, int x,
				int y, Vec data) {
			int part = mover.pressWillStartDrag(object, transform, x, y, data);
			// A negative part becomes null, which the editor takes as no drag.
			return part < 0 ? null : Integer.valueOf(part);
		}

		@Override
		public void dragPartTo(Object object, Object part, org.tornetro.graph.generic.DataSpaceTransform transform,
				int x, int y, Vec data) {
			// part comes from pressWillStartDrag, which returns only Integers or null.
			mover.dragPartTo(object, (Integer) part, transform, x, y, data);
		}

		@Override
		public void copy(Object src, Object dest) {
			mover.copy(src, dest);
		}

		@Override
		public Object copy(Object object) {
			return mover.copy(object);
		}

		@Override
		public boolean checkBounds(Object object, org.tornetro.graph.generic.DataSpaceTransform transform,
				Rectangle bounds, int margin, boolean fixNow) {
			return mover.checkBounds(object, transform, bounds, margin, fixNow);
		}

		@Override
		public String outsideBoundsString(Object object) {
			return mover.outsideBoundsString(object);
		}
	}

}
