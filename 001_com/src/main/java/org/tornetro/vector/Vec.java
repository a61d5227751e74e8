package org.tornetro.vector;

import org.tornetro.properties.change.Immutable;

/**
 * <p>
 * An immutable vector of double components. 
 * This can be used to represent coordinates in an unknown
 * dimension space. 
 * <p>
 * Example uses might be:
 * <ul>
 * <li>A two-dimensional co-ordinate (X, Y), for representing pixel locations
 * <li>A 3-dimensional co-ordinate
 * <li>A multi-dimensional vector
 * <li>A vector in Fourier space, holding the Cartesian components at a given
 * wave number, e.g. (A_kx, B_kx, A_ky, B_ky, A_kz, B_kz)
 * </ul>  
 * <p>
 * The given operations are deliberately limited, but separate capabilities
 * could introduce new interfaces to support more advanced methods e.g one for
 * cross products, upsampling etc. 
 * <p>
 * Operations on vectors are implemented in terms of indices rather than co-ordinates in order not
 * to prescribe any meaning to the elements. You should use the appropriate operations
 * to calculate dot products etc when treating elements as co-ordinates.
 */
public interface Vec extends Immutable
{
    
	/**
	 * Get the value at the given index
	 *  
	 * @param index Index into vector
	 * @return The value at the given index
	 * @throws IndexOutOfBoundsException if index is outside valid range
	 */
	public double val(int index) throws IndexOutOfBoundsException;
	
	
	/**
     * Get the (int) value at the given index. This is useful for indexing arrays etc.
     * 
     * @param index Index into vector
     * @return The int value at the given index
     * @throws IndexOutOfBoundsException if index is outside valid range
     */
    public int ival(int index) throws IndexOutOfBoundsException;
    
	
	/**
	 * Method providing the same information as val(0), to aid readability 
	 * when dealing with vectors which are to be treated as co-ordinates.
	 * In this case, vectors must have at least 1 component, starting with x.
	 * 
	 * @return The 1st component of the vector, labeled x
     * @throws IndexOutOfBoundsException if index is outside valid range
	 */
	public double x() throws IndexOutOfBoundsException;
	
	/**
     * Method providing the same information as val(1), to aid readability
     * when dealing with vectors which are to be treated as co-ordinates. 
     * In this case, vectors must have at least 2 components, starting with x, then y. 
     * 
     * @return The 2nd component of the vector, labeled y
     * @throws IndexOutOfBoundsException if index is outside valid range
     */
    public double y() throws IndexOutOfBoundsException;
    
    /**
     * Method providing the same information as val(2), to aid readability
     * when dealing with vectors which are to be treated as co-ordinates. 
     * In this case, vectors must have at least 3 components, starting with x, then y, z. 
     * 
     * @return The 3rd component of the vector, labeled z
     * @throws IndexOutOfBoundsException if index is outside valid range      
     */    
    public double z() throws IndexOutOfBoundsException;
    
    /**
     * Method providing the same information as ival(0), to aid readability 
     * when dealing with vectors which are to be treated as co-ordinates.
     * In this case, vectors must have at least 1 component, starting with u.
     * 
     * @return The 1st component of the vector, labeled u 
     * @throws IndexOutOfBoundsException if index is outside valid range
     */
    public int u() throws IndexOutOfBoundsException;
    
    /**
     * Method providing the same information as ival(1), to aid readability
     * when dealing with vectors which are to be treated as co-ordinates. 
     * In this case, vectors must have at least 2 components, starting with u, then v. 
     * 
     * @return The 2nd component of the vector, labeled v
     * @throws IndexOutOfBoundsException if index is outside valid range      
     */
    public int v() throws IndexOutOfBoundsException;
    
    /**
     * Method providing the same information as ival(2), to aid readability
     * when dealing with vectors which are to be treated as co-ordinates. 
     * In this case, vectors must have at least 3 components, starting with u, then v, w. 
     * 
     * @return The 3rd component of the vector, labeled w
     * @throws IndexOutOfBoundsException if index is outside valid range      
     */    
    public int w() throws IndexOutOfBoundsException;
    
	/**
	 * Get the size of the vector, i.e. the number of components
	 * that it has.
	 * 
	 * @return The size of the vector
	 */
	public int size();

    /**
     * Return a {@link Vec} sharing the same space as this one, 
     * but being the result of adding another one to it.      
     * 
     * @param other The other vector
     * @return The result of adding the other vector
     */
    public Vec add(Vec other);
    
	/**
	 * Return a {@link Vec} sharing the same space as this one, 
	 * but being the result of scaling this one by a constant
	 * 
	 * @param factor Factor to scale by 
	 * @return The result of scaling
	 */
	public Vec scale(double factor); 
}
