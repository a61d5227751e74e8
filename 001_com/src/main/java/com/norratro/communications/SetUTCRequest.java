package com.norratro.communications;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Set current date/time in seconds since epoch, and having a state; 
 * set by a UI and sent to the comms thread, which sets the state when successful or not
 * Similar to a Future
 */
public class SetUTCRequest {

        /**
         * A request leaves PENDING only once, to SUCCEEDED or FAILED, and never returns.
         */
        public enum RequestState {
        PENDING, //The requested save has not occurred or failed yet
        SUCCEEDED, //The requested save has occurred successfully
        FAILED; //The requested save has failed for some reason and will not occur
    }

    //State that changes from pending to whether we succeeded or failed
    private final AtomicReference<RequestState> state =
            new AtomicReference(RequestState.PENDING);

    //If we fail, set the exception that was the reason (or null if none)
    private final AtomicReference<IOException> exception =
            new AtomicReference(null);
    /**
     * Seconds since epoch held in an int, so values reach only up to Integer.MAX_VALUE.
     */
    private final int secondsFromEpoch;

    public SetUTCRequest(int seconds) {
        this.secondsFromEpoch = seconds;
    }

    public int getSecondsFromEpoch() {
        return secondsFromEpoch;
    }


    public RequestState state() {
        return state.get();
    }

    /**
     * Register success, but only if we were pending!
     * Otherwise throw a RuntimeException
     */
    void succeed() {
        // The compare-and-set makes the move out of PENDING happen once even when threads race; a
        // second attempt throws.
        if (!state.compareAndSet(RequestState.PENDING, RequestState.SUCCEEDED)) {
            throw new RuntimeException("Cannot succeed - request is not pending");
        }
    }

    /**
     * Register failure, but only if we were pending!
     * Otherwise throw a RuntimeException
     */
    void fail(IOException exception) {
        // The state turns FAILED before the exception is stored, so a reader who sees FAILED may
        // for a moment still get null from getException.
        if (!state.compareAndSet(RequestState.PENDING, RequestState.FAILED)) {
            throw new RuntimeException("Cannot fail - request is not pending");
        }
        this.exception.set(exception);
    }

    public IOException getException() {
        return exception.get();        
    }
}
