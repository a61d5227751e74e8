package org.tornetro.view.table.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CMap;
import org.tornetro.info.PropEditability;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.util.PropUtils;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;

/**
 * One column for each prop of a prototype bean: the rows are beans of the
 * same class, and each column shows (and edits) the row's prop of the same
 * name. Props with the metadata OMIT_FROM_TABLE_ROW_VIEW are left out, as are
 * list, set and map props.
 * 
 * @param <T> type of row: a {@link Bean}
 */
public class BeanRowView<T> implements TableRowView<T>, ChangeListener {

	/**
	 * Metadata key that keeps a prop out of the columns when the prototype's props are used.
	 */
	private static final String OMIT = "OMIT_FROM_TABLE_ROW_VIEW";

	private final Class<?> beanClass;
	private final List<String> names = new ArrayList<String>();
	private final List<Class<?>> classes = new ArrayList<Class<?>>();
	/** Editable override: null to follow each prop's editability */
	private final Boolean editable;
	/** Lock, or null */
	private final Prop<Boolean> locked;
	/**
	 * Keyed by column class. A HashMap looks up only the exact class, so a filter put for a
	 * superclass is not used for a subclass column.
	 */
	private final Map<Class<?>, BeanRowValueProcessor<? super T, ?>> filters = new HashMap<Class<?>, BeanRowValueProcessor<? super T, ?>>();
	/**
	 * Copy-on-write, so a listener may add or remove listeners while change is iterating.
	 */
	private final List<TableRowViewListener> listeners = new CopyOnWriteArrayList<TableRowViewListener>();

	/**
	 * @param prototype bean whose props give the columns
	 */
	public BeanRowView(T prototype) {
		this(prototype, null, null, null);
	}

	private BeanRowView(T prototype, List<Prop<?>> columns, Boolean editable, Prop<Boolean> locked) {
		// The prototype's class gives the localised column names.
		this.beanClass = prototype.getClass();
		this.editable = editable;
		this.locked = locked;
		// Columns given by the caller are all kept in their order, with no omit or collection
		// check. Otherwise the prototype's props are used in the bean's order, and the prototype
		// must be a Bean.
		for (Prop<?> p : columns != null ? columns : ((Bean) prototype).features().getList()) {
			// Collections and maps are recognised by the prototype's current value, so a prop
			// holding null is kept as a column.
			if (columns != null || !p.features().hasMetadata(OMIT) && !(p.get() instanceof CCollection || p.get() instanceof CMap)) {
				names.add(p.getName().getString());
				Class<?> c = p.getName().getPropClass();
				// The class is the name's declared class, else the class of the prototype's value,
				// else Object. For example, an undeclared prop holding an Integer gives
				// Integer.class.
				classes.add(c != null ? c : p.get() != null ? p.get().getClass() : Object.class);
			}
		}
		// Only the lock is followed here, not the row values.
		if (locked != null) {
			locked.features().addListener(this);
		}
	}

	/**
	 * @param prototype bean whose props give the columns
	 * @param locked no editing while it holds true
	 * @return the row view
	 */
	public static <T> BeanRowView<T> create(T prototype, Prop<Boolean> locked) {
		return new BeanRowView<T>(prototype, null, null, locked);
	}

	/**
	 * @param prototype a bean of the rows' class
	 * @param columns props of the prototype to show, in order
	 * @param editable true or false to make all columns editable or not, null
	 *            to follow each prop's editability
	 * @return the row view
	 */
	public static <T> BeanRowView<T> create(T prototype, List<Prop<?>> columns, Boolean editable) {
		return new BeanRowView<T>(prototype, columns, editable, null);
	}

	/**
	 * Pass the values entered in columns of a class through a processor
	 * 
	 * @param valueClass class of the columns
	 * @param processor checks and may change the values
	 */
	public <V> void putFilter(Class<V> valueClass, BeanRowValueProcessor<? super T, V> processor) {
		filters.put(valueClass, processor);
	}

	/** The row's prop for a column */
	@SuppressWarnings("unchecked")
	private Prop<Object> prop(T row, int col) {
		// Props are matched by name, since columns may skip the bean's props or come in another
		// order.
		String name = names.get(col);
		List<Prop<?>> props = ((Bean) row).features().getList();
		// Fast path: when no prop is skipped before the column, column 3 is prop 3. Otherwise
		// every prop is searched.
		if (col < props.size() && props.get(col).getName().getString().equals(name)) {
			return (Prop<Object>) props.get(col);
		}
		for (Prop<?> p : props) {
			if (p.getName().getString().equals(name)) {
				return (Prop<Object>) p;
			}
		}
		// A row with no prop of that name shows null, cannot be edited and ignores setColumn.
		return null;
	}

	@Override
	public int getColumnCount() {
		return names.size();
	}

	@Override
	public String getColumnName(int col) {
		return PropUtils.localisedName(beanClass, names.get(col));
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return classes.get(col);
	}

	@Override
	public Object getColumn(T row, int col) {
		Prop<Object> p = prop(row, col);
		return p == null ? null : p.get();
	}

	@Override
	public boolean isEditable(T row, int col) {
		// The lock wins even over editable set to true.
		if (locked != null && Boolean.TRUE.equals(locked.get())) {
			return false;
		}
		Prop<Object> p = prop(row, col);
		if (p == null) {
			return false;
		}
		// A non-null override makes all columns editable or not, whatever each prop's editability.
		return editable != null ? editable : p.getEditability() != PropEditability.READ_ONLY;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setColumn(T row, int col, Object value) {
		Prop<Object> p = prop(row, col);
		if (p == null) {
			return;
		}
		// The filter is chosen by the column's class, not by the class of the value entered.
		BeanRowValueProcessor filter = filters.get(classes.get(col));
		try {
			// A value refused by the filter or by the prop leaves the prop unchanged.
			p.set(filter == null ? value : filter.process(row, value));
		} catch (IllegalArgumentException e) {
			// refused: the cell keeps the prop's value
		} catch (InvalidValueException e) {
			// refused: the cell keeps the prop's value
		}
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		for (TableRowViewListener l : listeners) {
			// Always false, because only the lock is followed, and it changes editability, not the
			// columns.
			l.tableRowViewChanged(this, false);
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
		// Removes the only listener this view added.
		if (locked != null) {
			locked.features().removeListener(this);
		}
	}
}
