package com.norratro.pcr.analysis.cq.modelamp.impl;

import com.norratro.pcr.analysis.cq.CQDyeResult;

import org.tornetro.bean.impl.BeanDefault;

/**
 * Dye result of a ModelAmp analysis
 *
 */
public class ModelAmpDyeResult extends BeanDefault implements CQDyeResult {
    
}
