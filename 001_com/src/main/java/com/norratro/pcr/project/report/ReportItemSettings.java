/*
 * Holds the settings for one item placed in a report as Prop fields: whether it is included, its
 * name, a filter key, a column layout, a manual width and height in percent, and two flags. Each
 * static PathStep constant maps a settings object to one of its Props, so other code can reach a
 * property through a path. The width and height methods turn the chosen layout into pixel sizes
 * for a given page width.
 */
package com.norratro.pcr.project.report;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.info.Named;

public class ReportItemSettings extends BeanDefault implements Named {

	/**
	 * Percent values the three-argument constructor passes on; the five-argument constructor
	 * treats exactly this pair as the one-column layout.
	 */
	private static final int DEFAULT_WIDTH = 100;
	private static final int DEFAULT_HEIGHT = 100;
	private final Prop<Boolean> includeInReport;
	private final Prop<String> name;
	private final Prop<String> filterKey;

	private final Prop<Integer> width;
	private final Prop<Integer> height;
	private final Prop<ColumnSize> columnSize;

	private final Prop<Boolean> redistributeWideTables = editable(
			"redistributeWideTables", true);

	private final Prop<Boolean> exportAsPlate = editable("exportAsPlate",
			false);

	public static final PathStep<ReportItemSettings, ColumnSize> toColumnSize = new PathStep<ReportItemSettings, ColumnSize>() {
		@Override
		public Prop<ColumnSize> transform(ReportItemSettings source) {
			return source.columnSize();
		}
	};

	public static final PathStep<ReportItemSettings, Boolean> toExportAsPlate = new PathStep<ReportItemSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(ReportItemSettings source) {
			return source.exportAsPlate();
		}
	};

	public static final PathStep<ReportItemSettings, Boolean> toRedistributeWideTables = new PathStep<ReportItemSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(ReportItemSettings source) {
			return source.redistributeWideTables();
		}
	};

	public static final PathStep<ReportItemSettings, Boolean> toIncludeInReport = new PathStep<ReportItemSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(ReportItemSettings source) {
			return source.includeInReport();
		}
	};

	public static final PathStep<ReportItemSettings, String> toName = new PathStep<ReportItemSettings, String>() {
		@Override
		public Prop<String> transform(ReportItemSettings source) {
			return source.name();
		}
	};


	/**
	 * Reaches the stored manual width percent, which width() uses only when the layout is MANUAL;
	 * toHeightAsPercent works the same way for height().
	 */
	public static final PathStep<ReportItemSettings, Integer> toWidthAsPercent = new PathStep<ReportItemSettings, Integer>() {
		@Override
		public Prop<Integer> transform(ReportItemSettings source) {
			return source.widthAsPercent();
		}
	};

	public static final PathStep<ReportItemSettings, Integer> toHeightAsPercent = new PathStep<ReportItemSettings, Integer>() {
		@Override
		public Prop<Integer> transform(ReportItemSettings source) {
			return source.heightAsPercent();
		}
	};

	public Prop<String> filterKey() {
		return filterKey;
	}

	/**
	 * Preset layouts with a fixed width and height in percent of the page width. MANUAL carries
	 * zeros because width() and height() never read its numbers and use the item's own width and
	 * height Props instead.
	 */
	public enum ColumnSize {
		ONE(100, 100), TWO(48, 28), MANUAL(0,0);
		private ColumnSize(int width, int height){
			this.width = width;
			this.height = height;
		}
		private final int width;
		private final int height;
		public int width(){ return width;}

		public int height(){ return height;}
		@Override
		public String toString() {
			switch (this) {
			case ONE:
				return "One column";
			case TWO:
				return "Two columns";
			case MANUAL:
				return "Manual size";
			default:
				return "Unrecognized column format";
			}
		}
	}

	@Using({ "includeInReport", "name", "filterKey" })
	public ReportItemSettings(boolean include, String graphName, String filterKey) {
		this(include, graphName, DEFAULT_WIDTH, DEFAULT_HEIGHT, filterKey);
	}

	public ReportItemSettings(boolean include, String graphName, int width,
							  int height, String filterKey) {
		// Only the exact pair 100 by 100 starts as ONE; any other pair, such as 100 by 50, starts
		// as MANUAL so the given percents take effect. The width and height Props store the given
		// values in both cases.
		if (width ==DEFAULT_WIDTH && height ==DEFAULT_HEIGHT)
			this.columnSize = editable(ColumnSize.class, "columnSize", ColumnSize.ONE);
		else this.columnSize = editable(ColumnSize.class, "columnSize", ColumnSize.MANUAL);
		this.includeInReport = editable("includeInReport", include);
		this.name = editable("name", graphName);
		this.filterKey = create("filterKey", filterKey);
		this.width = editable("width", width);
		this.height = editable("height", height);
	}

	public Prop<Boolean> includeInReport() {
		return includeInReport;
	}

	public Prop<Boolean> exportAsPlate() {
		return exportAsPlate;
	}

	public Prop<ColumnSize> columnSize() {
		return columnSize;
	}

	public Prop<Boolean> redistributeWideTables() {
		return redistributeWideTables;
	}

	public Prop<Integer> widthAsPercent() {
		return width;
	}

	public Prop<Integer> heightAsPercent() {
		return height;
	}

	/**
	 * Returns pixels as a percent times the page width over 100, multiplying before the integer
	 * division so small percents are not rounded to zero first. MANUAL uses the stored width
	 * percent and a preset uses the enum's, so TWO on a 600-pixel page gives 48*600/100 = 288. A
	 * null in the width Prop fails on unboxing.
	 */
	public Integer width(Integer pageWidth, Integer pageHeight) {
		if (     ColumnSize.MANUAL.equals(columnSize.get()))
			{ return(width.get()*pageWidth/100);}
		else return (columnSize.get().width * pageWidth/100);
	}

	/**
	 * Scales by the page width, as width() does, so a preset keeps a fixed aspect ratio: TWO on a
	 * 600-pixel page gives 28*600/100 = 168 against a width of 288.
	 */
	public Integer height(Integer pageWidth, Integer pageHeight) {
		if (     ColumnSize.MANUAL.equals(columnSize.get()))
		{ return(height.get()*pageWidth/100);}
		else return(columnSize.get().height * pageWidth/100);
		}

	@Override
	public Prop<String> name() {
		return name;
	}

}
