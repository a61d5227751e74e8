package com.norratro.pcr.driver.impl.real.view;

import com.norratro.fso.DyeManagement;
import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.PCR;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.norratro.real32driver.Real32InstrumentDyes;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.tornetro.collection.CList;
import org.tornetro.io.view.OpenToTargetAction;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.ActionEnabler;
import org.tornetro.util.EnableAction;
import org.tornetro.util.IconAndHTMLRendererDefault;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.SimpleCalculation;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.list.impl.ListDeleteAction;
import org.tornetro.view.table.impl.SingleSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Factory for JView for viewing Real32InstrumentDyes, i.e. list of
 * {@link FSODyeCalibration} on a Real32 instrument, with actions to
 * import, export and delete them
 */
public class Real32InstrumentDyesViewFactory
{
	/**
	 * Builds a table of the instrument's dye calibrations with import, export and delete buttons.
	 * Every change replaces the whole list with an edited copy.
	 */
	public static JView makeView(
		final Reference<? extends Real32InstrumentDyes> model)
	{
		List<Object> subViews = new LinkedList<Object>();
		
		// === Table of dye calibrations in the instrument ===
		
		final Prop<CList<FSODyeCalibration>> dyes =
			PathPropBuilder.editableListFromRef(
				FSODyeCalibration.class,
				model
					).to(Real32InstrumentDyes.toDyeCalibrations);
		
		final ListAndSelectionAndValueReference<FSODyeCalibration> dyesRef =
			new ListAndSelectionAndValueReferenceDefault<FSODyeCalibration>(
				FSODyeCalibration.class,
				dyes);
		
		final SingleSelectionListTableView<FSODyeCalibration> dyesView =
			new SingleSelectionListTableView<FSODyeCalibration>(
				dyesRef,
				new TableRowViewDirect(
					FSODyeCalibration.class,
					"Dye Calibrations"));
		subViews.add(dyesView);
		
		// Use icon and HTML renderer, don't show column header
		dyesView.getComponent().setDefaultRenderer(FSODyeCalibration.class, new IconAndHTMLCellRenderer(new IconAndHTMLRendererDefault()));
		dyesView.getComponent().setTableHeader(null);
		
		// Make it scrollable
		JScrollPane scrollPane = new JScrollPane(dyesView.getComponent());
		// The small preferred size stops the scroll pane from asking for the table's full height;
		// the layout's growing row sizes it instead.
		scrollPane.setPreferredSize(new Dimension(10, 10));
		
		// === Buttons for import, export, delete ===
		
		JPanel buttonPanel = new JPanel(new GridLayout(0, 1, 3, 3));
		
		// Where to start all the file dialogs
		GeneralConfig c = PCR.getGeneralConfig().get();
		// Start file searches in the dir set here
		final File startDir = c.pathAsFile(c.defaultProjectDirectory().get());
		
		// Importer list for dye file dialog
		List loaders = new LinkedList();
		loaders.add(FSODyeCalibration.fileLoader());
		
		// The target you put imported calibrations into
		Target<FSODyeCalibration> importTarget = new Target<FSODyeCalibration>()
		{
			@Override
			public void put(FSODyeCalibration value)
			{
				System.out.println("put calibration " + value + "...");
				
				// Ensure the dye resources in the loaded dye are correct
				if (DyeManagement.updateFSODyeCalibration(value))
					System.out.println("... updated to " + value + "...");
				else
					System.out.println("... no updates needed");

				// Create copy of current list
				List<FSODyeCalibration> copy = new ArrayList<FSODyeCalibration>(dyes.get());
				
				// Check if valid to add or replace
				int index = copy.indexOf(value);
				// A match comes from indexOf, so it follows FSODyeCalibration.equals. An equal
				// calibration is replaced rather than added twice.
				FSODyeCalibration existing = index < 0 ? null : copy.get(index);
				System.out.println("... existing (or null if none) " + existing + " at " + index + "...");
				// The driver may refuse the add or replace, for example because of the
				// instrument's required type. In that case the list is left unchanged.
				if (!Real32Driver.checkAddOrReplaceDyeCalibration(existing, value, true, model.value().get().requiredType().get()))
				{
					System.out.println("... cannot replace - reason should have been displayed to user");
					return;
				}
				
				// Update list: add if nothing existing, else replace
				if (index < 0)
				{
					copy.add(value);
					System.out.println("... added" + value);
				}
				else
				{
					copy.set(index, value);
					System.out.println("... replaced existing with " + value);
				}
				
				// Replace the entire list with new copy
				CList<FSODyeCalibration> calibList = dyes.get();
				// The copy is put back in one replace call, so listeners see a single change
				// instead of separate add and set events.
				calibList.replace(copy);
				System.out.println("... cal list replaced");
			}
		};
		
		// Button to import dye to an instrument
		OpenToTargetAction importAction =
			new OpenToTargetAction<FSODyeCalibration>(
				loaders,
				importTarget,
				"Send a new dye to instrument",
				OpenToTargetAction.defaultIcon(),
				"Import a new dye calibration from a file to the instrument",
				-1,
				startDir,
				null,
				true);
		buttonPanel.add(new JButton(importAction));
		
		// Enable/disable for buttons for when a calibration exists to act on
		Prop<Boolean> dyeExists =
			SimpleCalculation.calculateBoolean(
				"remove-dye-enabled",
				new SimpleCalculation<Boolean>(dyesRef)
				{
					@Override
					public Boolean calculate()
					{
						if (dyesRef.value().get() == null)
							return false;
						Integer index = dyesRef.selection().get();
						int count = dyesRef.value().get().size();
						// Enabled only when the selection index lies inside the list. For example,
						// index 2 in a list of size 2 is disabled.
						return index >= 0 && index < count;
					}
				});
		
		// Saver list for dye dialog
		List savers = new LinkedList();
		savers.add(FSODyeCalibration.fileSaver());

		// Source for exported calibrations
		final Source<FSODyeCalibration> exportSource =
			new Source<FSODyeCalibration>()
			{
				@Override
				public FSODyeCalibration get() throws NoInstanceAvailableException
				{
					FSODyeCalibration calibration = dyesRef.selectedValue().get();
					// With nothing selected, the export source throws NoInstanceAvailableException
					// instead of returning null.
					if (calibration == null)
						throw new NoInstanceAvailableException();
					return calibration;
				}
			};

		// Transformer for getting dye name as a suggestion for file names
		Transformer<FSODyeCalibration, String> fileNamer = new Transformer<FSODyeCalibration, String>()
				{
					@Override
					public String transform(FSODyeCalibration calib)
					{
						return calib.dye().get().name().get();
					}
				};
	
		// Button to export dye to a file
		final SaveAsFromSourceAction exportAction =
			new SaveAsFromSourceAction<FSODyeCalibration>(
				savers,
				exportSource,
				"Save dye calibration from instrument",
				SaveAsFromSourceAction.defaultIcon(),
				"Exported selected dye calibration on instrument to a file",
				-1,
				startDir,
				PCR.getPathTracking(),
				false,
				fileNamer);
		subViews.add(new ActionEnabler(exportAction, dyeExists));
		buttonPanel.add(new JButton(exportAction));

		// Button to delete selected dye from instrument
		Runnable deleteCalibRunnable = new Runnable()
				{
					public void run()
					{
						// Find dye to delete
						int index;
						List<FSODyeCalibration> copy;
						// The selection and list are read together under the Props lock, so the
						// index matches the copied list.
						Props.acquire();
						try
						{
							index = dyesRef.selection().get();
							// Create copy of current list
							copy = new ArrayList<FSODyeCalibration>(dyes.get());
						}
						finally
						{
							Props.release();
						}
						
						// The index is checked again against the copy, since the selection may be
						// -1 or out of range.
						if (index >= 0 && index < copy.size())
						{
							// Validate dye delete
							if (!Real32Driver.checkDeleteDyeCalibration(copy.get(index), true))
								return;
							// Delete dye
							copy.remove(index);
							// Replace the entire list with new copy
							CList<FSODyeCalibration> calibList = dyes.get();
							calibList.replace(copy);
						}
					}
				};
		buttonPanel.add(
			new JButton(new EnableAction(
				"Delete selected dye on instrument",
				ListDeleteAction.defaultIcon(),
				"Delete selected dye calibration stored on instrument",
				0,
				deleteCalibRunnable,
				dyeExists)
			));
		
		FormLayout layout = new FormLayout(
			"fill:200dlu:grow",
			"pref, 3dlu," +
			"fill:200dlu:grow," +
				" 3dlu, pref," +
				" 5dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		// The rows counted are the ones in the layout spec: 1 is the separator, 3 the table, 5 the
		// buttons and 7 the closing separator. The gap rows between them are skipped.
		int row = 1;
		builder.addSeparator("Dye Calibrations", cc.xy(1, row));
		++row;
		++row;
		builder.add(scrollPane, cc.xy(1, row));
		row += 2;
		builder.add(buttonPanel, cc.xy(1, row));
		++row;
		++row;
		builder.addSeparator("", cc.xy(1, row));

		JPanel panel = builder.getPanel();
		
		// Final view assembled from sub-views
		return new CompositeView<Object>(subViews, panel, false);
	}
}
