/*
 * Renders a NamedAndIllustrated as its icon beside its name in bold HTML.
 */
package com.norratro.plugin.view;

import com.norratro.plugin.NamedAndIllustrated;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;

public class NamedAndIllustratedRenderer implements IconAndHTMLRenderer {

    private final String fmt = "<html><b>%s</b></html>";

    @Override
    public Icon getIcon(Object value) {
        // Unchecked cast: any value that canRender rejects throws ClassCastException here.
        NamedAndIllustrated info = (NamedAndIllustrated) value;
        return info.illustration().get();
    }

    @Override
    public String getHTML(Object value) {
        NamedAndIllustrated info = (NamedAndIllustrated) value;
        // The name is inserted as is, so any markup in it is interpreted as HTML.
        return String.format(fmt, info.name().get());
    }

    @Override
    public boolean canRender(Object object) {
        return (object instanceof NamedAndIllustrated);
    }

}
