package org.tornetro.ui.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tornetro.transformer.Transformer;

/**
 * Exports the values of a class in a table as several columns: each value gives one text per
 * transformer, under the matching name.
 */
public class ValueExporter
{
	private final Class<?> type;

	private final List<Transformer<Object, String>> transformers;

	private final List<String> names;

	/**
	 * @param type class of the values exported (and of its subclasses)
	 * @param transformers one transformer per column, giving the text of a value
	 * @param names one name per column, in the order of the transformers
	 */
	public ValueExporter(Class<?> type,
			List<? extends Transformer<Object, String>> transformers, String... names)
	{
		this.type = type;
		// Copies of the list and the names, so later changes by the caller do not alter the
		// columns. TableExporter needs as many names as transformers.
		this.transformers = new ArrayList<Transformer<Object, String>>(transformers);
		this.names = Arrays.asList(names.clone());
	}

	/**
	 * @param columnClass class of a table column
	 * @return true if this exporter exports that column's values
	 */
	boolean exports(Class<?> columnClass)
	{
		// A Number exporter takes Integer columns, but an Integer exporter does not take columns
		// of class Object.
		return type.isAssignableFrom(columnClass);
	}

	/**
	 * @return names of the columns this exporter gives
	 */
	List<String> names()
	{
		return names;
	}

	/**
	 * @param value a value of the type, or null
	 * @return its text for each column; empty texts for null
	 */
	List<String> export(Object value)
	{
		List<String> texts = new ArrayList<String>(transformers.size());
		for (Transformer<Object, String> t : transformers)
		{
			// A null value gives "" without calling the transformers, so they need not handle
			// null.
			texts.add(value == null ? "" : t.transform(value));
		}
		return texts;
	}
}
