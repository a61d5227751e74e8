package com.norratro.pcr.view.analysis;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornetro.collection.CList;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.ui.IconFactory;
import org.tornetro.util.SimpleCalculation;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.CountView;

/**
 * Makes views that summarize the problems in a list of {@link Problem}
 * items.
 * 
 * 
 */
public class ProblemsSummaryViewFactory
{
	/** Icon for an error */
	private static Icon ERROR_ICON = 
		Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "status", "dialog-error");
	/** Icon for a warning */
	private static Icon WARNING_ICON = 
		Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "status", "dialog-warning");
	/** Icon for an information message */
	private static Icon INFO_ICON = 
		Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "status", "dialog-information");
	
	/**
	 * Make a view for a problems list
	 * 
	 * @param problems list of problems
	 * @return view of the problems list, summarizing problems by severity
	 */
	public static JView makeView(Prop<? extends CList<? extends Problem>> problems)
	{
		// The child views are gathered for the composite in warning, error, info order, while the
		// panel shows error, warning, info.
		List<JView> viewList = new LinkedList<JView>();
		
		// Each count is a separate calculated prop over the same list, so each one rescans the
		// whole list on change.
		Prop<Integer> warningCount = count(problems, Problem.ProblemSeverity.WARNING);
		Prop<Integer> errorCount = count(problems, Problem.ProblemSeverity.ERROR);
		Prop<Integer> infoCount = count(problems, Problem.ProblemSeverity.INFO);
		
		JView warningView = new CountView(warningCount, WARNING_ICON);
		viewList.add(warningView);
		
		JView errorView = new CountView(errorCount, ERROR_ICON);
		viewList.add(errorView);
		
		JView infoView = new CountView(infoCount, INFO_ICON);
		viewList.add(infoView);
		
		JLabel labelNotes = new JLabel(Messages.getString("ProblemsSummaryViewFactory.notes_message"));
		// These children follow the panel's foreground colour, so the summary stays readable when
		// the host changes foreground, for example on selection.
		List<JComponent> shouldBeForeground = new ArrayList<JComponent>();
		shouldBeForeground.add(labelNotes);
		shouldBeForeground.add(errorView.getComponent());
		shouldBeForeground.add(warningView.getComponent());
		shouldBeForeground.add(infoView.getComponent());
		JPanel panel = new JPanelWithForegroundChanging(new FlowLayout(FlowLayout.LEFT, 3, 0), shouldBeForeground);
		panel.add(labelNotes);
		panel.add(errorView.getComponent());
		panel.add(warningView.getComponent());
		panel.add(infoView.getComponent());
		
		// Transparent so the host background shows through the summary row.
		panel.setOpaque(false);
		CompositeView<Object> compositeView = 
			new CompositeView<Object>(viewList, panel, false);
		return compositeView;
	}
	
	/**
	 * Make a prop that counts the number of problems of a given severity in
	 * a list of problems.
	 * 
	 * @param problems list of problems
	 * @param severity problem severity
	 * @return prop with number of problems of severity
	 */
	private static Prop<Integer> count(
		final Prop<? extends CList<? extends Problem>> problems, 
		final Problem.ProblemSeverity severity)
	{
		// The prop is named after the severity, for example "WARNING".
		return new CalculatedProp<Integer>(
			PropName.create(Integer.class, severity.name()), 
			new SeverityCount(problems, severity));
	}

	/**
	 * Calculates a value representing the number of problems of a given
	 * problem severity in a given list of problems.
	 * 
	 * 
	 */
	private static class SeverityCount extends SimpleCalculation<Integer>
	{
		private final Prop<? extends CList<? extends Problem>> problems;
		private final Problem.ProblemSeverity severity;

		private SeverityCount(
			Prop<? extends CList<? extends Problem>> problems,
			Problem.ProblemSeverity severity)
		{
			// Registering the list prop as a source makes the count recalculate when the problems
			// change.
			super(problems);
			this.problems = problems;
			this.severity = severity;
		}

		@Override
		public Integer calculate()
		{
			int count = 0;
			CList<? extends Problem> l = problems.get();
			// A missing list counts as zero problems rather than failing.
			if (l == null)
			{
				return 0;
			}
			for (Problem p : l)
			{
				if (p.severity().get() == severity)
				{
					count++;
				}
			}
			
			return count;
		}
	}
	
	/**
	 * Panel that propagates foreground color changes to other components.
	 * 
	 * 
	 */
	private static class JPanelWithForegroundChanging extends JPanel
	{
		private final List<JComponent> foregroundComponents;

		private JPanelWithForegroundChanging(
			LayoutManager layout, 
			List<JComponent> foregroundComponents)
		{
			super(layout);
			this.foregroundComponents = foregroundComponents;
		}
		
		@Override
		public void setForeground(Color fg)
		{
			super.setForeground(fg);
			// setForeground can be called by the JPanel constructor before this field is assigned,
			// so it may still be null then.
			if (foregroundComponents != null)
			{
				for (JComponent c : foregroundComponents)
				{
					c.setForeground(fg);
				}
			}
		}
	}
}
