package org.tornetro.vector;

/**
 * <p>
 * {@link NVec} (pronounced 'en vec') denotes a {@link Vec} which is the
 * result of normalizing a {@link Vec}, and hence knows both 
 * a normalized and unnormalized values.
 * <p>
 * An {@link NVec} behaves in all operations like the
 * normalized {@link Vec}. The non-normalized version
 * is available from {@link #raw()}.
 */
public interface NVec extends Vec 
{
    
    /**
     * @return Non-normalized version of this {@link NVec}  
     */
    public Vec raw();

}
