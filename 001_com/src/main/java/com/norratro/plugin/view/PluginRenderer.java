/*
 * Renders a Plugin as its icon property beside its name in bold HTML, as used for the plugin list
 * in the settings view.
 */
package com.norratro.plugin.view;

import com.norratro.plugin.Plugin;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;

public class PluginRenderer implements IconAndHTMLRenderer {

    private final String fmt = "<html><b>%s</b></html>";

    @Override
    public Icon getIcon(Object value) {
        // Unchecked cast: anything canRender rejects throws ClassCastException.
        Plugin info = (Plugin) value;
        return info.icon().get();
    }

    @Override
    public String getHTML(Object value) {
        Plugin info = (Plugin) value;
        return String.format(fmt, info.name().get());
    }

    @Override
    public boolean canRender(Object object) {
        return (object instanceof Plugin);
    }

}
