package com.norratro.pcr.analysis.spectra.impl;

import com.norratro.maths.interval.Interval;
import com.norratro.maths.interval.IntervalDefault;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * IntervalBean defined by a centre point and a non-negative width.
 */
public class CenteredIntervalBean extends BeanDefault implements IntervalBean {

    private final Prop<Double> centre;
    /**
     * @return centre of interval
     */
    public Prop<Double> centre() {
        return centre;
    }
    
    private final Prop<Double> width;
    /**
     * @return width of interval, 0 or more.
     */
    public Prop<Double> width() {
        return width;
    }
    
    /**
     * Create an interval centred on 0.5 with width 1.0.
     */
    public CenteredIntervalBean() {
        this(0.5,1.0);
    }
    
    /**
     * @param iCentre centre of interval
     * @param iWidth width of interval
     */
    public CenteredIntervalBean(double iCentre, double iWidth) {
        centre = editable("centre", iCentre);
        // Width is limited to zero or more, so toInterval never gives a lower bound above the
        // upper bound.
        width = ranged("width", iWidth, 0.0, Double.POSITIVE_INFINITY);
    }

    /**
     * Path steps let views and bindings reach the centre and width props of whichever bean is
     * current.
     */
    public static final PathStep<CenteredIntervalBean, Double> toCentre = new PathStep<CenteredIntervalBean, Double>() {
        @Override
        public Prop<Double> transform(CenteredIntervalBean context) {
            return context.centre();
        }        
    };
    
    public static final PathStep<CenteredIntervalBean, Double> toWidth = new PathStep<CenteredIntervalBean, Double>() {
        @Override
        public Prop<Double> transform(CenteredIntervalBean context) {
            return context.width();
        }        
    };
    
    @Override
    public Interval toInterval() {
        double centre = centre().get();
        double width = width().get();
        
        // Closed interval of the given width about the centre, e.g. centre 0.5 and width 1.0 give
        // [0.0, 1.0].
        return new IntervalDefault(centre-(width/2),centre+(width/2),true,true);
    }

}
