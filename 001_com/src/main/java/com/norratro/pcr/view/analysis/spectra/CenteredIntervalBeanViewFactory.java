/*
 * Builds a one-row editing panel for a referenced CenteredIntervalBean. Two editable path props
 * reach the bean's centre and width through the reference, and each prop is bound to a double
 * spinner. The spinners are laid out beside localised labels in a JGoodies form and returned
 * together with the panel as a CompositeView.
 */
package com.norratro.pcr.view.analysis.spectra;

import com.norratro.pcr.analysis.spectra.impl.CenteredIntervalBean;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.LinkedList;
import java.util.List;

import javax.swing.SpinnerNumberModel;

import org.tornetro.properties.Prop;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.util.NumberConverterDefaults;
import org.tornetro.util.PropUtils;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;

public class CenteredIntervalBeanViewFactory
{
	public static JView makeView(Reference<? extends CenteredIntervalBean> ref)
	{
		// In case we want to add more than one view component, make a list to hold them
		List<JView> viewsToAdd = new LinkedList<JView>();
		
		// Because the path prop is editable, spinner edits are written back through the reference
		// into the bean's centre, and the same holds for width below.
		Prop<Double> centre = PathPropBuilder.editableFromRef(Double.class, ref)
				.to(CenteredIntervalBean.toCentre);
		
		Prop<Double> width = PathPropBuilder.editableFromRef(Double.class, ref)
				.to(CenteredIntervalBean.toWidth);
		
		
		// The model starts at 1.0 with step 1.0 and has infinite bounds, so the spinner accepts
		// any double. The default converter maps the spinner's values to and from Double for the
		// prop.
		NumberPropSpinnerEditor<Double> centreEditor = new NumberPropSpinnerEditor<Double>(
				centre,
				new SpinnerNumberModel(1.0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0),
				NumberConverterDefaults.getDoubleConverter());
		viewsToAdd.add(centreEditor);
		
		NumberPropSpinnerEditor<Double> widthEditor = new NumberPropSpinnerEditor<Double>(
				width,
				new SpinnerNumberModel(1.0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0),
				NumberConverterDefaults.getDoubleConverter());
		viewsToAdd.add(widthEditor);
		
		
		// Make one row
		// Two labelled fields on the row
		FormLayout layout = new FormLayout(
				"right:pref, 3dlu, 40dlu, 3dlu, right:pref, 3dlu, 40dlu",
				"pref");
		
		// Labels go in columns 1 and 5, editors in columns 3 and 7, and columns 2, 4 and 6 are the
		// 3dlu gaps. The cc.xy calls below must use these odd indices.
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		
		
		// The label text is looked up as the localised name of the bean's "centre" property rather
		// than written as a literal.
		builder.addLabel(PropUtils.localisedName(CenteredIntervalBean.class, "centre"), cc.xy(1, 1));
		builder.add(centreEditor.getComponent(), cc.xy(3, 1));
		
		
		builder.addLabel(PropUtils.localisedName(CenteredIntervalBean.class, "width"), cc.xy(5, 1));
		builder.add(widthEditor.getComponent(), cc.xy(7, 1));
		
		
		// The spinner editors are passed as views alongside the panel that holds their components.
		return new CompositeView(viewsToAdd, builder.getPanel(), false);
	}
}
