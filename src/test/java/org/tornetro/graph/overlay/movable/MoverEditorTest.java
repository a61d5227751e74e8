/*
 * Tests dragging a horizontal threshold with the mouse. An InputDelegator attached to a bare panel
 * routes mouse events to a MoverEditor registered under "threshold", which edits the single
 * threshold in a list with selection. JUnit makes a new instance for each test, so every test gets
 * fresh settings, a fresh threshold and a fresh chain. Events are dispatched straight to the panel
 * at pixel positions that the settings compute from data points, and only the active input should
 * act on them.
 */
package org.tornetro.graph.overlay.movable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.input.InputDelegator;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.graph.threshold.impl.HThresholdDefault;
import org.tornetro.graph.threshold.impl.HThresholdMover;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class MoverEditorTest {

	/**
	 * Insets of 10, 40, 30 and 10 around a 240 by 180 graph decide where dataToPixel puts each
	 * data point.
	 */
	private final GraphSettings settings = new GraphSettings(new Insets(10, 40, 30, 10));
	/**
	 * The threshold "peak" is given 20, 60 and 5, which the tests read back as x1, x2 and the
	 * level y.
	 */
	private final HThresholdDefault threshold = new HThresholdDefault("peak", 20, 60, 5);
	private final JComponent graph = new JPanel();

	/**
	 * A graph of x 0..100, y 0..10 whose input "threshold" edits the threshold
	 */
	MoverEditorTest() {
		settings.width().set(240);
		settings.height().set(180);
		settings.xAxis().get().setLimits(0, 100, false);
		settings.yAxis().get().setLimits(0, 10, false);
		// The one-item list holds the same threshold object the tests inspect, so edits made
		// through the list show up on that field.
		ListAndSelectionAndValueReferenceDefault<HThreshold> thresholds = new ListAndSelectionAndValueReferenceDefault<HThreshold>(
				HThreshold.class, Props.editableList(HThreshold.class, "thresholds",
						new CListDefault<HThreshold>(Arrays.<HThreshold> asList(threshold))));
		MoverEditor editor = new MoverEditor(PropImmutable.editable(GraphSettings.class, "settings", settings),
				thresholds, "threshold");
		// The mover is registered for HThresholdDefault, the class of the one threshold in the
		// list.
		editor.setMover(HThresholdDefault.class, new HThresholdMover(false));
		InputDelegator inputs = new InputDelegator(settings);
		inputs.add("threshold", editor);
		inputs.attachTo(graph);
	}

	/** Drags the level of the threshold from 5 to 8 */
	private void drag() {
		// The press at data (40, 5) lands on the threshold's level, between x1 20 and x2 60, and
		// the drag goes to level 8.
		mouse(MouseEvent.MOUSE_PRESSED, settings.dataToPixel(Vecs.xy(40, 5)));
		mouse(MouseEvent.MOUSE_DRAGGED, settings.dataToPixel(Vecs.xy(40, 8)));
	}

	private void mouse(int id, Vec at) {
		// The button 1 down mask is set on every event, the release included.
		graph.dispatchEvent(new MouseEvent(graph, id, 0, InputEvent.BUTTON1_DOWN_MASK, at.u(), at.v(), 1, false,
				MouseEvent.BUTTON1));
	}

	@Test
	void draggingAHorizontalThresholdSetsItsLevelOnRelease() {
		// The editor is expected to act only while the settings' active input is its own name,
		// "threshold".
		settings.active().set("threshold");
		drag();
		// The drag moves a copy; the threshold keeps its level until the release
		assertEquals(5, threshold.y().get(), 1e-9);
		// On release the level should become 8 while x1 and x2 stay 20 and 60; the 0.1 tolerance
		// allows for the pixel round trip.
		mouse(MouseEvent.MOUSE_RELEASED, settings.dataToPixel(Vecs.xy(40, 8)));

		assertEquals(8, threshold.y().get(), 0.1);
		assertEquals(20, threshold.x1().get(), 1e-9);
		assertEquals(60, threshold.x2().get(), 1e-9);
	}

	@Test
	void aThresholdIsNotDraggedWhileAnotherInputIsActive() {
		// With "zoom" active, the same press, drag and release must leave the level at 5.
		settings.active().set("zoom");
		drag();
		mouse(MouseEvent.MOUSE_RELEASED, settings.dataToPixel(Vecs.xy(40, 8)));

		assertEquals(5, threshold.y().get(), 1e-9);
	}
}
