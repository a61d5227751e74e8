/*
 * Holds the report-export settings as bean props and keeps the list of included report items in
 * step with the project's analyses. Page width and height are calculated props: they follow the
 * chosen PageSize preset, or the clamped manual values when the size is MANUAL.
 * updateIncludedItems can be called directly or through the executor from
 * makeIncludedItemsExecutor. It adds a default entry for each view of each analysis, drops entries
 * whose IDs no longer match, and puts back any of the three fixed experiment items that are
 * missing at the head of the list. Settings are read and written through the shared static loader
 * and saver for the .prs file type.
 */
package com.norratro.pcr.project.report;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CSet;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.info.PropEditability;
import org.tornetro.io.Using;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.IOFileLoader;
import org.tornetro.io.filetypes.impl.IOFileSaver;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.properties.exception.ReadOnlyException;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropDefault;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.PathStep;

/**
 * Stores settings for report export, such as page size,
 *  titles, etc
 * 
 * @Bean
 */
public class ReportSettings extends BeanDefault
{
	/** File type for report settings */
	private static final FileType FILE_TYPE = new FileTypeDefault(
			FileTypeDefault.ext(Messages.getString("ReportSettings.pcr_report_export_settings_file_type"), 
					".prs"));
	
	/** Used to save a ReportSettings example */
	private static final FileSaver<ReportSettings> FILE_SAVER = 
		new IOFileSaver<ReportSettings>(PCR.getIOSystem(), FILE_TYPE);
	
	/** Used to load ReportSettings example */
	private static final FileLoader<ReportSettings> FILE_LOADER = 
		new IOFileLoader<ReportSettings>(PCR.getIOSystem(), ReportSettings.class, FILE_TYPE);
		
	/** Username used for report */
	private final Prop<String> userName;
	
	/** Width of page used in report */
	private final Prop<Integer> pageWidth;
	
	/** Height of page used in report */
	private final Prop<Integer> pageHeight;
	
	/** Border size of generated pages */
	private final Prop<Integer> pageBorder;
	
	/** Width of manually set page used in report */
	private final Prop<Integer> pageWidthManual;
	
	/** Height of manually set page used in report */
	private final Prop<Integer> pageHeightManual;
	
	/** Page size used in report */
	private final Prop<PageSize> pageSize;

	/**
	 * Set by a field initializer, so unlike the props assigned in the constructor it exists before
	 * the constructor body runs; it is reached through selectedWellSet() and toSelectedWellSet.
	 */
	private final SetProp<Integer> selectedWellSet = SetPropDefault.create(Integer.class, "selectedWellSet");
	/**
	 * Starts as false; its prop name "exportPartOnlySelected" differs from the field and accessor
	 * name, so anything that looks props up by name must use that string.
	 */
	private final Prop<Boolean> exportOnlySelected = Props.editable("exportPartOnlySelected", false);
	/**
	 * Ordered list of report items with their settings. The constructor seeds it with profile
	 * graph, profile table and samples, and updateIncludedItems later adds, removes and restores
	 * entries.
	 */
	private final Prop<CList<IdAndSettings>> otherIncludedItems;
	
	/**
	 * All three fixed experiment items use index 0. updateIncludedItems always treats them as
	 * valid keys and re-inserts any that are missing at the front of otherIncludedItems.
	 */
	public static final ReportItemID PROFILE_TABLE_ID =  new ReportItemID(
			Messages.getString("ReportSettings.experiment"), 
			Messages.getString("ReportSettings.profile_table"), 0);  //$NON-NLS-1$
	public static final ReportItemID PROFILE_GRAPH_ID = new ReportItemID(
			Messages.getString("ReportSettings.experiment"), 
			Messages.getString("ReportSettings.profile_graph"), 0);  //$NON-NLS-1$
	public static final ReportItemID SAMPLES_ID = new ReportItemID(
			Messages.getString("ReportSettings.experiment"), 
			Messages.getString("ReportSettings.samples"), 0);  //$NON-NLS-1$
	
	/**
	 * Minimums enforced by the manual width and height processors: a value below 800 is replaced
	 * by 800 rather than rejected.
	 */
	private static final int MIN_PAGE_WIDTH = 800;
	private static final int MIN_PAGE_HEIGHT = 800;
	/**
	 * Starting values of the manual width and height; they only take effect when pageSize is
	 * MANUAL.
	 */
	private static final int STANDARD_PAGE_WIDTH = 1250;
	private static final int STANDARD_PAGE_HEIGHT = 1750;
	/**
	 * Serves both as the default page border and as its lower bound in the border's value
	 * processor.
	 */
	private static final int MIN_PAGE_BORDER = 50;

	/** @return file saver for ReportSettings */
	public static final FileSaver<ReportSettings> fileSaver()
	{
		return FILE_SAVER;
	}
	
	/** @return file loader for ReportSettings */
	public static final FileLoader<ReportSettings> fileLoader()
	{
		return FILE_LOADER;
	}
	

	public Prop<Boolean> exportOnlySelected()
	{ 
		return exportOnlySelected; 
	}
	
	/**
	 * Returns the SetProp typed as a Prop of CSet, so callers get and set the whole set as one
	 * value.
	 */
	public Prop<CSet<Integer>> selectedWellSet() 
	{
		return selectedWellSet;
	}

	/**
	 * Each path step just calls the matching accessor on the target, so generic bindings can reach
	 * a prop of a ReportSettings that is itself held in another prop.
	 */
	public static final PathStep<ReportSettings, Boolean> toExportOnlySelected = new PathStep<ReportSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(ReportSettings target) {
			return target.exportOnlySelected(); } };

	public static final PathStep<ReportSettings, CSet<Integer>> toSelectedWellSet = new PathStep<ReportSettings, CSet<Integer>>(){
		@Override
		public Prop<CSet<Integer>> transform(ReportSettings settings) {
			return settings.selectedWellSet();
		}
	};

	public static final PathStep<ReportSettings, Integer> toPageWidth = new PathStep<ReportSettings, Integer>() {
		@Override
		public Prop<Integer> transform(ReportSettings settings) {
			return settings.pageWidth();
		}
	};

	public static final PathStep<ReportSettings, Integer> toPageWidthManual = new PathStep<ReportSettings, Integer>() {
		@Override
		public Prop<Integer> transform(ReportSettings settings) {
			return settings.pageWidthManual();
		}
	};

	public static final PathStep<ReportSettings, PageSize> toPageSize = new PathStep<ReportSettings, PageSize>() {
		@Override
		public Prop<PageSize> transform(ReportSettings settings) {
			return settings.pageSize();
		}
	};

	public static final PathStep<ReportSettings, Integer> toPageHeight = new PathStep<ReportSettings, Integer>() {
		@Override
		public Prop<Integer> transform(ReportSettings settings) {
			return settings.pageHeight();
		}
	};

	public static final PathStep<ReportSettings, Integer> toPageHeightManual = new PathStep<ReportSettings, Integer>() {
		@Override
		public Prop<Integer> transform(ReportSettings settings) {
			return settings.pageHeightManual();
		}
	};

	public static final PathStep<ReportSettings, Integer> toPageBorder = new PathStep<ReportSettings, Integer>() {
		@Override
		public Prop<Integer> transform(ReportSettings paper) {
			return paper.pageBorder();
		}
	};

	/**
	 * Returns the same prop instance on every call, so anything bound through this step sees the
	 * entries added or removed by updateIncludedItems.
	 */
	public static final PathStep<ReportSettings, CList<IdAndSettings>> toOtherIncludedItems = new PathStep<ReportSettings, CList<IdAndSettings>>() {
		@Override
		public Prop<CList<IdAndSettings>> transform(ReportSettings settings) {
			return settings.otherIncludedItems();
		}
	};

	public static final PathStep<ReportSettings, String> toUserName = new PathStep<ReportSettings, String>() {
		@Override
		public Prop<String> transform(ReportSettings settings) {
			return settings.userName();
		}
	};


	public Prop<PageSize> pageSize() {
		return pageSize;
	}
	
	/**
	 * pageSize and the manual sizes are created before pageWidth and pageHeight, because the
	 * calculations of those two read them as their sources.
	 */
	public ReportSettings()
	{
		userName = editable("userName", ""); //$NON-NLS-1$ //$NON-NLS-2$
				
		// Default order is profile graph, profile table, samples. The two profile items pass 100
		// and 30 as extra ReportItemSettings arguments, while the samples item uses the shorter
		// constructor.
		List<IdAndSettings> defaultItems = new LinkedList<IdAndSettings>();
		defaultItems.add(new IdAndSettings(PROFILE_GRAPH_ID, 
				new ReportItemSettings(true, 
						Messages.getString("ReportSettings.thermal_profile"), 100, 30, 
						Messages.getString("ReportSettings.no_filter_key"))));
		defaultItems.add(new IdAndSettings(PROFILE_TABLE_ID, 
				new ReportItemSettings(true, 
						Messages.getString("ReportSettings.thermal_profile"), 100, 30, 
						Messages.getString("ReportSettings.no_filter_key"))));
		defaultItems.add(new IdAndSettings(SAMPLES_ID, 
				new ReportItemSettings(true, 
						Messages.getString("ReportSettings.samples_table"), 
						Messages.getString("ReportSettings.pos"))));
		
		// The list prop wraps a CListDefault built from the seeded items.
		otherIncludedItems = editableList(IdAndSettings.class, "otherIncludedItems", new CListDefault<IdAndSettings>(defaultItems));  //$NON-NLS-1$

		// A4 is the starting size, so pageWidth and pageHeight start at 1190 by 1684, not at the
		// manual 1250 by 1750.
		pageSize = editable(PageSize.class, "pageSize", PageSize.A4); //$NON-NLS-1$
		
		// The processor clamps rather than throws: setting 600 stores 800, and setting 900 stores
		// 900. The comparison unboxes the value, so a null Integer would raise
		// NullPointerException.
		pageWidthManual = create("pageWidthManual", STANDARD_PAGE_WIDTH, new ValueProcessor<Integer>(){
			
					@Override
					public Integer process(Integer value)
							throws InvalidValueException, ReadOnlyException {
						if (value >= MIN_PAGE_WIDTH)
								return value;
						return MIN_PAGE_WIDTH;
					}

					@Override
					public PropEditability getEditability() {
						return PropEditability.EDITABLE;
					}});
						
		// Same clamping for height: for example 500 becomes 800, and 1750 is kept.
		pageHeightManual = create("pageHeightManual", STANDARD_PAGE_HEIGHT, new ValueProcessor<Integer>(){
						
					@Override
					public Integer process(Integer value)
							throws InvalidValueException, ReadOnlyException {
						if (value >= MIN_PAGE_HEIGHT)
								return value;
						return MIN_PAGE_HEIGHT;
					}

					@Override
					public PropEditability getEditability() {
						return PropEditability.EDITABLE;
					}});
		
		// The border defaults to 50 and is clamped there; for example 20 becomes 50, and 80 is
		// kept.
		pageBorder = create("pageBorder", MIN_PAGE_BORDER, new ValueProcessor<Integer>(){
						
					@Override
					public Integer process(Integer value)
							throws InvalidValueException, ReadOnlyException {
						if (value >= MIN_PAGE_BORDER)
								return value;
						return MIN_PAGE_BORDER;
					}

					@Override
					public PropEditability getEditability() {
						return PropEditability.EDITABLE;
					}});
		
		// Recomputed from pageSize and pageWidthManual. With MANUAL it returns the manual width,
		// for example 1250. With LETTER it returns 1224 from the enum and ignores the manual
		// value.
		pageWidth = Props.calculatedInteger("pageWidth", new Calculation<Integer>(){ //$NON-NLS-1$
					
					@Override
					public Set<? extends Changeable> getSources() {
						Set<Changeable> Changeables = new HashSet<Changeable>();
						Changeables.add(pageSize);
						Changeables.add(pageWidthManual);
						return Changeables;
					}

					@Override
					public Integer calculate() {
						if (PageSize.MANUAL.equals(pageSize.get()))
							return pageWidthManual.get();
						else
							return pageSize.get().width();
					}});
		
        // Mirrors pageWidth: A4 gives 1684, and MANUAL gives pageHeightManual, which its processor
        // keeps at 800 or more.
        pageHeight = Props.calculatedInteger("pageHeight", new Calculation<Integer>(){ //$NON-NLS-1$
					
					@Override
					public Set<? extends Changeable> getSources() {
						Set<Changeable> Changeables = new HashSet<Changeable>();
						Changeables.add(pageSize);
						Changeables.add(pageHeightManual);
						return Changeables;
					}

					@Override
					public Integer calculate() {
						if (PageSize.MANUAL.equals(pageSize.get()))
							return pageHeightManual.get();
						else
							return pageSize.get().height();
					}});
    }
	
	/** Generates task executor for validating loaded data*/
	public static final SynchronousTaskExecutor makeDataValidationExecutor(
			final Prop<? extends ReportSettings> rs)
	{
		// The task is built on the given settings prop and is run through a synchronous executor.
		Task task = BuildTask.on(rs).withResponse(new CancellableResponse(){

					@Override
					public void respond(AtomicBoolean status) {
												
					}});
		
		return new SynchronousTaskExecutor(task);
	}
	
	/**
	 * Matches by compareTo rather than equals, so IDs that compare as equal under ReportItemID's
	 * ordering count as the same key; a null list gives false.
	 */
	private static boolean containsKey(List<IdAndSettings> records, ReportItemID itemId) {
		if (records == null)
			return false;
		for (IdAndSettings rec: records)
		{
			if (rec.id.get().compareTo(itemId) == 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Removes every entry whose ID compares equal to itemId, using the iterator's own remove so
	 * the traversal stays valid. A null list does nothing.
	 */
	private static void removeKey(List<IdAndSettings> records, ReportItemID itemId) {
		if (records == null)
			return;
		
		for (ListIterator<IdAndSettings> i = records.listIterator(); i.hasNext();) {
			IdAndSettings rec = i.next();
			if (rec.id.get().compareTo(itemId) == 0)
				i.remove();
		}	
	}
	
	/**
	 * Instance form of the static update, applied to these settings.
	 */
	public void updateIncludedItems(CList<Analysis> analyses) {
		updateIncludedItems(this, analyses);
	}
	
	/** updates the list of included items on main tab*/
	public static void updateIncludedItems(final ReportSettings reportSettings, CList<Analysis> analyses) {
		
		// Acquires Props around the whole update and releases it in the finally block, so an
		// exception from a view lookup or a settings factory still releases it.
		Props.acquire();
		try {
			// loads all report keys in a sorted set
			Set<ReportItemID> correctReportKeys = new TreeSet<>();
			// The fixed experiment IDs count as valid keys, so the removal pass below never drops
			// them.
			correctReportKeys.add(PROFILE_TABLE_ID);
			correctReportKeys.add(PROFILE_GRAPH_ID);
			correctReportKeys.add(SAMPLES_ID);
			
			// maps each analysis name to the index of its latest occurrence (0 for the first one)
			Map<String, Integer> nameToNumber = new TreeMap<>();
			
			// adds all missing keys with default settings to the included items
			for (Analysis analysis : analyses) {
				// Analyses with the same name get increasing indices. For example, three analyses
				// named X give 0, 1 and 2, so each one gets its own ReportItemID for every view.
				if (!nameToNumber.containsKey(analysis.name().get()))
					nameToNumber.put(analysis.name().get(), 0);
				else nameToNumber.put(analysis.name().get(), nameToNumber.get(analysis.name().get()) + 1);
					
				// An analysis whose class has no report views adds no IDs, so any old entries for
				// it are removed below.
				Map<String, ReportView<?>> views = PCR.getReportViews(analysis.getClass());
				if (views == null || views.isEmpty())
					continue;
				for (Map.Entry<String, ReportView<?>> entry : views.entrySet()) {
					// Each view key forms an ID from the analysis name, the view key and the
					// occurrence index. An existing entry keeps its settings, and a new one gets
					// the view's default settings.
					ReportItemID id = new ReportItemID(analysis.name().get(), entry.getKey(), nameToNumber.get(analysis.name().get()));
					correctReportKeys.add(id);
					if (!containsKey(reportSettings.otherIncludedItems().get(), id)) {
					reportSettings.otherIncludedItems().get().add(new IdAndSettings(id, entry.getValue().getDefaultSettings(id)));
					}
				}
			}
			// removes all extra keys in otherIncludedItems
			Set<ReportItemID> keysToRemove = new TreeSet<>();
			
			// These flags record which fixed items are already present. Unlike containsKey, they
			// are found with equals.
			boolean found_pgraph_key = false;
			boolean found_ptable_key = false;
			boolean found_sample_key = false;
			
			for (IdAndSettings item : reportSettings.otherIncludedItems().get())
			{
				if (!correctReportKeys.contains(item.id.get()))
				{
					keysToRemove.add(item.id.get());
				}
				if (item.id.get().equals(PROFILE_GRAPH_ID))
					found_pgraph_key = true;
				else if (item.id.get().equals(PROFILE_TABLE_ID))
					found_ptable_key = true;
				else if (item.id.get().equals(SAMPLES_ID))
					found_sample_key = true;
			}

			// Removal happens after the scan, so the list is not changed while the loop above
			// iterates over it.
			for (ReportItemID key : keysToRemove)
			{
				removeKey(reportSettings.otherIncludedItems().get(), key);
			}		
			
			/* Inserts the default experiment items that are missing */
			if (!found_sample_key)
				reportSettings.otherIncludedItems().get().add(0,
						new IdAndSettings(SAMPLES_ID, 
						new ReportItemSettings(true, 
								Messages.getString("ReportSettings.samples_table"),  //$NON-NLS-1$
								Messages.getString("ReportSettings.pos")))); //$NON-NLS-1$
			
			// Insertions go to index 0 in the order samples, profile graph, profile table. So when
			// all three are missing the list starts with profile table, profile graph, samples,
			// which differs from the constructor's order.
			if (!found_pgraph_key)
				reportSettings.otherIncludedItems().get().add(0,
						new IdAndSettings(PROFILE_GRAPH_ID, 
						new ReportItemSettings(true, 
								Messages.getString("ReportSettings.thermal_profile"),  //$NON-NLS-1$
								100, 30, Messages.getString("ReportSettings.no_filter_key")))); //$NON-NLS-1$
			
			if (!found_ptable_key)
				reportSettings.otherIncludedItems().get().add(0,
						new IdAndSettings(PROFILE_TABLE_ID, 
						new ReportItemSettings(true, 
								Messages.getString("ReportSettings.thermal_profile"),  //$NON-NLS-1$
								100, 30, Messages.getString("ReportSettings.no_filter_key")))); //$NON-NLS-1$
		} finally {
			Props.release();
		}		
	}
	
	/** Generates task executor for updating list of included items on main tab */
	public static final SynchronousTaskExecutor makeIncludedItemsExecutor(
			final Prop<? extends ReportSettings> reportSettings,
			final Prop <CList<Analysis>> analyses)
	{
		// The task is built on the analyses prop; its response reads the current values of both
		// props and rebuilds the included items.
		Task task = BuildTask.on(analyses).withResponse(new CancellableResponse(){

			@Override
			public void respond(AtomicBoolean status) {
				ReportSettings.updateIncludedItems(reportSettings.get(), analyses.get());
			}});
		
		return new SynchronousTaskExecutor(task);
	}
	

	public Prop<Integer> pageWidth() {
		return pageWidth;
	}

	public Prop<Integer> pageWidthManual() {
		return pageWidthManual;
	}

	public Prop<Integer> pageHeight() {
		return pageHeight;
	}
	
	public Prop<Integer> pageHeightManual() {
		return pageHeightManual;
	}

	public Prop<Integer> pageBorder() {
		return pageBorder;
	}

	public Prop<String> userName()
	{
		return userName;
	}
	
	public Prop<CList<IdAndSettings>> otherIncludedItems()
	{
		return otherIncludedItems;
	}
	
	public static class IdAndSettings extends BeanDefault
	{
		public final Prop<ReportItemID> id;
		public final Prop<ReportItemSettings> settings;
		
		@Using({"id", "settings"})
		public IdAndSettings(ReportItemID id, ReportItemSettings settings)
		{
			this.id = create(ReportItemID.class, "id", id); //$NON-NLS-1$
			this.settings = create(ReportItemSettings.class, "settings", settings); //$NON-NLS-1$
		}
	}
	
	/** Possible page sizes */
	public static enum PageSize 
	{
		/**
		 * A4 and LETTER carry fixed sizes. MANUAL repeats A4's numbers, but pageWidth and
		 * pageHeight never read them for MANUAL and use the manual props instead.
		 */
		A4(1190, 1684),
     
		LETTER(1224, 1581), 
       
		MANUAL(1190, 1684);

		private final int width;
		private final int height;
		
		private PageSize(int width, int height) 
		{
			this.width = width;
			this.height = height;
		}

		/** @return width of page */
		public int width() 
		{
			return width;
		}

		/** @return height of page */
		public int height()
		{
			return height;
		}
		
		@Override
		public String toString() 
		{
			// The default branch keeps every path returning a string, which the compiler requires
			// even though all three constants are handled.
			switch (this) {
				case A4:
					return Messages.getString("ReportSettings.page_size_a4"); //$NON-NLS-1$
				case LETTER:
					return Messages.getString("ReportSettings.page_size_us_letter"); //$NON-NLS-1$
				case MANUAL:
					return Messages.getString("ReportSettings.page_size_manual_size"); //$NON-NLS-1$
				default:
					return Messages.getString("ReportSettings.page_size_unrecognized_paper_format"); //$NON-NLS-1$
			}
		}
	}
}
