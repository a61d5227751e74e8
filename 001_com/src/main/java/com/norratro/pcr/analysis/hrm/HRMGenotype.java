package com.norratro.pcr.analysis.hrm;

import org.tornetro.bean.Bean;
import org.tornetro.view.info.Colored;
import org.tornetro.view.info.Named;
import org.tornetro.view.info.Notable;

/**
 * <p>Defines an expected melt curve for a particular type of intensity call</p>
 * <p>Along with the {@link Named} parameters, this defines the properties of a curve to look for in the actual experiment. </p>
 * <p>Any call which has a similar curve to the expected one is considered to be the same type of call</p>
 */
public interface HRMGenotype extends Bean, Named, Notable, Colored
{

}
