/*
 * Wraps a JView and forwards each JView call to it, while holding the extra report data the
 * constructor receives. The six constructors differ only in which optional parts they set: the
 * state and possible-states props, table export hints, a plate renderer or a column size. Whatever
 * a constructor does not receive stays null. getDefaultSettings builds fresh settings for an item,
 * titled from its ID, and setState writes a chosen state into the state prop.
 */
package com.norratro.pcr.project.report;

import java.util.Map;

import javax.swing.JComponent;

import org.tornetro.collection.CList;
import org.tornetro.io.tables.TableExportHints;
import org.tornetro.properties.Prop;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;

/**
 * Helper bean acting as a link between a report view and helper
 * methods needed to export it to a report.
 * 
 */
public class ReportViewDefault<T> implements ReportView<T>
{
	/** Points to the underlying props  */
	private final Map<String, Prop<?>> props;
	
	private final ReportViewType type;
	
	/** Points to a TorneTro view */
	private final JView view;
	
	/**
	 * Null when built by a constructor without a state prop; possibleStates is null in the same
	 * cases, so states() then returns null.
	 */
	private final Prop<T> stateProp;
	
	private final Prop<CList<T>> possibleStates;
	
	/**
	 * Copied into every ReportItemSettings made by getDefaultSettings.
	 */
	private final String filterKey;
	
	private final TableExportHints tableExportHints;
	
	private final TableAsPlateRenderer tableAsPlateRenderer;
	
	/**
	 * When not null, it overrides the column size of the default settings; otherwise the settings
	 * keep their own value.
	 */
	private final ReportItemSettings.ColumnSize columnSize;

	/**
	 * Minimal form: no state, hints, renderer or column size.
	 */
	public ReportViewDefault(final Map<String, Prop<?>> props,
			final JView view, final ReportViewType type, String filterKey){
		this.props = props;
		this.view = view;
		this.stateProp = null;
		this.possibleStates = null;
		this.type = type;
		this.filterKey = filterKey;
		this.tableExportHints = null;
		this.tableAsPlateRenderer = null;
		this.columnSize = null;
	}

	public ReportViewDefault(final Map<String, Prop<?>> props,
			final JView view, final ReportViewType type, String filterKey, 
			TableExportHints tableExportHints){
		this.props = props;
		this.view = view;
		this.stateProp = null;
		this.possibleStates = null;
		this.type = type;
		this.filterKey = filterKey;
		this.tableExportHints = tableExportHints;
		this.tableAsPlateRenderer = null;
		this.columnSize = null;
	}
	
	public ReportViewDefault(final Map<String, Prop<?>> props,
			final JView view, final ReportViewType type, String filterKey, 
			final TableExportHints tableExportHints,
			final TableAsPlateRenderer tableRenderer){
		this.props = props;
		this.view = view;
		this.stateProp = null;
		this.possibleStates = null;
		this.type = type;
		this.filterKey = filterKey;
		this.tableExportHints = tableExportHints;
		this.tableAsPlateRenderer = tableRenderer;
		this.columnSize = null;
	}

	public ReportViewDefault(final Map<String, Prop<?>> props,
			final JView view, final Prop<T> state,	
			final Prop<CList<T>> possibleStates,
			final ReportViewType type, final String filterKey){
		this.props = props;
		this.view = view;
		this.stateProp = state;
		this.possibleStates = possibleStates;
		this.type = type;
		this.filterKey = filterKey;
		this.tableExportHints = null;
		this.tableAsPlateRenderer = null;
		this.columnSize = null;
	}

	public ReportViewDefault(final Map<String, Prop<?>> props,
			final JView view, final Prop<T> state,	
			final Prop<CList<T>> possibleStates,
			final ReportViewType type, final String filterKey,
			final TableExportHints tableExportHints){
		this.props = props;
		this.view = view;
		this.stateProp = state;
		this.possibleStates = possibleStates;
		this.type = type;
		this.filterKey = filterKey;
		this.tableExportHints = tableExportHints;
		this.tableAsPlateRenderer = null;
		this.columnSize = null;
	}

	public ReportViewDefault(final Map<String, Prop<?>> props,
			final JView view, final Prop<T> state,	
			final Prop<CList<T>> possibleStates,
			final ReportViewType type, final String filterKey,
			final ReportItemSettings.ColumnSize columnSize){
		this.props = props;
		this.view = view;
		this.stateProp = state;
		this.possibleStates = possibleStates;
		this.type = type;
		this.filterKey = filterKey;
		this.tableExportHints = null;
		this.tableAsPlateRenderer = null;
		this.columnSize = columnSize;
	}
	
	@Override
	public JComponent getComponent() {
		return view.getComponent();
	}

	@Override
	public boolean selfNaming() {
		return view.selfNaming();
	}

	@Override
	public Format format() {
		return view.format();
	}

	@Override
	public boolean isEditing() {
		return view.isEditing();
	}

	@Override
	public void commit() throws CompletionException {
		// Delegates to commit, so any pending edits in the wrapped view are committed.
		view.commit();
	}

	@Override
	public void cancel() {
		view.cancel();
	}

	@Override
	public void update() {
		view.update();
	}

	@Override
	public void dispose() {
		view.dispose();
	}

	@Override
	public Map<String, Prop<?>> propsBeingViewed() 
	{
		return this.props;
	}
	
	/**
	 * Returns the wrapped view itself; getSecondaryView always returns null in this class.
	 */
	public JView getNormalView() {
		return view;
	}

	@Override
	public Prop<CList<T>> states() {
		return possibleStates;
	}
	
	/**
	 * Writes the given object into the state prop as a T; callers are expected to pick it from
	 * states().
	 */
	@Override
	public void setState(Object state) {
		stateProp.set((T) state);
	}

	@Override
	public ReportViewType getType() {
		return this.type;
	}

	@Override
	public JView getSecondaryView() {
		return null;
	}
	
	/**
	 * Builds new settings on each call. The title joins the analysis and the view name with " : ",
	 * so analysis "Run1" and view "Graph" give "Run1 : Graph". The first argument is false here,
	 * whereas the fixed experiment items in ReportSettings pass true.
	 */
	@Override
	public ReportItemSettings getDefaultSettings(ReportItemID id) {
		ReportItemSettings reportSettings =
			new ReportItemSettings(false, 
					id.analysis().get() + " : " + id.name().get(),  //$NON-NLS-1$
					filterKey);
		if (columnSize != null)
			reportSettings.columnSize().set(columnSize);
		return reportSettings;
	}

	@Override
	public TableExportHints tableExportHints() 
	{
		return this.tableExportHints;
	}

	@Override
	public TableAsPlateRenderer plateRenderer() {
		return this.tableAsPlateRenderer;
	}

}
