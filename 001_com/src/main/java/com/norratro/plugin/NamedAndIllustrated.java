/*
 * Bean that pairs a display name with an icon, both held as properties set once at construction.
 * Equality, hashing, ordering and toString all use the current name alone, so two instances with
 * the same name but different icons are equal and sort together.
 */
package com.norratro.plugin;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.info.Illustrated;
import org.tornetro.view.info.Named;

public class NamedAndIllustrated extends BeanDefault implements Named,
        Illustrated, Comparable<NamedAndIllustrated> {

    private final Prop<ImmutableIcon> icon;

    private final Prop<String> name;

    @Override
    public Prop<String> name() {
        return name;
    }

    @Override
    public Prop<ImmutableIcon> illustration() {
        return icon;
    }

    public NamedAndIllustrated(String label, ImmutableIcon i) {
        name = create("name", label);
        icon = create("icon", i);
    }

    @Override
    public String toString() {
        return name.get();
    }

    @Override
    public int hashCode() {
        return name.get().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NamedAndIllustrated) {
            return name.get().equals(((NamedAndIllustrated) o).name.get());
        }
        // Any object that is not a NamedAndIllustrated is compared against the name itself, so a
        // String equal to the name returns true.
        return name.get().equals(o);
    }

    @Override
    public int compareTo(NamedAndIllustrated o) {
        return name.get().compareTo(o.name.get());
    }
}
