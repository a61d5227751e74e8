package com.norratro.pcr.project.report;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;

/**
 * ID for an item or set of items in a report, each holding a ReportView as returned by
 * getView.
 */
public class ReportItemID extends BeanDefault implements Comparable<ReportItemID> {

	private final Prop<String> analysis;
	private final Prop<String> name;
	//Index is used to distinguish multiple analyses with the same name
	private final Prop<Integer> index;
	
	public Prop<String> analysis() {return analysis;}
	public Prop<String> name() {return name;}
	public Prop<Integer> index() {return index;}
	
	public String analysisString() {
		if (index().get() == 0) {
			return analysis.get();
		} else {
			// The index starts at 0, but the label shows it from 1, so the second analysis with a
			// name reads "name(2)"; the first has no suffix.
			return analysis.get() + "(" + (index.get() + 1) + ")";
		}
	}
	
	/**
	 * Create a ReportItemID
	 * @param analysis - name of the analysis holding this item
	 * @param name - name of the report item within the report list for this analysis
	 * @param index - position of the analysis among analyses with the same name
	 */
	@Using({"analysis", "name", "index"})
	public ReportItemID(String analysis, String name, Integer index) {
		this.analysis = create("analysis", analysis);
		this.name = create("name", name);
		this.index = create("index", index);
	}

	/**
	 * Use equals that is consistent with compareTo
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else {
			if (obj instanceof ReportItemID) {
				return (compareTo((ReportItemID) obj) == 0);
			} else {
				return false;
			}
		}
	}
	
	@Override
	public int compareTo(ReportItemID o) {
		//Compare analysis
		int comp = o.analysis().get().compareTo(analysis().get());
		if (comp != 0)
			return comp;
		//Compare name
		comp = o.name().get().compareTo(name().get());
		if (comp != 0)
			return comp;
		//Compare index
		return o.index().get().compareTo(index().get());
	}
	
	public ReportView<?> getView(List<Analysis> currentAnalyses) {
		Analysis analysis = getAnalysis(currentAnalyses);
		if (analysis == null) {
			// A null view means the analysis is no longer in the list.
			return null;
		}
		return PCR.getReportView(analysis.getClass(), name().get());
	}
	
	/**
	 * Gets the Analysis to which this ID refers.
	 * @param currentAnalyses - list of analyses etc. to search through for our analysis
	 * @return
	 */
	public Analysis getAnalysis(List<Analysis> currentAnalyses) {
		// Index counts only analyses with the same name, in list order, so reordering or removing
		// analyses can change which one an ID refers to.
		int currentIndex = 0;
		for (Analysis analysis: currentAnalyses) {
			if (analysis.name().get().equals(analysis().get())) {
				if (currentIndex == index.get()) {
					return analysis;
				} else {
					currentIndex++;
				}
			}
		}
		return null;
	}
}
