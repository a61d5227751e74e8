/*
 * Checks that a panel given an OverlayManager, added to a frame, packed and then removed again,
 * can be garbage collected afterwards, so nothing the manager starts keeps it reachable.
 */
package org.tornetro.graph.overlay;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class OverlayManagerTest
{
	@Test
	void graphTakenOutOfItsWindowIsNotKeptByTheRepaintTimer() throws Exception
	{
		final JFrame frame = new JFrame();
		final AtomicReference<WeakReference<JPanel>> ref = new AtomicReference<WeakReference<JPanel>>();
		SwingUtilities.invokeAndWait(new Runnable()
		{
			@Override
			public void run()
			{
				// As a closed project's graphs leave the window
				JPanel graph = new JPanel();
				// The manager is created and not stored, with null as its second argument.
				new OverlayManager(graph, null);
				frame.add(graph);
				frame.pack();
				frame.remove(graph);
				ref.set(new WeakReference<JPanel>(graph));
			}
		});
		// Only a weak reference leaves the event thread; gc is requested up to 50 times, 10 ms
		// apart, before the frame is disposed.
		for (int i = 0; i < 50 && ref.get().get() != null; i++)
		{
			System.gc();
			Thread.sleep(10);
		}
		frame.dispose();
		assertNull(ref.get().get());
	}
}
