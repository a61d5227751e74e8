package com.norratro.pcr.view.profile;

import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionRequest;
import com.norratro.pcr.profile.ThermalStage;
import com.norratro.pcr.profile.impl.CyclingPhase;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.impl.ListAndSelectionReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.Lockable;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.IndexTableModel;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.SingleSelectionTableModelView;

/**
 * Builds the editor for a CyclingPhase, laid out like the all-acquisitions variant but with
 * localised labels and an optional control for disabling acquisitions.
 */
public class CyclingPhaseViewFactory {
	
	/** Used to generate property editors */
	private static final PropViewFactory VIEW_FACTORY = new PropViewFactoryEditable();

	/**
	 * Create a view of a {@link CyclingPhase} bean
	 * 
	 * @param prCyclingPhase
	 * @param pThermalStage
	 * @return the view
	 */
	@SuppressWarnings("serial")
	public static JView makeView(
		final Reference<? extends CyclingPhase> prCyclingPhase,
		Source<ThermalStage> pThermalStage) {
		List<View> children = new LinkedList<View>();

		// Prop for locking the profile against changes
		// Note that this is not in the model since it is
		// about how the model is being displayed & edited, rather
		// than being a property of the model itself
		Prop<Boolean> profileLocked;
		// When profile editing is allowed the lock follows the phase's own locked state; otherwise
		// every editor here gets a constant true and stays read-only.
		if (PCR.settings().canEditProfile()) {
			profileLocked = Props.fromRef(Boolean.class, prCyclingPhase).to(
				Lockable.toLocked);
		} else {
			profileLocked = Props.create("profileLocked", true);
		}

		// Directly create props for the required paths
		Prop<Integer> pcrAcquisitionStage = Props
			.editableFromRef(Integer.class, prCyclingPhase).to(
				CyclingPhase.toAcquisitionStage);
		final Prop<CList<ThermalStage>> pCyclingSegments = PathPropBuilder
			.listFromRef(ThermalStage.class, prCyclingPhase).to(
				CyclingPhase.toCycleThermalStages);
		// The segment count reads 0 while the segment list is null, so the "Acquire" column always
		// has a row count to work with.
		final Prop<Integer> pCyclingSegmentCount = Props.calculated(
			Integer.class, "cyclingSegmentsSize", pCyclingSegments).returning(
			new Source<Integer>() {
				@Override
				public Integer get() throws NoInstanceAvailableException {
					CList<ThermalStage> segments = pCyclingSegments.get();
					if (segments == null) {
						return 0;
					} else {
						return segments.size();
					}
				}
			});

		// Create the columns of the table
		BeanRowView thermalTableView = BeanRowView.create(PCR
			.thermalStage(true), profileLocked);

		ListTableModel listTableModel = new ListTableModel<ThermalStage>(
			pCyclingSegments, thermalTableView);

		// Create "Acquire" column
		IndexTableModel acquisitionTableModel = new IndexTableModel(
			pcrAcquisitionStage, pCyclingSegmentCount, profileLocked, Messages
				.getString("CyclingPhaseViewFactory.acquire"), true, false); //$NON-NLS-1$

		// Combine these into a single TableModel
		List<TableModel> models = new LinkedList<TableModel>();
		models.add(listTableModel);
		models.add(acquisitionTableModel);
		// Stage columns first and the "Acquire" column last; CyclingColumnLayout relies on this
		// order for its fixed-width final column.
		ColumnCompositeTableModel tableModel = new ColumnCompositeTableModel(
			models);

		// Wrap in a table, which also remembers which row is selected
		Prop<Integer> selectionIndex = Props.editable("selectionIndex", 0); //$NON-NLS-1$
		// The same selectionIndex prop is passed to the list buttons below, so buttons act on the
		// row selected in the table.
		SingleSelectionTableModelView pcrTableView = new SingleSelectionTableModelView(
			tableModel, new CyclingColumnLayout(), false, selectionIndex);

		// Always draw AcquisitionRequests with a nice simple renderer
		pcrTableView.setDefaultRenderer(AcquisitionRequest.class,
			new DefaultTableCellRenderer());

		children.add(pcrTableView);

		JScrollPane tableScrollPane = new JScrollPane(pcrTableView
			.getComponent());

		// Add PCR buttons view
		JView segmentButtonsView = ListButtonsViewFactory.makeView(
			ListAndSelectionReferenceDefault.create(pCyclingSegments,
				selectionIndex), pThermalStage, profileLocked);
		children.add(segmentButtonsView);

		JView cyclingNameView = VIEW_FACTORY.viewFor(prCyclingPhase,
			CyclingPhase.NAME, profileLocked);
		children.add(cyclingNameView);

		JView cyclingCountView = VIEW_FACTORY.viewFor(prCyclingPhase,
			CyclingPhase.CYCLE_COUNT, profileLocked);
		children.add(cyclingCountView);

		// Combine filter views and buttons into one view
		String columnLayout = "pref, 3dlu, fill:10dlu:grow, 3dlu, pref, 3dlu, 60px"; //$NON-NLS-1$
		String rowLayout = "pref, 3dlu, pref, 3dlu, fill:default:grow, 3dlu, pref"; //$NON-NLS-1$
		FormLayout layout = new FormLayout(columnLayout, rowLayout);
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(PropUtils.localisedName(CyclingPhase.class,
			"name")
			+ ":");
		// A span of 5 covers the field, gap, label, gap and the 60px column, so the name field
		// runs up to the right edge.
		builder.append(cyclingNameView.getComponent(), 5);
		builder.nextRow();

		// If need be add the disable check box and a "blank" spot in the form 
		// builder in order to make everything aligned correctly
		if (PCR.settings().canDisableCyclingAcquisitions()) {
			BooleanPropCheckboxEditor disableAcquisitionsEditor = BooleanPropCheckboxEditor
				.create(Props.editableFromRef(Boolean.class, prCyclingPhase)
					.to(CyclingPhase.toDisableAcquisitions), Props.create(
					"disableAcquisitions", PropUtils.localisedName(
						CyclingPhase.class, "disableAcquisitions")),
					profileLocked);
			children.add(disableAcquisitionsEditor);
			builder.append(disableAcquisitionsEditor.getComponent(), 3);
		} else {
			// An empty label stands in for the checkbox so the cycle count stays aligned on the
			// right.
			builder.append(new JLabel(""), 3); //$NON-NLS-1$
		}

		builder.append(PropUtils.localisedName(CyclingPhase.class,
			"cycleCount")
			+ ":");
		builder.append(cyclingCountView.getComponent());
		builder.nextRow();

		// A span of 7 covers every column, so the table and buttons take the full width.
		builder.append(tableScrollPane, 7);
		builder.nextRow();
		builder.append(segmentButtonsView.getComponent(), 7);
		builder.nextRow();
		JPanel cyclingEdit = builder.getPanel();

		CompositeView<View> compositeView = new CompositeView<View>(children,
			ViewUtils.groupPane(Messages
				.getString("CyclingPhaseViewFactory.cycling"), cyclingEdit), //$NON-NLS-1$
			false);

		return compositeView;
	}

	/**
	 * Sets the default column widths for the 
	 * columns in the table.
	 */
	@SuppressWarnings("unused")
	private static class CyclingColumnLayout implements ColumnLayout {

		/**
		 * @see org.tornetro.view.table.columns.ColumnLayout#layout(javax.swing.table.TableModel)
		 */
		@Override
		public Iterable<ColumnInfo> layout(TableModel model) {
			// Columns 0 to 2 start at 80 and may grow to 10000; column 3 is pinned at exactly 80.
			List<ColumnInfo> info = new LinkedList<ColumnInfo>();

			// Add the listed ThermalStage properties
			info.add(new ColumnInfoDefault(0, 80, 80, 10000));
			info.add(new ColumnInfoDefault(1, 80, 80, 10000));
			info.add(new ColumnInfoDefault(2, 80, 80, 10000));
			info.add(new ColumnInfoDefault(3, 80, 80, 80));

			return info;
		}
	}
}
