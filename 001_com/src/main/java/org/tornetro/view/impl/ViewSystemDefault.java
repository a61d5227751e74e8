package org.tornetro.view.impl;

import java.util.HashMap;
import java.util.Map;

import org.tornetro.view.JViewSource;
import org.tornetro.view.ViewSystem;

/**
 * Default {@link ViewSystem}: a source registered for a class serves that
 * class and every subclass and implementation that has no source of its own.
 */
public class ViewSystemDefault implements ViewSystem {

	private final Map<Class<?>, JViewSource<?>> sources = new HashMap<Class<?>, JViewSource<?>>();

	@Override
	public <T> void registerJViewSourceFor(Class<T> clazz, JViewSource<? super T> source) {
		// A second registration for the same class replaces the first.
		sources.put(clazz, source);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> JViewSource<? super T> getJViewSourceFor(Class<T> clazz) {
		return (JViewSource<? super T>) find(clazz);
	}

	/**
	 * Source for the class itself, else its superclasses (nearest first),
	 * else its interfaces (breadth first)
	 */
	private JViewSource<?> find(Class<?> clazz) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			JViewSource<?> s = sources.get(c);
			if (s != null) {
				return s;
			}
		}
		// Interfaces are tried only after the whole superclass chain has no source. So if B
		// extends A and implements I, with sources for both A and I, B gets A's source.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				// Looking up an interface checks it, then the interfaces it extends. The
				// interfaces of nearer classes are tried first.
				JViewSource<?> s = find(i);
				if (s != null) {
					return s;
				}
			}
		}
		return null;
	}

	@Override
	public String getStandard3ColumnDefinition() {
		// A label column sized to its preferred width, a 3dlu gap, then a field column that grows.
		return "right:pref, 3dlu, fill:default:grow";
	}
}
