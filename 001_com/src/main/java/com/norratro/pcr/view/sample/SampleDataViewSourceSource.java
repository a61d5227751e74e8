package com.norratro.pcr.view.sample;

import com.norratro.pattern.Layout;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.wells.SampleData;

import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.view.JViewSource;

/**
 * Provides view sources for SampleData.
 * 
 * @param <M> Data type to create views for
 */
public interface SampleDataViewSourceSource<M extends SampleData> {
    
    /** Class of data this source creates views for */
    public Class<M> getSampleDataClass();
    
    /**
     * Number of different parts this source returns views for.
     * For example, this may return 2 if it returns views of just a target list, and a presence editor.
     */
    public int getPartCount();
    
    /**
     * Builds a view for one part, partIndex from 0 to getPartCount()-1, bound to the shared dye
     * list, the selected wells and the current layout.
     */
    public JViewSource<M> getViewSource(
        Prop<CList<Dye>> dyes,
        Prop<? extends CCollection<Integer>> selectedWells,
        Reference<Layout> layoutSource,
        int partIndex);
}
