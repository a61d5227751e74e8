/*
 * Holds a single global string constant that names the author.
 */
package com.norratro.global;

/**
 * Global settings
 */
public class ITISGlobals {
    
        public static final String AUTHOR = "IT-IS";
    
}
