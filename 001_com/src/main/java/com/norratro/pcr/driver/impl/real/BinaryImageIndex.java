/*
 * Identifies an image by phase index, stage index and stage state, and serves as the map key in
 * BinaryImages. equals, hashCode and compareTo all use these same three values.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.profile.StageState;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.util.CompUtil;

public class BinaryImageIndex extends BeanDefault implements Comparable<BinaryImageIndex>
  {
    private final Prop<Integer> phaseIndex;
    private final Prop<Integer> stageIndex;
    private final Prop<StageState> state;
    private final int hash;
    
    @Using({"phaseIndex", "stageIndex", "state"})
    public BinaryImageIndex(int phaseIndex, int stageIndex, StageState state)
      {
        this.phaseIndex = create("phaseIndex", phaseIndex);
        this.stageIndex = create("stageIndex", stageIndex);
        this.state = create(StageState.class,"state", state);
        
        // The hash is computed once from the constructor arguments, not re-read from the
        // properties. For example, phase 2, stage 1 and ordinal 3 give 2 + 31 + 21 = 54. Different
        // keys can share a hash, and equals tells them apart.
        hash = phaseIndex + stageIndex*31 + 7*(state.ordinal());
      }
    
    
    public Prop<Integer> phaseIndex()
      {
        return phaseIndex;
      }

    public Prop<Integer> stageIndex()
      {
        return stageIndex;
      }
    
    public Prop<StageState> state()
      {
        return state;
      }
    
    @Override
    public boolean equals(Object obj)
      {
        if (this == obj)
          return true;
        if (obj instanceof BinaryImageIndex)
          {
            BinaryImageIndex other = (BinaryImageIndex) obj;
            return 
              phaseIndex.get().equals(other.phaseIndex.get()) &&
              stageIndex.get().equals(other.stageIndex.get()) &&
              state.get().equals(other.state.get());
          }
        else
          return false;
      }
    
    @Override
    public int hashCode() 
      {
        return hash;
      }

    /**
     * Passes the three comparisons to CompUtil.compareList in the order phase, stage, state
     * ordinal.
     */
    public int compareTo(BinaryImageIndex o)
      {
        return CompUtil.compareList(
          CompUtil.compare(phaseIndex().get(), o.phaseIndex().get()),
          CompUtil.compare(stageIndex().get(), o.stageIndex().get()),
          CompUtil.compare(state().get().ordinal(), o.state().get().ordinal()));
      }
  }
