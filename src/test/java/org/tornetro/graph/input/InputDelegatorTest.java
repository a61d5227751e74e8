/*
 * Checks that an input run from a mouse release can wait on another thread that takes and gives
 * back the prop system's change lock, instead of the two waiting on each other. The delegator is
 * attached to a bare panel, and a synthetic release is dispatched to it directly.
 */
package org.tornetro.graph.input;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.tornetro.graph.GraphSettings;
import org.tornetro.system.Props;
import org.tornetro.vector.Vec;

class InputDelegatorTest {

	/** As a save button's action that waits for a worker reading props */
	@Test
	void anInputCanWaitForAnotherThreadThatTakesTheChangeLock() throws Exception {
		final boolean[] done = new boolean[1];
		InputDelegator inputs = new InputDelegator(new GraphSettings());
		inputs.add("+wait", new InputAdapter() {
			@Override
			public void release(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
				final CountDownLatch worked = new CountDownLatch(1);
				new Thread(() -> {
					// The worker only takes and gives back the change lock; if the thread running
					// release held it, this acquire would block.
					Props.getPropSystem().getChangeSystem().acquire();
					Props.getPropSystem().getChangeSystem().release();
					worked.countDown();
				}).start();
				try {
					// The 10 second bound keeps the test from hanging: await returns false on
					// timeout, and the assertion then fails.
					done[0] = worked.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		JPanel graph = new JPanel();
		inputs.attachTo(graph);
		// dispatchEvent delivers the event on this thread, so done is set before the assertion
		// reads it.
		graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1,
				false, MouseEvent.BUTTON1));
		assertTrue(done[0]);
	}
}
