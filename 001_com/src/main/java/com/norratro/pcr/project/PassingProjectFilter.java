/*
 * Accepts every project: it gives no rejection message and never asks for indexed reading.
 */
package com.norratro.pcr.project;

public class PassingProjectFilter implements ProjectFilter {

    public boolean useIndex() {
        return false;
    }

    public String objectToProject(Project object) {
        return null;
    }

}
