package org.tornetro.io;

/**
 * A mutable holder for a value that is set later, e.g. from inside an anonymous class.
 * 
 * @param <T> type of the value held
 */
public class Thunk<T> {

	/**
	 * Null until set is called; there is no synchronisation, so share across threads with care.
	 */
	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
