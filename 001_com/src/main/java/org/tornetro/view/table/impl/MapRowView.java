package org.tornetro.view.table.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.transformer.Transformer;
import org.tornetro.view.info.Named;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;

/**
 * Read-only columns, one for each key of a list: each row has a map, and a
 * column shows the row's value for its key.
 * 
 * @param <K> type of key
 * @param <V> type of value
 * @param <R> type of row
 */
public class MapRowView<K, V, R> implements TableRowView<R>, ChangeListener {

	private final Class<?> valueClass;
	private final Prop<? extends CList<? extends K>> keys;
	private final Transformer<? super R, ? extends Map<? extends K, ? extends V>> mapOf;
	private final String name;
	/**
	 * Copy on write, so a listener may add or remove listeners while being told of a change.
	 */
	private final List<TableRowViewListener> listeners = new CopyOnWriteArrayList<TableRowViewListener>();

	/**
	 * @param valueClass class of the values
	 * @param keys keys, one column each
	 * @param mapOf gives the map of a row
	 */
	public MapRowView(Class<?> valueClass, Prop<? extends CList<? extends K>> keys,
		Transformer<? super R, ? extends Map<? extends K, ? extends V>> mapOf) {
		this(valueClass, keys, mapOf, null);
	}

	/**
	 * @param valueClass class of the values
	 * @param keys keys, one column each
	 * @param mapOf gives the map of a row
	 * @param name name of every column (e.g. "Type", as the sample readers take it after each
	 *            key's own column), or null to name each column by its key
	 */
	public MapRowView(Class<?> valueClass, Prop<? extends CList<? extends K>> keys,
		Transformer<? super R, ? extends Map<? extends K, ? extends V>> mapOf, String name) {
		this.valueClass = valueClass;
		this.keys = keys;
		this.mapOf = mapOf;
		this.name = name;
		// A change of the keys can change the column count, so it is followed until dispose().
		keys.features().addListener(this);
	}

	/** The key of a column, or null */
	protected K key(int col) {
		List<? extends K> list = keys.get();
		// A column past the end of the keys, for example one left over after the keys shrink,
		// gives null rather than an exception.
		return list == null || col < 0 || col >= list.size() ? null : list.get(col);
	}

	/** The value of a row for a column's key, or null */
	protected V value(R row, int col) {
		// A null row, or a row whose map is null, has no values.
		Map<? extends K, ? extends V> map = row == null ? null : mapOf.transform(row);
		K key = key(col);
		return map == null || key == null ? null : map.get(key);
	}

	@Override
	public int getColumnCount() {
		List<? extends K> list = keys.get();
		return list == null ? 0 : list.size();
	}

	@Override
	public String getColumnName(int col) {
		// A fixed name overrides the keys' names for every column.
		if (name != null) {
			return name;
		}
		K key = key(col);
		// A key with no name gives its string; a missing key gives "null".
		return key instanceof Named ? ((Named) key).name().get() : String.valueOf(key);
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return valueClass;
	}

	@Override
	public Object getColumn(R row, int col) {
		return value(row, col);
	}

	@Override
	public boolean isEditable(R row, int col) {
		// Read only, so setColumn() ignores every value.
		return false;
	}

	@Override
	public void setColumn(R row, int col, Object value) {
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		for (TableRowViewListener l : listeners) {
			// True, so listeners rebuild the columns, as the keys decide how many there are.
			l.tableRowViewChanged(this, true);
		}
	}

	@Override
	public void addListener(TableRowViewListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(TableRowViewListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void dispose() {
		keys.features().removeListener(this);
	}
}
