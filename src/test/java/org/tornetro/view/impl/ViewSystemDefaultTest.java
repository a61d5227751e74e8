/*
 * Registers view sources for an interface and for a class in a small hierarchy. It checks which
 * source a subclass gets before and after the closer registration, and that an unrelated class
 * gets none.
 */
package org.tornetro.view.impl;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import org.tornetro.reference.Reference;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

/**
 * The view system picks the source registered for the nearest class: the
 * class itself, then its superclasses, then its interfaces
 */
public class ViewSystemDefaultTest {

	interface Phase {
	}

	static class HoldPhase implements Phase {
	}

	static class LongHoldPhase extends HoldPhase {
	}

	/**
	 * Returns no view, because the test only compares source identities.
	 */
	static class Source<T> implements JViewSource<T> {
		@Override
		public JView get(Reference<? extends T> reference) {
			return null;
		}
	}

	@Test
	public void nearestRegisteredClassGivesTheView() {
		ViewSystemDefault system = new ViewSystemDefault();
		Source<Phase> phases = new Source<Phase>();
		Source<HoldPhase> holds = new Source<HoldPhase>();
		system.registerJViewSourceFor(Phase.class, phases);
		// LongHoldPhase reaches Phase only through HoldPhase's interface, yet with Phase alone
		// registered, Phase's source is found.
		assertSame(phases, system.getJViewSourceFor(LongHoldPhase.class));
		system.registerJViewSourceFor(HoldPhase.class, holds);
		assertSame(holds, system.getJViewSourceFor(LongHoldPhase.class));
		assertNull(system.getJViewSourceFor(String.class));
	}
}
