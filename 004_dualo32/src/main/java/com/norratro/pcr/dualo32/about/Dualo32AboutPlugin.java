/*
 * Describes a plugin whose only job on load() is to register a view factory for its own class, so
 * the workspace can show the About view for it. Its metadata lives in Prop fields that are created
 * in the constructor, and the icon is read from "PluginIcon.png" next to
 * Dualo32AboutPluginViewFactory. The init(), unload() and applySettings() methods do nothing.
 */
package com.norratro.pcr.dualo32.about;

import com.norratro.pcr.PCR;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import javax.swing.ImageIcon;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

public class Dualo32AboutPlugin extends BeanDefault implements Plugin {

    /**
     * This is the id property value and also the key for PCR.revisionOfProject when the version is
     * set.
     */
    private static final String ID = "plugin-itis-dualo32-about";
    private final Prop<String> id;
    
    // Load image from jar
    static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(new ImageIcon(
        Dualo32AboutPluginViewFactory.class.getResource("PluginIcon.png")).getImage());

    private final Prop<String> author;
    private final Prop<String> description;
    private final Prop<ImmutableIcon> icon;
    private final Prop<String> name;
    private final Prop<NamedAndIllustrated> type;
    private final Prop<Integer> version;

    /**
     * This is true here, so this plugin reports that it has user settings, unlike the instrument
     * configuration plugin, which uses false.
     */
    private final Prop<Boolean> hasUserSettings = create("hasUserSettings", true);

    /**
     * Each property is created with its default value. The icon property uses the static image
     * loaded when the class is initialized.
     */
    public Dualo32AboutPlugin() {
        author = create("author", "Sample Devices");
        description = create("description", "'About' dialog for Dualo 32 PCR software.");
        icon = create(ImmutableIcon.class, "icon", iconRaw);
        name = create("name", "About");
        type = create(NamedAndIllustrated.class, "type", TYPE_UTILITY);
        id = create("id", ID);
        version = create("version", PCR.revisionOfProject(Dualo32AboutPlugin.class, ID));
    }

    /**
     * Left empty because the only registration this plugin needs is done in load().
     */
    @Override
    public void init(WorkspaceRegistryDefault wrd) {

    }

    @Override
    public void unload() {
        // nothing to do
    }

    @Override
    public void applySettings() {
        // nothing to do
    }

    @Override
    public Prop<String> id() {
        return id;
    }

    @Override
    public void load(WorkspaceRegistryDefault wrd) {
        // The view is registered against this plugin's class. Each get call passes the reference
        // straight to Dualo32AboutPluginViewFactory.makeView, so a new view is built for every
        // request.
        wrd.registerView(Dualo32AboutPlugin.class, new JViewSource<Dualo32AboutPlugin>() {

            @Override
            public JView get(Reference<? extends Dualo32AboutPlugin> dualo32AboutPlugin) {
                return Dualo32AboutPluginViewFactory.makeView(dualo32AboutPlugin);
            }
        });
    }

    /**
     * The accessors return the Prop instances created in the constructor.
     */
    @Override
    public Prop<Integer> version() {
        return version;
    }

    @Override
    public Prop<String> author() {
        return author;
    }

    @Override
    public Prop<String> description() {
        return description;
    }

    @Override
    public Prop<ImmutableIcon> icon() {
        return icon;
    }

    @Override
    public Prop<String> name() {
        return name;
    }

    @Override
    public Prop<NamedAndIllustrated> type() {
        return type;
    }

    @Override
    public Prop<Boolean> hasUserSettings() {
        return hasUserSettings;
    }
    
}
