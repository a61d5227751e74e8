/*
 * Builds the plugin settings screen. On the left is a list of the plugins that have user settings,
 * ordered by name; on the right is a settings view that follows the list's single selection. The
 * filtered list is a calculated property over the given plugins, so it is recomputed from the
 * source rather than edited directly. The list view, settings view and description editor are
 * gathered into a composite view whose component is the laid-out panel.
 */
package com.norratro.plugin.view;

import com.norratro.pcr.PCR;
import com.norratro.plugin.Plugin;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.primitive.impl.StringPropTextFieldEditor;
import org.tornetro.view.table.impl.SingleSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

public class PluginsViewFactory {
    public static JView makeView(final Prop<CList<Plugin>> plugins) {
        // Plugins that have user settings, sorted by name
        List<JView> views = new LinkedList<>();
        Prop<CList<Plugin>> editablePlugins =
                Props.calculatedListOn(Plugin.class, "editablePlugins", plugins)
                        .returning(new Source<List<Plugin>>() {

                            @Override
                            public List<Plugin> get()
                                    throws NoInstanceAvailableException {
                                // Works on a copy so removing entries never touches the source
                                // list; the sort uses String.compareTo, which is case-sensitive,
                                // so Zeta comes before alpha.
                                List<Plugin> _plugins =
                                        new ArrayList<Plugin>(plugins.get());

                                Iterator<Plugin> it = _plugins.iterator();
                                while (it.hasNext()) {
                                    Plugin plugin = it.next();
                                    // A plugin whose hasUserSettings holds false, such as
                                    // Plugin.Example, is removed here.
                                    if (!plugin.hasUserSettings().get()) {
                                        it.remove();
                                    }
                                }

                                Collections.sort(_plugins, new Comparator<Plugin>() {

                                    @Override
                                    public int compare(Plugin first, Plugin second) {
                                        return first.name().get().compareTo(second.name().get());
                                    }
                                });
                                return _plugins;
                            }
                        });
        TableRowViewDirect<Plugin> pluginInfoRenderer =
                new TableRowViewDirect<>(Plugin.class, Messages.getString("PluginsViewFactory.plugin")); //$NON-NLS-1$
        SingleSelectionListTableView<Plugin> tempTree =
                SingleSelectionListTableView.create(Plugin.class, editablePlugins,
                        pluginInfoRenderer);
        // Plugin cells are drawn as icon and bold name via PluginRenderer; the row height is sized
        // for an icon beside two lines of text.
        tempTree.setDefaultRenderer(Plugin.class,
                new IconAndHTMLCellRenderer(new PluginRenderer()));
        tempTree.removeHeader();
        tempTree.setRowHeight(ViewUtils.iconAndTwoLinesRowHeight());
        JScrollPane treePane = new JScrollPane(tempTree.getComponent());
        // A tiny preferred size keeps the list length from driving the panel height; the 200px
        // form column and the growing row set the real size.
        treePane.setPreferredSize(new Dimension(10, 10));
        views.add(tempTree);

        // Create settings view for selected Plugin
        ReferenceDefault<Plugin> selPlugin = ReferenceDefault
                .create(tempTree.getModel()
                        .selectedValue());
        JView view =
                PCR.makeFlexibleView(selPlugin,
                        false, Messages.getString("PluginsViewFactory.no_settings_for_plugin")); //$NON-NLS-1$
        views.add(view);

        // Chains from the selected plugin to its description property via Plugin.toDescription, so
        // edits land in whichever plugin is currently selected.
        views.add(StringPropTextFieldEditor.create(
                Props.fromRef(String.class, selPlugin).to(
                        Plugin.toDescription), true, false));

        // Position required components
        DefaultFormBuilder mainPanelBuilder =
                new DefaultFormBuilder(new FormLayout(
                        "fill:200px, 7dlu, fill:pref:grow",
                        "fill:pref:grow"));

        // Column 1 holds the titled list pane at 200px, column 3 the settings view, with a 7dlu
        // gap in column 2.
        CellConstraints cc = new CellConstraints();
        mainPanelBuilder.add(
                ViewUtils.groupPane(Messages.getString("PluginsViewFactory.select_module"), treePane), cc.xy(1, 1)); //$NON-NLS-1$
        mainPanelBuilder.add(view.getComponent(),
                cc.xy(3, 1));
        JPanel mainPanel = mainPanelBuilder.getPanel();
        ViewUtils.outerise(mainPanel);

        return new CompositeView<>(views,
                mainPanel, false);
    }
}
