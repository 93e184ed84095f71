package com.zalberio.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Static numeric helpers; never instantiated.
 */
public class MathUtil
{
	private MathUtil() {};

	/**
	 * Forces <code>val</code> to lie within <code>[min,max]</code>. 
	 * If <code>val</code> falls within the interval, it is returned. If it is below / above
	 * min / max, then min / max is returned.
	 */
	public static double clip(double val, double min, double max)
	{
		// Assumes min <= max; if not, a value below min returns min even though it exceeds max.
		if (val < min) {
			return min;
		}
		else if (val > max) {
			return max;
		}
		else {
			return val;
		}
	}

	/**
	 * Clips the argument within the specified interval.
	 * @param val the value to clip.
	 * @param min the minimum value.
	 * @param max the maximum value.
	 * @return the argument clipped within the specified interval.
	 */
	public static int clip(int val, int min, int max)
	{
		if (val < min) {
			return min;
		}
		else if (val > max) {
			return max;
		}
		else {
			return val;
		}
	}


	/**
	 * Converts degrees to radians.
	 * @param degrees the degrees value to convert to radians.
	 * @return the number of radians representing the specified number of degrees.
	 */
	public static double degreesToRadians(double degrees)
	{
		return (degrees * DEGREES_TO_RADIANS);
	}


	/**
	 * Converts radians to degrees.
	 * @param radians the radians value to convert to degrees.
	 * @return the number of degrees representing the specified number of radians.
	 */
	public static double radiansToDegrees(double radians)
	{
		return (radians * RADIANS_TO_DEGREES);
	}


	/**
	 * Converts degrees to radians then clips the value
	 * to the specified range.
	 * @param degrees the degrees value to convert to radians.
	 * @param minVal the minimum allowed value.
	 * @param maxVal the maximum allowed value.
	 */
	public static double degreesToRadiansClip(double degrees, double minVal, double maxVal)
	{
		return (clip(degreesToRadians(degrees), minVal, maxVal));
	}


	/**
	 * Converts radians to degrees then clips the value
	 * to the specified range.
	 * @param radians the degrees value to convert to degrees.
	 * @param minVal the minimum allowed value.
	 * @param maxVal the maximum allowed value.
	 */
	public static double radiansToDegreesClip(double radians, double minVal, double maxVal)
	{
		// Here the clip applies to the degree result after conversion.
		return (clip(radiansToDegrees(radians), minVal, maxVal));
	}


	/**
	 * Rounds <code>value</code> to the nearest multiple of <code>rndBase</code>. That is,
	 * <code>value</code> is rounded up or down to the closest multiple of
	 * <code>rndBase</code>. <br>
	 * E.g. <code>round(5, 3) -> 6</code> <br>
	 * <code> round(26, 10) -> 30</code>
	 *
	 * @param value
	 * 	The <code>double</code> value being rounded.
	 * @param rndBase
	 * 	The <code>double</code> base for the round. For example, a rndBase of 10
	 * 	will round the value argument to a multiple of 10. A rndBase of 24 will round
	 * 	the value argument to a multiple of 24.
	 * 	If rndBase is 0, the given value is returned.
	 *
	 * @return The rounded <code>double</code>
	 */
	public static double round(double value, double rndBase)
	{
		if (rndBase != 0)
		{
			// Adding half the base before flooring rounds to nearest, with halves going up:
			// round(5, 3) gives floor(6.5 / 3) * 3 = 6, and round(-1.5, 3) gives 0.
			value += rndBase / 2;
			// A negative base still works, though the result is the multiple below when exactly
			// halfway.
			value = (Math.floor(value / rndBase) * rndBase);
		}

		return value;
	}


	/**
	 *	A simple cartesian distance calculation between two points.
	 */
	public static double cartesianDistance(DoublePoint point1, DoublePoint point2)
	{
		return cartesianDistance(point1.x, point1.y, point2.x, point2.y);
	}


	/**
	 *	A simple cartesian distance calculation between two points defined by x, y coordinates.
	 */
	public static double cartesianDistance(double x1, double y1, double x2, double y2)
	{
		double delX = x1 - x2;
		double delY = y1 - y2;
		return Math.sqrt((delX * delX) + (delY * delY));
	}


	/**
	 * Returns a double from 0.0 (inclusive) to TWO_PI (exclusive).
	 *
	 * Given a (x, y) coordinate pair, this method
	 * returns the corresponding angle (measured counterclockwise from
	 * the positive X axis) in the range 0 to 2PI.
	 * Unlike standard trig functions, this one accepts the arguments in this order:
	 *		(0, 1)	=>	PI / 2
     *		(0,-1)	= >	3*PI/2
     *		(1, 0)	= >	0
     *		(-1,0)	= > PI; 	etc.
	 */
	public static final double atan4(double xArg, double yArg)
	{
		// atan2 gives values in (-PI, PI]; negative ones are moved up by 2PI, so (0, -1) gives
		// 3PI/2.
		double theta = Math.atan2(yArg, xArg);
		if (theta < 0)
		{
			theta += TWO_PI;
		}
		return theta;
	}


	/**
	 * Transforms an axis aligned rectangle with the specified affine transformation.  Since
	 * the transformed rectangle may not be axis aligned, the bounds of the resultant
	 * rectangle are calculated.
	 * @return the smallest rectangle containing the transformed rectangle
	 */
	public static Rectangle2D transformRect(Rectangle2D rect, AffineTransform trans)
	{
		double minx = rect.getMinX(), miny = rect.getMinY(), maxx = rect.getMaxX(), maxy = rect.getMaxY();
		double p[] = new double[]{minx, miny, maxx, miny, maxx, maxy, minx, maxy};
		// Transforms the four corners in place; the source and destination array are the same,
		// which AffineTransform allows.
		trans.transform(p, 0, p, 0, 4);
		double tminx = Math.min(p[0], Math.min(p[2], Math.min(p[4], p[6])));
		double tminy = Math.min(p[1], Math.min(p[3], Math.min(p[5], p[7])));
		double tmaxx = Math.max(p[0], Math.max(p[2], Math.max(p[4], p[6])));
		double tmaxy = Math.max(p[1], Math.max(p[3], Math.max(p[5], p[7])));
		return new Rectangle2D.Double(tminx, tminy, tmaxx - tminx, tmaxy - tminy);
	}


	/**
	 * Computes the angle, in radians, of the line from the first point to the
	 * second point, measured counterclockwise from the positive X axis.
	 * The result lies between -PI/2 and 3*PI/2.
	 *
	 */
	public static double computeAngle(double xOriginOpposite,
		double yOriginOpposite, double xAdjPnt,
		double yAdjPnt)
	{
        double computedAngle = 0;

        // Equal x values are handled first to avoid dividing by zero; identical points give -PI/2.
        if (xOriginOpposite == xAdjPnt)
        {
        	computedAngle = (yAdjPnt > yOriginOpposite) ? Math.PI / 2 : -Math.PI / 2;
        }
        else if (yOriginOpposite == yAdjPnt)
        {
        	computedAngle = (xAdjPnt > xOriginOpposite) ? 0 : Math.PI;
        }
        else
        {
	        // atan returns values in (-PI/2, PI/2); adding PI for points to the left gives the
	        // full range up to 3PI/2.
	        computedAngle = Math.atan((yAdjPnt - yOriginOpposite) / (xAdjPnt - xOriginOpposite));
	        if (xAdjPnt < xOriginOpposite)
	        {
	        	   computedAngle += Math.PI;
	        }
		}

		return computedAngle;
	}


    private static final double RADIANS_TO_DEGREES = 180 / Math.PI;
    private static final double DEGREES_TO_RADIANS = Math.PI / 180;
    public static final double TWO_PI = Math.PI * 2.0;
    


	/**
	 * Compares two numbers for value equality.
	 *
	 * If the numbers are the same object or both null, true is returned.
	 * If only one of them is null, false is returned.
	 * Otherwise true is returned if their double values have the same bits.
	 *
	 * @param value1 The first Number to be compared with the second.
	 * @param value2 The second  Number to be compared with the first.
	 *
	 * @return True if the numbers are equal; false otherwise.
	 */
	public static final boolean equivalent(Number value1, Number value2)
	{
		if (value1 == value2)
				    return true;

		if (value1 == null || value2 == null)
				    return false;

		// Comparing bit patterns treats NaN as equal to NaN and 0.0 as different from -0.0, and
		// Integer 1 equals Double 1.0.
		return Double.doubleToLongBits(value1.doubleValue()) == Double.doubleToLongBits(value2.doubleValue());
	}

}
