/*
 * Builds the Swing view for a Real32 plugin. Two editable list properties come from the plugin
 * reference through its driver's persistent data: one holds the registered instruments and one
 * holds the available dyes. The instruments property backs a single-selection table, add/remove
 * buttons and a detail view bound to the selected instrument. New instruments are chosen through
 * the driver, after which dye collection is triggered. Copy and paste shortcuts on the table
 * exchange tab-separated id/host pairs with the system clipboard. All sub-views are collected and
 * wrapped with a card container in a CompositeView, and the dyes card appears only when the global
 * settings ask for it.
 */
package com.norratro.pcr.driver.impl.real.view;

import com.norratro.pcr.PCR;
import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.norratro.pcr.driver.impl.real.Real32PersistentData;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.view.dye.DyeRenderer;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.wells.SampleReader;
import com.norratro.real32driver.Real32Instrument;
import com.norratro.real32driver.Real32Plugin;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Pair;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.list.impl.ListEditView;
import org.tornetro.view.table.impl.SingleSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Provides view components for use when displaying
 * a Real32Plugin
 */
public class Real32PluginViewFactory {

    /**
     * Make a view for the given plugin
     * 
     * @param model  reference to the plugin to display
     * @return       the view
     */
    public static JView makeView(final Reference<? extends Real32Plugin> model) {
        // Every sub-view created below is collected here and passed, together with the card
        // component, to the CompositeView returned at the end.
        final List<JView> views = new LinkedList<JView>();
                
        // The following property returns the appropriate Real32Driver, and will be used
        // by other parts of the view for that instance
        final Prop<Real32Driver> driver = Props.fromRef(
            Real32Driver.class, 
            model)
            .to(Real32Plugin.toDriver);
        
        // Editable list of registered instruments, reached through plugin, driver and persistent
        // data. The table, the add/remove buttons and the paste handler all work on this one
        // property, and paste adds directly to the list it returns.
        final Prop<CList<Real32Instrument>> instrumentsProp = 
            Props.editableListFromRef(Real32Instrument.class, model)
            .via(Real32Plugin.toDriver)
            .via(Real32Driver.toPersistentData)
            .to(Real32PersistentData.toInstruments);
        
        // Same chain as the instruments property but ending at the available dyes; only the dyes
        // table uses it.
        final Prop<CList<Dye>> dyesProp =
            Props.editableListFromRef(Dye.class, model)
            .via(Real32Plugin.toDriver)
            .via(Real32Driver.toPersistentData)
            .to(Real32PersistentData.toAvailableDyes);
        
        // Table to show the available dyes
        final ListEditView<Dye> dyesView = ListEditView.create(
            new ListAndSelectionAndValueReferenceDefault<Dye>(
                Dye.class,
                dyesProp
            ),
            Dye.class, 
            new TableRowViewDirect(
                Dye.class, 
                Messages.getString("Real32PluginViewFactory.dyes")),
            null,
            false);
        // Show the dyes with icons
        dyesView.setDefaultRenderer(Dye.class, new IconAndHTMLCellRenderer(
            DyeRenderer.instance()));
        // Make rows taller so that icons are fully visible
        dyesView.setRowHeight(32);
        dyesView.removeHeader();
        
        // The dyes view is always added to the composite's views, even when its card is left out
        // further down.
        views.add(dyesView);
        
        /*
         * Sources and targets for the buttons panel
         */
        final Source<Real32Instrument> newInstrumentSource =
            new Source<Real32Instrument>()
        {

            // The add button calls this to get the instrument to append. It reads the driver
            // property at call time and asks that driver to choose a networked instrument.
            @Override
            public Real32Instrument get() throws NoInstanceAvailableException {
                Real32Instrument newInstrument = 
                    driver.get().chooseNewNetworkedInstrument();
                // A null choice becomes a NoInstanceAvailableException with a localised message,
                // so the caller receives an exception rather than a null instrument.
                if (newInstrument == null) {
                        throw new NoInstanceAvailableException(Messages.getString("Real32PluginViewFactory.no_new_instrument_selected"));
                }
                return newInstrument;            
            }            
        };
        
        // Passed to the buttons view as its target. The instrument it receives is ignored; it
        // reaches the driver through the model reference rather than the driver property and calls
        // collectDyesNow.
        final Target<Real32Instrument> dyesCollector = new Target<Real32Instrument>() {
                        
            @Override
            public void put(Real32Instrument t) {
                model.value().get().driver().get().collectDyesNow();
            }
        };
            
        // Table to show the list of instruments
        final SingleSelectionListTableView<Real32Instrument> instrumentView =
            SingleSelectionListTableView.create(
                Real32Instrument.class, 
                instrumentsProp, 
                new TableRowViewDirect(
                    Real32Instrument.class, 
                        Messages.getString("Real32PluginViewFactory.instrument")));
        // Show the instruments with icons
        instrumentView.setDefaultRenderer(Real32Instrument.class, new IconAndHTMLCellRenderer(
            Real32InstrumentIconAndHTMLRenderer.get()));
        // Make rows taller so that lines of text are fully visible
        instrumentView.setRowHeight(ViewUtils.iconAndTwoLinesRowHeight());
        instrumentView.removeHeader();
        
        views.add(instrumentView);
        
        // The copy and paste shortcuts are attached to the table component itself, so they are
        // tied to that table rather than to the surrounding panel.
        enableCSVCopyPasteForTable(instrumentView.getComponent(), instrumentsProp);
        
        // Use a scroll pane to view the instruments
        JScrollPane scrollPane = new JScrollPane(instrumentView.getComponent());
        
        // A tiny preferred size stops the scroll pane from asking for the whole table's height.
        // The growing first column and row of the form layout then stretch it to the space
        // available.
        scrollPane.setPreferredSize(new Dimension(10, 10));
        
        // The table's model also carries the current selection. Both the buttons and the detail
        // view are built from it, so they follow the same selected instrument.
        ListAndSelectionAndValueReference<Real32Instrument> selectionReference =
            instrumentView.getModel();
        
        // Horizontal add/remove buttons over the instrument list. newInstrumentSource supplies new
        // entries and dyesCollector is passed in the target position.
        final JView addRemoveButtons = ListButtonsViewFactory.makeView(
            selectionReference,
            newInstrumentSource,
            null,
            true,
            ListButtonsViewFactory.ButtonsViewLayout.HORIZONTAL,
            null,
            dyesCollector);
        
        views.add(addRemoveButtons);        
        
        /*
         * Instrument specific view
         * This has a reference to the selected instrument as a source, appears preselected for
         * the current selection, and will update automatically as this changes
         */
        final JView instrumentView2 = Real32InstrumentViewFactory.makeView(
            // Note that the selection view always has a reference to the selected instrument
            ReferenceDefault.create(selectionReference.selectedValue()));
        
        views.add(instrumentView2);
        
        // Two columns separated by a 7dlu gap. The growing left column holds the table in row 1
        // and the buttons in row 3, with a 3dlu gap row between them. The fixed 350px right column
        // holds the detail view spanning all three rows through xywh(3, 1, 1, 3).
        final DefaultFormBuilder panelBuilder =
            new DefaultFormBuilder(
                new FormLayout(
                    "fill:pref:grow, 7dlu, 350px",
                    "fill:pref:grow, 3dlu, default"
                ));
        final CellConstraints compConstraints = new CellConstraints();
        panelBuilder.add(scrollPane, compConstraints.xy(1, 1));        
        panelBuilder.add(addRemoveButtons.getComponent(), compConstraints.xy(1, 3));
        panelBuilder.add(instrumentView2.getComponent(), compConstraints.xywh(3, 1, 1, 3));
        JPanel panel = panelBuilder.getPanel();
        
        // The registered-instruments panel is always a card. The dyes table becomes a second card
        // only when displayInstrumentAvailableDyes() is true.
        List<CardComponent> cards = new ArrayList<CardComponent>();
        cards.add(new CardComponent(
            panel,
                Messages.getString("Real32PluginViewFactory.registered_instruments")));
        if (PCR.settings().displayInstrumentAvailableDyes()) {
            cards.add(new CardComponent(
                dyesView.getComponent(),
                    Messages.getString("Real32PluginViewFactory.available_dyes")));
        }
        CardsBuilderComponent cardComponent = CardsBuilder.build(cards);
        
        // Returns a composite over every collected sub-view, whose displayed component is the card
        // container.
        return new CompositeView<JComponent>(
            views,
            cardComponent,
            true);
    }
    
    /**
     * Makes instrument table copyable and pastable
     * @param table            the instrument table
     * @param instrumentsProp  instruments property to modify on paste
     */
    private static void enableCSVCopyPasteForTable(final JTable table, final Prop<CList<Real32Instrument>> instrumentsProp) {
        //
        // Add the keystroke listeners
        KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(
                KeyEvent.VK_C,
                Views.osSpecificMask(),
                false);
        // Both shortcuts combine C or V with the platform-specific modifier from
        // Views.osSpecificMask(). The false argument makes them fire on key press rather than key
        // release.
        KeyStroke pasteKeyStroke = KeyStroke.getKeyStroke(
                KeyEvent.VK_V,
                Views.osSpecificMask(),
                false);
        // One listener handles both shortcuts. It branches on the action command string supplied
        // when the listener is registered below.
        ActionListener actionListener = new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getActionCommand().equals("Copy")) {
                    int numRows = table.getSelectedRowCount();
                    int[] rowsSelected = table.getSelectedRows();
                    // With no rows selected nothing is written, so the clipboard keeps its earlier
                    // contents.
                    if (numRows > 0){
                        StringBuffer sbf = new StringBuffer();
                        // iterate through the selected rows:
                        for (int i : rowsSelected) {
                            // Every cell of each selected row is visited, but only cells holding a
                            // Real32Instrument produce text. Each gives its quoted id and host
                            // separated by a tab, so id ABC with host lab-pc becomes "ABC", a tab,
                            // then "lab-pc".
                            for (int j=0 ; j <table.getColumnCount(); j++) {
                                Object ob = table.getValueAt(i, j);
                                
                                // currently we assume we're pasting instruments so only need to take first two columns
                                if (ob != null && ob instanceof Real32Instrument) {
                                    sbf.append("\"" + ((Real32Instrument) ob).id().get() + "\"");
                                    sbf.append("\t");
                                    sbf.append("\"" + ((Real32Instrument) ob).host().get() + "\"");
                                    // A further tab follows the pair only when the instrument is
                                    // not in the table's last column.
                                    if (j < table.getColumnCount() - 1) sbf.append("\t");
                                }
                            }
                            // don't append after final row to avoid an unintended new line
                            if (i != rowsSelected[rowsSelected.length - 1]) sbf.append("\n"); 
                        }
                        StringSelection stsel = new StringSelection(sbf.toString());
                        // The StringSelection serves as both the clipboard contents and the
                        // clipboard owner.
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, stsel);
                    }
                } else if (e.getActionCommand().equals("Paste")) {          
                    
                    // The clipboard is read as a plain string. Non-text contents throw
                    // UnsupportedFlavorException, and that exception or an IOException is only
                    // printed by the catch blocks, so nothing is added.
                    try {
                        // Only pays attention to text in the clip buffer
                        String clipboardContents = (String) (Toolkit.getDefaultToolkit()
                            .getSystemClipboard().getContents(this)
                            .getTransferData(DataFlavor.stringFlavor));
                        System.out.println("Trying to paste " + clipboardContents);
                        
                        // Assume values have \t between columns and \n between rows of data
                        StringTokenizer stRows = new StringTokenizer(clipboardContents, "\n");
                        // Rows are split on \n and any \r is removed, so Windows line endings
                        // parse too. StringTokenizer skips empty lines between delimiters.
                        while (stRows.hasMoreTokens()) {
                            String row = stRows.nextToken().replaceAll("\r", "");
                            
                            // Assume line is tab separated but may include \" marks which we should accept
                            List<String> line = SampleReader.readCSVline(row, '\t');
                            System.out.println("Line is \n" + row + " number of line elements is " + line);
                            // A row must split into exactly two fields, id and host, which is the
                            // shape Copy produces. Any other count shows an error dialog for that
                            // row, and the loop moves on to the next row.
                            if (line.size() != 2) {
                                JOptionPane.showMessageDialog(null, Messages.getString("Real32PluginViewFactory.paste_instrument_message1") + row + Messages.getString("Real32PluginViewFactory.paste_instrument_message2"), Messages.getString("Real32PluginViewFactory.paste_instrument_error_title"),
                                    JOptionPane.ERROR_MESSAGE);
                            } else {
                                String idBare = line.get(0);
                                
			// Only the id goes to the driver's promptNewInstrument. The returned pair holds the
			// new instrument in a() and a list of error strings in b().
			Pair<Real32Instrument, List<String>> ans = Real32Driver.pcrInstance().promptNewInstrument(idBare);

                                // A non-empty error list rejects the row, and each error is joined
                                // into the dialog text with <br>. A null or empty list counts as
                                // success.
                                if (ans.b() != null && ans.b().size() > 0) {
                                    String errorMessage = Messages.getString("Real32PluginViewFactory.paste_instrument_error_message1") + idBare + "\"";
                                    for (String error : ans.b()) {
                                        errorMessage += "<br>" + error;
                                    }
                                    JOptionPane.showMessageDialog(null,
				    errorMessage + Messages.getString("Real32PluginViewFactory.paste_instrument_error_message2"), Messages.getString("Real32PluginViewFactory.paste_instrument_title"),
                                        JOptionPane.ERROR_MESSAGE);
                                } else {
                                    // The new instrument is then given the pasted host, the second
                                    // field, through a cast to a settable property.
                                    Real32Instrument newInst = ans.a();
                                    ((Prop<String>) newInst.host()).set(line.get(1)); 
                                    // The new id is compared with equals against every registered
                                    // instrument's id. The first match shows an error and ends the
                                    // scan, so a row whose id is already registered is not added.
                                    boolean alreadyPresent = false;
                                    for (Real32Instrument inst : instrumentsProp.get()) {
                                        if (inst.id().get().equals(newInst.id().get())) {
                                            alreadyPresent = true;
                                            JOptionPane.showMessageDialog(null, Messages.getString("Real32PluginViewFactory.paste_instrument_already_present_message1") + newInst.id().get() + Messages.getString("Real32PluginViewFactory.paste_instrument_already_present_message2"), 
						    Messages.getString("Real32PluginViewFactory.paste_instrument_title"), JOptionPane.ERROR_MESSAGE);
                                            break;
                                        }
                                    }
                                    if (!alreadyPresent) {
                                        // This append is the only place paste changes the
                                        // instrument list.
                                        instrumentsProp.get().add(newInst);
                                    }                        
                                }
			}
                        }
                    } catch (UnsupportedFlavorException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        // WHEN_FOCUSED makes the shortcuts act only while the table itself has keyboard focus. The
        // "Copy" and "Paste" command strings here must match the ones the listener tests.
        table.registerKeyboardAction(actionListener, "Copy", copyKeyStroke, JComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(actionListener, "Paste", pasteKeyStroke, JComponent.WHEN_FOCUSED);
        // let the table fill the height of its scroll pane
        table.setFillsViewportHeight(true); 
    }
}
