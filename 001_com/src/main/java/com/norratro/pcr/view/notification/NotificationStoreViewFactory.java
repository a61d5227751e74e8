/*
 * Builds Swing views over a Notifications reference. The first view is an alert bar that shows the
 * current notification. The second is a button that opens a dialog listing all notifications with
 * a details field. Each public builder creates a fresh list of sub-views and passes it to
 * labelView or buttonView, which append the views they create. The builder then wraps that list
 * and the resulting component in a CompositeView. In the dialog, the table reads a list calculated
 * from the notification list and a checkbox property, and the detail field follows the table's
 * selected row.
 */
package com.norratro.pcr.view.notification;

import com.norratro.pcr.PCR;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.notification.Notification;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.notification.impl.NotificationDefault;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.table.TableModel;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ComponentDialog;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.DateTimeRenderer;
import org.tornetro.view.impl.LabelView;
import org.tornetro.view.info.Severity;
import org.tornetro.view.info.impl.SeverityRenderer;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.StringPropTextFieldEditor;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

/**
 * Creates views for {@link Notifications} objects, especially
 * an infobar style summary.
 */
public class NotificationStoreViewFactory {
	
	/**
	 * Small generic text icon from the shared icon factory, created once at class load and reused
	 * on every log button.
	 */
	private static final Icon logIcon = Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "mimetypes", "text-x-generic");
	
	/**
	 * Holds no state; each get call builds a new view through makeView, so one instance can be
	 * shared.
	 */
	private static final JViewSource<Notifications> SOURCE = new JViewSource<Notifications>() {
		@Override
		public JView get(Reference<? extends Notifications> notificationsRef) {
			return makeView(notificationsRef);
		}
	};

	public static final JViewSource<Notifications> source() {
		return SOURCE;
	}

	/**
	 * Combines the log button and the alert label in one row. Both helpers append to the same
	 * views list, so the returned composite holds the checkbox, the table and the label views
	 * together.
	 */
	public static JView makeView(Reference<? extends Notifications> notificationsRef) {
		List<View> views = new LinkedList<View>();
		
		JPanel labelView = labelView(notificationsRef, views);
		JButton logButton = buttonView(notificationsRef, views, Messages.getString("NotificationStoreViewFactory.show_run_log")); //$NON-NLS-1$
		
		// The button takes its preferred width, and the label fills the growing third column with
		// a 3dlu gap on each side.
		FormLayout infolayout = new FormLayout("pref, 3dlu, fill:10dlu:grow, 3dlu", "fill:pref:grow");
		DefaultFormBuilder infoBuilder = new DefaultFormBuilder(infolayout);
		infoBuilder.append (logButton);
		infoBuilder.append (labelView);
		
		JPanel infoPanel = infoBuilder.getPanel();
		// Non-opaque, so the container's background shows around the button and the bar.
		infoPanel.setOpaque(false);
		
		JView view = new CompositeView<>(views, infoPanel, false);
		return view;
	}
	
	/**
	 * Builds only the alert bar, without the button or its dialog.
	 */
	public static JView makeLabelView(Reference<? extends Notifications> notificationsRef) {
		List<View> views = new LinkedList<View>();
		
		JPanel labelView = labelView(notificationsRef, views);
		
		JView view = new CompositeView<>(views, labelView, false);
		return view;
	}
	
	/**
	 * The caller must pass a mutable list; the LabelView is appended to it so the enclosing
	 * composite can manage it. The label follows the path from the reference to the current
	 * notification.
	 */
	public static JPanel labelView(Reference<? extends Notifications> notificationsRef, List<View> views) {
		
		Prop<Notification> currentNotification = PathPropBuilder.fromRef(Notification.class, notificationsRef).
				to (Notifications.toCurrentNotification);
		
		// Uses the renderer without detail, so the bar shows only the bold message text.
		LabelView labelView = new LabelView(currentNotification, NotificationRenderer.get(false));
		views.add (labelView);
		
		JLabel label = labelView.getComponent();
		label.setHorizontalAlignment(JLabel.CENTER);
		
		// Alert bar height
		int alertbarheight = 20;
		
		// Slightly lightened version of the label's default background color
		label.setBackground (GeneralUtils.scaleColor(labelView.getComponent().getBackground(), 1.05));
		// A JLabel is non-opaque by default, so without this line the lightened background would
		// not be painted.
		label.setOpaque(true);
		label.setBorder (new EmptyBorder(0, 2, 0, 2));
		// Minimum, maximum and preferred heights are all 20, which pins the bar height. The width
		// can still range from 50 up to effectively unbounded.
		label.setMaximumSize(new Dimension(1000000,alertbarheight));
		label.setMinimumSize(new Dimension(50,alertbarheight));
		label.setPreferredSize(new Dimension(100,alertbarheight));
		
		JPanel labelContainer = new JPanel (new BorderLayout());
		// Adds 2px of space above and 1px below, outside an etched frame around the label.
		labelContainer.setBorder (BorderFactory.createCompoundBorder(new EmptyBorder(2, 0, 1, 0), new EtchedBorder()));
		labelContainer.add (labelView.getComponent());
		
		labelContainer.setOpaque(false);
		
		return labelContainer;
	}
	
	/**
	 * Builds only the button; the dialog it opens is still created here, through buttonView.
	 */
	public static JView makeButtonView(Reference<? extends Notifications> notificationsRef, String buttonText) {
		List<View> views = new LinkedList<View>();
		
		JButton buttonView = buttonView(notificationsRef, views, buttonText);
		
		JView view = new CompositeView<>(views, buttonView, false);
		return view;
	}
	
	/**
	 * Eagerly builds the whole dialog: a filtered table, a minor-notifications checkbox, a detail
	 * field, and export and close buttons. It returns a button that shows the dialog. Each call
	 * creates a separate dialog and a separate checkbox state.
	 */
	private static JButton buttonView(final Reference<? extends Notifications> notificationsRef, List<View> views, 
			final String buttonText) {		
		
		// The checkbox starts unchecked, so fine-grained notifications are hidden when the dialog
		// first opens.
		final Prop<Boolean> displayFineGrained = Props.editable("displayFineGrained", false);
		final BooleanPropCheckboxEditor displayFineGrainedView = BooleanPropCheckboxEditor.create(displayFineGrained, 
				Props.create("displayFineGrainedName", //$NON-NLS-1$
						Messages.getString("NotificationStoreViewFactory.checkbox_display_minor_notifications"))); //$NON-NLS-1$
		// Registered in the caller's list so the composite view includes the checkbox.
		views.add(displayFineGrainedView);
        
        // Build list from notifications
		final Prop<CList<Notification>> notifications = PathPropBuilder.listFromRef(Notification.class, notificationsRef).
        		to(Notifications.toNotifications);
        
        // The filtered list of notifications reflects the selection
        // status of the fine-grained notifications check-box - i.e. from this list
        // we only display the minor notifications if the check-box is selected
		final Prop<List<Notification>> filteredNotifications = Props.calculatedListOn (
        		Notification.class, "filteredNotifications", notifications, displayFineGrained).returning(
        		new Source<List<Notification>>() {

        			// The list is filtered in two passes. The first pass drops FINEST
        			// notifications unless god mode is on; god mode is read on every calculation.
        			// The second pass runs only when the checkbox is off and drops every
        			// fine-grained severity. For example, with god mode off and the box checked, a
        			// FINEST entry is dropped but another fine-grained entry stays; with the box
        			// unchecked, both are dropped.
        			@Override
        			public List<Notification> get() throws NoInstanceAvailableException {
        			
        				Boolean showFineGrained = displayFineGrained.get();
        				CList<Notification> notificationList = notifications.get();
        				
        				// If either input is null, the result falls through to an empty list
        				// rather than null.
        				if (showFineGrained != null && notificationList != null) { 
        					
        					// Discriminate between finest messages
        					List<Notification> discriminatedList = new ArrayList<>(notificationList.size());
        					for (Notification notification : notificationList) {
        						
        						Severity severity = notification.severity().get();
        						
        						// A notification without a severity passes the first pass
        						// unchanged.
        						if (severity != null) {
        							if (severity == Severity.FINEST && !PCR.godModeEnabled()) {
        								// Exclude severities at finest level unless god mode is enabled
        								continue;
        							}
        						}
   							
        						discriminatedList.add(notification);
        					}
        					
        					// Here the value is already known to be non-null, so unboxing it
        					// cannot throw.
        					if (showFineGrained == true) {
        						// Include all fine-grained notifications
        						return discriminatedList;
        					} else {
        						// Filter out fine-grained notifications
        						List<Notification> messagesReduced = new ArrayList<>(discriminatedList.size());
        						for (Notification notification : discriminatedList) {
        							
        							Severity severity = notification.severity().get();
        							
        							// A null severity counts as not fine-grained, so it stays
        							// visible whatever the checkbox says.
        							if (severity == null || !severity.isFineGrained()) {
        								messagesReduced.add(notification);
        							}
        						}
        						
        						return messagesReduced;
        					}

        				}
        				
        				return new LinkedList<> ();
        			}
        	});
        
		// A notification with an empty message and empty detail is passed to BeanRowView as its
		// row prototype.
		BeanRowView<Notification> notificationRowView = new BeanRowView<>(new NotificationDefault("", ""));
		
        // Pairs the filtered list with a single selection; selectedValue then feeds the detail
        // field below.
        ListAndSelectionAndValueReferenceDefault<Notification> notificationLAS =
    			new ListAndSelectionAndValueReferenceDefault<>(Notification.class,
        		filteredNotifications);
		SingleSelectionListTableView<Notification> notifications2View = new SingleSelectionListTableView<>(notificationLAS, 
    			notificationRowView, 
    			new NotificationColumnLayout(), true, true, Messages.getString("NotificationStoreViewFactory.number_symbol_hash"), 1); //$NON-NLS-1$
		
        // Add custom cell renderer for severity icons
        notifications2View.setDefaultRenderer(Severity.class, new IconAndHTMLCellRenderer(SeverityRenderer.get()));
		
		views.add(notifications2View);
        
		// The preferred size of 800x400 sets the table's starting area, and with it the dialog's
		// initial size.
		JScrollPane selectListScrollPanel = new JScrollPane(notifications2View.getComponent());
		selectListScrollPanel.setPreferredSize(new Dimension(800, 400));
        
        // Text view for notification detail
        ReferenceDefault<Notification> selectedNotification = ReferenceDefault.create(notificationLAS.selectedValue());
        // The detail text follows the path from the selected row to Notification.toDetail, so it
        // changes whenever the selection changes.
        Prop<String> detailProp = Props.fromRef (String.class, selectedNotification).to (Notification.toDetail);
        boolean details = true;
        boolean multiLine = false;
        StringPropTextFieldEditor detailView = StringPropTextFieldEditor.create (detailProp, details, multiLine);
        
        // Non-property button to copy information to clipboard
        PCR.ExportButton exportButton = PCR.exportButtonAndCopyKeysFor(notifications2View.getComponent());
        
        // The close button closes the window
        JButton closeButton = new JButton(Messages.getString("NotificationStoreViewFactory.close_button")); //$NON-NLS-1$

        
        // Compilation of views via FormLayout/Builder
        FormLayout layout = new FormLayout(
        		"fill:10dlu:grow, pref, 3dlu, pref",
        		"fill:pref:grow, 3dlu, pref, 5dlu, pref, 3dlu, pref, 7dlu, pref");
        
        // There are four columns, and the first one grows, which pushes both buttons to the right
        // edge. The table row grows, and the checkbox, separator, detail and button rows follow,
        // with fixed gaps between them.
        DefaultFormBuilder buttonFormBuilder = new DefaultFormBuilder(layout);
        
        // Allows for equalsizing of the two rightmost columns
        layout.setColumnGroups(new int[][] { { 2, 4 } });
        
        CellConstraints cellConstraints = new CellConstraints();
        
        // xyw(1, 1, 4) spans all four columns; the checkbox, separator and detail rows below span
        // the same way.
        buttonFormBuilder.add(selectListScrollPanel, cellConstraints.xyw(1, 1, 4));
        buttonFormBuilder.add(displayFineGrainedView.getComponent(), cellConstraints.xyw(1, 3, 4));

        buttonFormBuilder.addSeparator( Messages.getString("NotificationStoreViewFactory.details_separator"), cellConstraints.xyw(1, 5, 4)); //$NON-NLS-1$

        buttonFormBuilder.add(detailView.getComponent(), cellConstraints.xyw(1, 7, 4));
        
        // The export button goes in column 2 and the close button in column 4, with the 3dlu
        // column between them.
        buttonFormBuilder.add(exportButton, cellConstraints.xy(2, 9));
        buttonFormBuilder.add(closeButton, cellConstraints.xy(4, 9));

        buttonFormBuilder.setDefaultDialogBorder();
        
        JPanel componentPanel = buttonFormBuilder.getPanel();
        
		// Dialog creation
        final ComponentDialog notificationDetailsFrame = new ComponentDialog(componentPanel, null, 
        		Messages.getString("NotificationStoreViewFactory.experiment_log_title"), false, true); //$NON-NLS-1$
        
        // The close button hides the dialog
        closeButton.addActionListener(new ActionListener() {

        	// The dialog is hidden, not disposed, so reopening it shows the same dialog with its
        	// selection and checkbox state unchanged.
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		notificationDetailsFrame.setVisible(false);
        	}
        });
        
        // Passing null centers the dialog on the screen.
        notificationDetailsFrame.setLocationRelativeTo(null);
        notificationDetailsFrame.setIconImage(PCRIcons.getImage(IconFactory.IconSize.SMALL,"pcr", "data")); //$NON-NLS-1$ //$NON-NLS-2$
        
		closeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				notificationDetailsFrame.setVisible(false);
			}
		});
		
		// Button should display title and icons
		JButton seeAlertsButton = new JButton(buttonText, logIcon);


		// Every click shows the same dialog instance that was built in this call.
		seeAlertsButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				notificationDetailsFrame.setVisible(true);
			}
		});

 		// The returned button is the only way to reach the dialog from outside this method.
 		return seeAlertsButton;
        
	}
	
    /**
     * Column widths for the notification table
     */
    private static class NotificationColumnLayout implements ColumnLayout {

    	/**
    	 * Columns are set by index, each followed by a width: narrow columns 0 and 1, resizable
    	 * text columns 2 and 3, and date-time columns 4 and 5.
    	 */
    	@Override
    	public Iterable<ColumnInfo> layout(TableModel model) {
    		List<ColumnInfo> columns = new ArrayList<>();
    		
    		columns.add(new ColumnInfoDefault(0, 60)); 
    		columns.add(new ColumnInfoDefault(1, 30));
    		columns.add(new ColumnInfoDefault(2, 300, 10,  10000));
    		columns.add(new ColumnInfoDefault(3, 100, 10,  10000));
    		
    		// One renderer instance is shared by both date-time columns.
    		IconAndHTMLCellRenderer dateTimeRenderer = new IconAndHTMLCellRenderer(DateTimeRenderer.get()); 
    		
    		
    		columns.add(new ColumnInfoDefault(4, 165, 165,  300, null, dateTimeRenderer));
    		columns.add(new ColumnInfoDefault(5, 165, 165,  300, null, dateTimeRenderer));


    		return columns;
    	}
    }
}
