package com.zalberio.util;

/**
 * A point with double precision coordinates.
 */
public class DoublePoint
{
	/**
	 * Fields are public and mutable, so every holder of a shared point sees a change.
	 */
	public double x;
	public double y;

	public DoublePoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}
}
