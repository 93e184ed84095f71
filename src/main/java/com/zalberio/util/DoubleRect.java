package com.zalberio.util;

/**
 * An axis aligned rectangle with double precision bounds.
 */
public class DoubleRect
{
	public double xmin;
	public double ymin;
	public double xmax;
	public double ymax;

	/**
	 * Nothing checks that xmin <= xmax or ymin <= ymax.
	 */
	public DoubleRect(double xmin, double ymin, double xmax, double ymax)
	{
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	/**
	 * Returns the point midway between the corners of the rectangle.
	 */
	public DoublePoint center()
	{
		// For bounds 0,0 to 10,4 the center is (5, 2).
		return new DoublePoint((xmin + xmax) / 2d, (ymin + ymax) / 2d);
	}
}
