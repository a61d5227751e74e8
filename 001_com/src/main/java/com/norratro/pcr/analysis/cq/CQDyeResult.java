package com.norratro.pcr.analysis.cq;

import org.tornetro.bean.Bean;

/**
 * The overall results of a CQ analysis for a single Dye - i.e. such as the
 * calculated threshold which is used across all CQCalls.
 * <br>
 * There is no required functionality.
 */
public interface CQDyeResult extends Bean
{	
}
