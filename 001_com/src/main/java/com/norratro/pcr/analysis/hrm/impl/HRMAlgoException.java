/*
 * A checked exception that carries only a message.
 */
package com.norratro.pcr.analysis.hrm.impl;

public class HRMAlgoException extends Exception {
    public HRMAlgoException(String message){
        super(message);
    }

}
