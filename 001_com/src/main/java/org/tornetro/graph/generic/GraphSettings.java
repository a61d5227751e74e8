package org.tornetro.graph.generic;

import java.awt.Insets;

import org.tornetro.graph.AbstractGraphSettings;
import org.tornetro.graph.generic.selection.SelectionSet;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * Settings of a graph whose series have ids of type T, with the
 * {@link SelectionSet} of ids it highlights.
 * 
 * @param <T> type of the series ids
 */
@SuppressWarnings("rawtypes")
public class GraphSettings<T> extends AbstractGraphSettings {

	/** Path from settings to their message shown without data */
	public static final PathStep<GraphSettings, String> toNullData = new PathStep<GraphSettings, String>() {
		@Override
		public Prop<String> transform(GraphSettings base) {
			return base.nullData();
		}
	};

	private final Prop<? extends SelectionSet> selection;

	public GraphSettings() {
		// Null means the selection prop is a new editable one holding null.
		this(null);
	}

	/**
	 * @param selection selected series ids, or null for no selection (then
	 *            the selection prop holds null)
	 */
	public GraphSettings(Prop<? extends SelectionSet> selection) {
		this(DEFAULT_INSETS, selection);
	}

	private GraphSettings(Insets insets, Prop<? extends SelectionSet> selection) {
		super(insets);
		// A null selection gets a fresh editable prop of its own. Any other prop is added and
		// shared with its owner.
		this.selection = selection == null ? editable(SelectionSet.class, "selection", (SelectionSet) null) : addProp(selection);
	}

	/**
	 * @return selected series ids; the painters highlight them
	 */
	public Prop<? extends SelectionSet> selection() {
		return selection;
	}

	/**
	 * @return a copy of these settings, sharing the selection
	 */
	public GraphSettings<T> dup() {
		// The same selection prop is passed in, so the copy and the original share one selection.
		// The insets are taken from insetsDesired.
		GraphSettings<T> ret = new GraphSettings<T>(insetsDesired(), selection);
		ret.copy(this);
		return ret;
	}

}
