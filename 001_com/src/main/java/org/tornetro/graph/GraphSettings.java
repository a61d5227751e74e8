package org.tornetro.graph;

import java.awt.Insets;

import org.tornetro.collection.CCollection;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * Settings of a graph, with the selection of series ids it highlights.
 */
@SuppressWarnings("rawtypes")
public class GraphSettings extends AbstractGraphSettings {

	/** Insets with room for y axis labels of 4 decimal places */
	public static final Insets INSETS_4DP = new Insets(10, 80, 40, 10);

	/** Path from settings to their message shown without data */
	public static final PathStep<GraphSettings, String> toNullData = new PathStep<GraphSettings, String>() {
		@Override
		public Prop<String> transform(GraphSettings base) {
			return base.nullData();
		}
	};

	private final Prop<? extends CCollection> selection;

	public GraphSettings() {
		this(DEFAULT_INSETS, null);
	}

	public GraphSettings(Insets insets) {
		this(insets, null);
	}

	/**
	 * @param selection selected series ids, or null for no selection
	 */
	public GraphSettings(Prop<? extends CCollection> selection) {
		this(DEFAULT_INSETS, selection);
	}

	/**
	 * @param insets insets wanted around the data area
	 * @param selection selected series ids, or null for no selection (then
	 *            the selection prop holds null)
	 */
	public GraphSettings(Insets insets, Prop<? extends CCollection> selection) {
		super(insets);
		// With no selection given, the prop is its own and holds null. selection() never returns
		// null, but its value may be null.
		this.selection = selection == null ? editable(CCollection.class, "selection", (CCollection) null) : addProp(selection);
	}

	/**
	 * @return selected series ids; the painters highlight them
	 */
	@SuppressWarnings("unchecked")
	public Prop<? extends CCollection<Integer>> selection() {
		// Unchecked. Callers treat the selected ids as Integers.
		return (Prop<? extends CCollection<Integer>>) selection;
	}

	/**
	 * @return a copy of these settings, sharing the selection
	 */
	public GraphSettings dup() {
		// Starts from the desired insets, and copy then sets the insets in use. The selection prop
		// is shared, so selecting in either graph shows in both.
		GraphSettings ret = new GraphSettings(insetsDesired(), selection);
		ret.copy(this);
		return ret;
	}

}
