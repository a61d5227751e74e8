package com.norratro.pcr.analysis.hrmauto;

import org.tornetro.bean.Bean;
import org.tornetro.view.info.Colored;
import org.tornetro.view.info.Named;
import org.tornetro.view.info.Notable;

/**
 * Values represented as individual bars in a table/bar chart
 */
public interface HRMGenotype extends Bean, Named, Notable, Colored
{

}
