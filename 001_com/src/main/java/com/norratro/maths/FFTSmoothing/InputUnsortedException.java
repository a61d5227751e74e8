package com.norratro.maths.FFTSmoothing;

/**
 * Exception thrown when input to operation is unsorted. It should be sorted by
 * ascending x
 */
public class InputUnsortedException extends Exception {

    /**
     * Signals input not sorted by ascending x.
     */
    public InputUnsortedException(String string) {
        super(string);
    }

}
