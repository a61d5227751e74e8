package org.tornetro.graph.generic;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.tornetro.graph.HitTester;
import org.tornetro.graph.input.Input;
import org.tornetro.vector.Vec;

/**
 * {@link Tooltip} shown for what a {@link HitTester} finds under the mouse
 * 
 * @param <T> type of the items hit
 */
public class GraphTooltipAdapter<T> extends Tooltip<T> implements Input {

	private final HitTester<T> tester;

	/** Size of the data area when last painted */
	private int width, height;

	/**
	 * @param renderer renders the tooltip of an item
	 * @param tester finds the item under the mouse
	 */
	public GraphTooltipAdapter(DataAreaRenderer<T> renderer, HitTester<T> tester) {
		super(renderer);
		this.tester = tester;
	}

	@Override
	public DataAreaRenderer<T> getTooltipSource() {
		return super.getTooltipSource();
	}

	@Override
	public void paint(Graphics2D g, Rectangle dataArea) {
		// The size is cached for move, which gets no dimensions of its own. Before the first paint
		// both are 0.
		width = dataArea.width;
		height = dataArea.height;
		super.paint(g, dataArea);
	}

	@Override
	public int placePriority() {
		return 0;
	}

	@Override
	public boolean placeable() {
		// This is not placeable, so it is never laid out like a button. Whether it receives the
		// mouse follows only from its name.
		return false;
	}

	@Override
	public void place(Rectangle bounds) {
	}

	@Override
	public void move(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
		// Every move tests again. A miss is passed on too, so the tooltip can follow it.
		moved(tester.test(point, pixel, data, width, height), pixel);
	}

	@Override
	public void press(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
		// The tooltip would hide what is pressed or dragged
		clear();
	}

	@Override
	public void drag(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
	}

	@Override
	public void release(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
	}

	@Override
	public void click(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
	}

	@Override
	public void exited() {
		// The tooltip is cleared when the mouse leaves the graph.
		clear();
	}

}
