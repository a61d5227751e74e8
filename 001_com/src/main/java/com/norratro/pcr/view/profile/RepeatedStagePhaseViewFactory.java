/*
 * Builds an editing panel for a repeated stage phase from a reference to it. The one static method
 * derives shared props from that reference: a lock, the acquisition stage index, the list of cycle
 * thermal stages and that list's size. It hands the same prop instances to several views, so an
 * edit made in one view is seen by the others. A table joins the per-stage columns with an index
 * column driven by the acquisition stage prop, and list buttons act on the row selected in that
 * table. Name and cycle count fields go above the table, and every sub-view is gathered into one
 * composite view inside a titled group pane.
 */
package com.norratro.pcr.view.profile;

import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionRequest;
import com.norratro.pcr.profile.ThermalStage;
import com.norratro.pcr.profile.impl.CyclingPhase;
import com.norratro.pcr.profile.impl.RepeatedStagePhase;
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
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.Lockable;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.IndexTableModel;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.SingleSelectionTableModelView;

/**
 * Factory for consistent views of sequences of repeated stage phases.
 * 
 */
public class RepeatedStagePhaseViewFactory {
	
	/** For making default views */
	private static final PropViewFactory VIEW_FACTORY =
		new PropViewFactoryEditable();
	
	/**
	 * @param repeatedStage Repeated stage phase to make view for
	 * @param thermalStageSource Thermal stage source
	 * @return View
	 */
	public static JView makeView(Reference<? extends RepeatedStagePhase> repeatedStage,
			Source<ThermalStage> thermalStageSource) {
		// Make views
		List<JView> views = new LinkedList<JView>();
		
		// Make locked prop used by multiple views
		Prop<Boolean> lock = PCR.settings().canEditProfile() ? 
				Props.fromRef(Boolean.class, repeatedStage)
					.to(Lockable.toLocked) :
				Props.create("profileLocked", true);
		
		// Make acquisition stage prop used by multiple views
		Prop<Integer> acq = Props.editableFromRef(Integer.class, repeatedStage)
				.to(RepeatedStagePhase.toAcquisitionStage);
		
		// Make list prop for repeated stage phase
		Prop<CList<ThermalStage>> cycleSegs = PathPropBuilder
				.listFromRef(ThermalStage.class, repeatedStage)
				.to(RepeatedStagePhase.toCycleThermalStages);

		// Prop for the size of repeated stage phase
		Prop<Integer> cycleSegmentsSize =
			Props.calculated(Integer.class, "cyclingSegmentsSize", cycleSegs)
				.returning(new Source<Integer>() {

					/**
					 * @see org.tornetro.util.Source#get()
					 */
					@Override
					public Integer get() throws NoInstanceAvailableException {
						// A null stage list is reported as size 0 rather than passed on, so the
						// calculated size prop always yields a number.
						CList<ThermalStage> segs = cycleSegs.get();
						if (segs == null) {
							return 0;
						} else {
							return segs.size();
						}
					}});

		// Now make table view for thermal stages
		List<JScrollPane> tableViews = new LinkedList<JScrollPane>();
		// The row view gets the same lock as every other view here. That lock is the phase's own
		// locked state, or a constant true when settings forbid profile editing.
		BeanRowView bRowView =
			BeanRowView.create(PCR.thermalStage(true), lock);
		ListTableModel<ThermalStage> tModel =
			new ListTableModel<ThermalStage>(cycleSegs, bRowView);
		// The index column is built from acq, the shared acquisition stage prop, and
		// cycleSegmentsSize, the calculated stage count, together with the shared lock.
		IndexTableModel indexTableModel = new IndexTableModel(acq,
				cycleSegmentsSize, lock, Messages
						.getString("CyclingPhaseViewFactory.acquire"), true,
				false);
		// The order of this list sets the column order in the composite model: the stage columns
		// from tModel come first and the index column last.
		List<TableModel> tableModels = new LinkedList<TableModel>();
		tableModels.add(tModel);
		tableModels.add(indexTableModel);
		ColumnCompositeTableModel comTModel =
			new ColumnCompositeTableModel(tableModels);
		// selIndex starts at row 0 and is shared by the table and the list buttons, so the buttons
		// work on whichever row is selected in the table.
		Prop<Integer> selIndex =
			Props.editable("selectionIndex", 0);
		SingleSelectionTableModelView tableView =
			new SingleSelectionTableModelView(comTModel,
				new CyclingColumnLayout(), false, selIndex);
		// AcquisitionRequest cells use a plain DefaultTableCellRenderer, which displays the
		// value's toString text.
		tableView.setDefaultRenderer(AcquisitionRequest.class,
				new DefaultTableCellRenderer());
		views.add(tableView);
		// tableViews.get(0) below depends on this scroll pane being the list's only entry.
		tableViews.add(new JScrollPane(tableView.getComponent()));

		// Make buttons view
		JView segsButtons =
			ListButtonsViewFactory.makeView(
				ListAndSelectionReferenceDefault.create(cycleSegs, selIndex),
				thermalStageSource, lock);
		// The buttons edit cycleSegs directly, take new stages from thermalStageSource, and honour
		// the same lock.
		views.add(segsButtons);

		// Get cycle name and cycle count view
		JView name = VIEW_FACTORY.viewFor(repeatedStage, CyclingPhase.NAME, lock);
		// The name and cycle count views read the repeated stage reference through CyclingPhase
		// property keys, under the shared lock.
		views.add(name);
		JView cycleCount = VIEW_FACTORY.viewFor(repeatedStage, CyclingPhase.CYCLE_COUNT, lock);
		views.add(cycleCount);

		// Lay panel out
		FormLayout layout =
			new FormLayout(
				"pref, 3dlu, fill:10dlu:grow, 3dlu, pref, 3dlu, 60px",
				"pref, 3dlu, pref, 3dlu, fill:default:grow, 3dlu, pref");
		// Seven layout columns hold a label, a growing field, a second label and a 60px field,
		// separated by gaps. The name field spans 5 columns, and a blank label spanning 3 pushes
		// the cycle count to the right. The table and buttons span all 7.
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(PropUtils.localisedName(CyclingPhase.class, "name") + ":");
		builder.append(name.getComponent(), 5);
		builder.nextRow();
		builder.append(new JLabel(""), 3);
		builder.append(PropUtils.localisedName(CyclingPhase.class, "cycleCount") + ":");
		builder.append(cycleCount.getComponent());
		builder.nextRow();
		builder.append(tableViews.get(0), 7);
		builder.nextRow();
		builder.append(segsButtons.getComponent(), 7);
		builder.nextRow();
		JPanel panel = builder.getPanel();
		CompositeView<RepeatedStagePhase> view =
			new CompositeView<RepeatedStagePhase>(views, ViewUtils.groupPane(Messages
					.getString("CyclingPhaseViewFactory.cycling"), panel), false);
		return view;
	}
	
	/**
	 * Column layout for cycling phase table
	 *
	 */
	private static class CyclingColumnLayout implements ColumnLayout {

		/**
		 * @see org.tornetro.view.table.columns.ColumnLayout#layout(javax.swing.table.TableModel)
		 */
		@Override
		public Iterable<ColumnInfo> layout(TableModel model) {
			// Columns 0 to 2 take identical settings, while column 3 uses 80 in its last argument
			// where the others use 10000.
			List<ColumnInfo> columns =
				new LinkedList<ColumnInfo>();
			columns.add(new ColumnInfoDefault(0, 80, 80, 10000));
			columns.add(new ColumnInfoDefault(1, 80, 80, 10000));
			columns.add(new ColumnInfoDefault(2, 80, 80, 10000));
			columns.add(new ColumnInfoDefault(3, 80, 80, 80));
			return columns;
		}
		
	}
}
