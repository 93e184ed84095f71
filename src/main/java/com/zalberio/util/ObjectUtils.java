package com.zalberio.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Contains utility functions <code>equals</code> and <code>hashcode</code> functions that can be called 
 * without having an instance of the object.  This is very useful if the object
 * has not been instantiated and a <code>equals</code> and/or <code>hashcode</code> method is
 * needed.
 *
 */
public class ObjectUtils
{

    // do not instantiate me
    //
    private ObjectUtils() {}


	/**
		 * Tests two objects for equality, accounting for null objects.
	 */
	public static boolean equals(Object obj1, Object obj2)
	{
		// This is not symmetric if obj1.equals is not symmetric; only obj1's equals is called.
		return ((obj1 == null && obj2 == null) || (obj1 != null && obj1.equals(obj2)));
	}


	/**
	 * Calculates a hash code on a <code>double</code> primitive.
	 *
	 * @param dblPrimitive The <code>double</code> to be calculated.
	 * 
	 * @return The hash code of the <code>double</code> primitive as int.
	 */
	public static int hashCode(double dblPrimitive)
	{
		long bits = Double.doubleToLongBits(dblPrimitive);
		// Folds the high 32 bits into the low 32, the same scheme as Double.hashCode.
		return (int)(bits ^ (bits >>> 32));
	}


	/**
	 * Calculates a hash code on a <code>boolean</code> primitive.
	 * 
	 * @param blnPrimitive <code>True</code> for a <code>primitive 1</code>, otherwise <code>false</code>.
	 * 
	 * @return The value of the <code>boolean</code> primitive as <code>int</code> value.
	 */
	public static int hashCode(boolean blnPrimitive)
	{
		return blnPrimitive ? 1 : 0;
	}
	
	
	/**
	 * Calculates a hash code on all the <code>int</code> values in the given array.
	 *
	 * @param nums An array of <code>int</code> values.
	 * 
	 * @return The hash as <code>int</code> of the values in the array.
	 */
	public static int hashCode(int[] nums)
	{
		int hashCode = 23;
		for (int i = 0, size = nums.length; i < size; i++) 
		{
			// The sum can overflow and wrap around, which is harmless for a hash; the order of the
			// values changes the result.
			hashCode = 37 * hashCode + nums[i];
		}
		return hashCode;
	}
	
	
	/**
	 * Calculates a hash code on a <code>Set</code>.  
	 * 
	 * @param set The <code>Set</code>.
	 * 
	 * @return The hash code for the <code>Set</code>.  
	 */
	public static int hashCode(Set set)
	{
		int hashCode = 23;
		for (Iterator iterator = set.iterator(); iterator.hasNext();)
		{
			// A plain sum, so equal sets hash alike whatever their iteration order; a null element
			// throws.
			hashCode += iterator.next().hashCode();
		}
		return hashCode;
	}

	
	/**
	 * Generates the 32-bit hash code for <code>Map</code> objects.
	 *
	 * @param map The <code>Map</code> object.
	 * 
	 * @return The value of the <code>Map</code> as int.
	 */
	public static int hashCode(Map map)
	{
		// Hashes the entry set, so equal maps hash alike whatever their iteration order.
		return hashCode(map.entrySet());
	}

	
	/**
	 * Calculates a hash code on a <code>Array</code> of <code>float</code> values.  
	 * <p>The hash is calculated using this equation: <br>
	 * <code>hash = 37 * hash + ObjectUtils.hashCode(arrFloat[i]);</code>
	 * </p>
	 * <br> 
	 * The <code>float</code> value is sent to the <code>hashCode</code> method to get 
	 * an <code>int</code> value that is used in the equation.  
	 *  
	 * @param arrFloat The Array of <code>float</code> values. 
	 * 
	 * @return The hash code for the <code>Array</code>.  
	 */
	public static int hashCode(float[] arrFloat)
	{
		int hashCode = 23;
		for (int i = 0, size = arrFloat.length; i < size; i++) 
		{
			// Each float is widened to double and passed to hashCode(double).
			hashCode = 37 * hashCode + ObjectUtils.hashCode(arrFloat[i]);
		}
		return hashCode;
	}
	
	
	/**
	 * Computes a hash code for a <code>Number</code> from its double value.
	 */
	 public static int hashCode(Number value) {
		int hashCode = 23;
		// "add" the double hashcode onto our int hashcode...
		hashCode = 37 * hashCode + ObjectUtils.hashCode(value.doubleValue());
		return hashCode;
	}
	 
}
