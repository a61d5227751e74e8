package com.norratro.pcr.view.sample;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.view.View;

public class PatternBuilder {

	/**
	 * Creates one Pattern per renderer, all sharing the same layout, data and selection, and adds
	 * each to `views`.
	 */
	public static <T> List<CardComponent> build(
			List<View> views,
			Reference<Layout> layout, List<? extends PatternRenderer<T>> renderers, List<? extends String> labels,
			Reference<CList<T>> data,
			Prop<? extends CCollection<Integer>> selection) {

		List<CardComponent> ppc = new ArrayList<CardComponent>();

		// `labels` must be at least as long as `renderers`, or get(i) throws.
		for(int i=0; i<renderers.size(); i++) {
			String label = labels.get(i);
			PatternRenderer<T> pr = renderers.get(i);
			//XXX Aren't these redundant since if there is one set of views they can be ignored? However we do not know whether
			//the views passed to us have to be edited by the calling code before they are shown on screen.
			Pattern<T> pattern = new Pattern<T>(layout, pr, data, selection);
			// The caller gets the patterns through `views` as well as inside the returned cards.
			views.add(pattern);
			ppc.add(new CardComponent(pattern.getComponent(), label));
		}

		return ppc;
	} 
}
