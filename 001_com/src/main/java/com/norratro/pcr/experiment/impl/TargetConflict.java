/*
 * Pairs an old and a new PCR target as bean properties and derives a calculated boolean flag from
 * the two targets' names.
 */
package com.norratro.pcr.experiment.impl;

import com.norratro.pcr.wells.PCRTarget;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * Describes a potential conflict regarding a target between old and new runs
 */
public class TargetConflict extends BeanDefault
{
    private final Prop<PCRTarget> oldTarget;
    private final Prop<PCRTarget> newTarget;
    private final Prop<Boolean> isResolved;    

    public TargetConflict(PCRTarget oldTarget, PCRTarget newTarget)
    {
        this.oldTarget = create(PCRTarget.class, "oldTarget", oldTarget);
        this.newTarget = create(PCRTarget.class, "newTarget", newTarget);
        this.isResolved = calculated(Boolean.class, "isResolved", oldTarget, newTarget)
            .returning(new Source<Boolean>()
            {
                public Boolean get() throws NoInstanceAvailableException
                {
                    // The flag is true exactly when the two targets' names differ, and false when
                    // they match. It reads the targets through the accessor properties, not
                    // through the constructor arguments.
                    return !oldTarget().get().name().get().equals(
                        newTarget().get().name().get());
                }
            });
    }

    public Prop<PCRTarget> oldTarget()
    {
        return oldTarget;
    }

    public Prop<PCRTarget> newTarget()
    {
        return newTarget;
    }

    public Prop<Boolean> isResolved()
    {
        return isResolved;
    }
}
