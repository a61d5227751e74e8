package com.norratro.pcr.experiment.impl;

import com.norratro.pcr.device.run.Run;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.info.Illustrated;

/**
 * A Run with a name and icon
 */
public class NamedRun extends BeanDefault implements Illustrated
{
    /** The run */
    private Prop<Run> run;
    /**
     * The wrapped run.
     */
    public Prop<Run> run()
    {
        return run;
    }
    
    /** The name */
    private Prop<String> name;
    public Prop<String> name()
    {
        return name;
    }

    /**
     * Returns the name, or null if the name is null.
     */
    @Override
    public String toString()
    {
        return name().get();
    }
    
    /** The icon */
    private Prop<ImmutableIcon> icon;    
    
    /**
     * The icon shown for this run.
     */
    public Prop<ImmutableIcon> illustration(){
        return icon;
    }
    
    /**
     * Create a NamedRun
     * @param run
     * @param name
     * @param icon
     */
    public NamedRun(Run run, String name, ImmutableIcon icon){        
        this.run = create(Run.class, "run", run);
        this.name = create("name", name);
        this.icon = create(ImmutableIcon.class, "icon", icon);        
    }
}
