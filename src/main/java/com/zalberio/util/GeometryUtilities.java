package com.zalberio.util;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The GeometryUtilities class contains methods to perform various
 * calculations in the context of geometry handling.
 * 
 */
public class GeometryUtilities
{
	/**
	 * Returns the bounds of an ellipse.
	 * @param ellipseCenter the center point of the ellipse.
	 * @param ellipseWidth the orientation-dependent width of the ellipse (half the true width).
	 * @param ellipseHeight the orientation-dependent height of the ellipse (half the true height).
	 * @return the bounds of the bounding box for an ellipse.
	 */
	public static final DoubleRect getBounds(DoublePoint ellipseCenter, double ellipseWidth,
		double ellipseHeight)
	{
		double x = ellipseCenter.x, y = ellipseCenter.y;
		// The width and height are half extents, so the box spans twice each value.
		return new DoubleRect(x - ellipseWidth, y - ellipseHeight, x + ellipseWidth, y + ellipseHeight);		
	}

	
	/**
	 * Gets the bounds of an elliptical arc. 
	 * @param c the center point of the arc.
	 * @param degreesStart the starting angle of the arc in degrees
	 * @param degreesEnd the ending angle of the arc in degrees
	 * @param aOrientationDepWidth the orientation-dependent width of the arc (half the true width).	
	 * @param bOrientationDepHeight the orientation-dependent height of the arc (half the true height).	
	 * @return the bounds of an elliptical arc.
	 */
	public static final DoubleRect getBounds(DoublePoint c, double degreesStart, double degreesEnd, 
		double aOrientationDepWidth, double bOrientationDepHeight)
	{
		double xmin, ymax, xmax, ymin;
		
		// normalize the angles to 0-360
		//
		while (degreesStart < 0.0)
			degreesStart += 360.0;
		// After this step both angles lie in [0, 360); for example -30 becomes 330.
		degreesStart %= 360.0;
		while (degreesEnd < 0.0)
			degreesEnd += 360.0;
		degreesEnd %= 360.0;
		
		double startRadians = MathUtil.degreesToRadians(degreesStart);
		// Radians are only needed for the endpoint terms when an axis extreme is not covered.
		double endRadians = MathUtil.degreesToRadians(degreesEnd);
		
		// whether the arc passes each axis; an arc whose start is not below its end wraps through 0
		boolean [] fullSpan =
		{
			degreesStart >= degreesEnd || degreesStart == 0.0, // 0 degrees
			degreesStart >= degreesEnd ? (degreesStart <= 90.0 || degreesEnd >= 90.0) : (degreesStart <= 90.0 && degreesEnd >= 90.0), // 90 degrees
			degreesStart >= degreesEnd ? (degreesStart <= 180.0 || degreesEnd >= 180.0) : (degreesStart <= 180.0 && degreesEnd >= 180.0), // 180 degrees
			degreesStart >= degreesEnd ? (degreesStart <= 270.0 || degreesEnd >= 270.0) : (degreesStart <= 270.0 && degreesEnd >= 270.0), // 270 degrees
		};
		
		// compute xmax
		if (fullSpan[0])
			xmax = c.x + aOrientationDepWidth;
		else
			xmax = Math.max(c.x + aOrientationDepWidth * Math.cos(startRadians), c.x + aOrientationDepWidth * Math.cos(endRadians));

		// compute ymin
		if (fullSpan[3])
			ymin = c.y - bOrientationDepHeight;
		else
			ymin = Math.min(c.y + bOrientationDepHeight * Math.sin(startRadians), c.y + bOrientationDepHeight * Math.sin(endRadians));

		// compute xmin
		if (fullSpan[2])
			xmin = c.x - aOrientationDepWidth;
		else
			xmin = Math.min(c.x + aOrientationDepWidth * Math.cos(startRadians), c.x + aOrientationDepWidth * Math.cos(endRadians));
	
		// compute ymax
		if (fullSpan[1])
			ymax = c.y + bOrientationDepHeight;
		else
			ymax = Math.max(c.y + bOrientationDepHeight * Math.sin(startRadians), c.y + bOrientationDepHeight * Math.sin(endRadians));
			
		return new DoubleRect(xmin, ymin, xmax, ymax);
	}


	/**
	 * Calculates a point inside a polygon using scan-lines through the center of its
	 * bounding box. A vertical and a horizontal scan-line through that center are
	 * intersected with the polygon's outline; the midpoint of the longest span between
	 * consecutive intersections is returned.
	 * @param boundingBoxOfCurrentXSections The bounding box of the polygon.
	 * @param polygon The contours of the polygon, each as x,y coordinate pairs.
	 * @return The DoublePoint object representating the x,y location in the center of the polygon.
	 */
	public static final DoublePoint calculateCentroid(DoubleRect boundingBoxOfCurrentXSections, 
			double[][] polygon)
	{
		// The scan lines pass through the box center, so they can miss interior regions of concave
		// shapes.
		DoublePoint cent = boundingBoxOfCurrentXSections.center();
		SortedMap verticalList = new TreeMap();
		SortedMap horizontalList = new TreeMap();
		int nodeCount = 0;
		for (int j = 0; j < polygon.length; j++)
		{
			double [] seg = polygon[j];
			double aX = seg[0], bX, aY = seg[1], bY;
			// Each contour is a flat array x0,y0,x1,y1,...; consecutive pairs form segments, and
			// the last point is not joined back to the first.
			for (int ndx = 2; ndx < seg.length; ndx=ndx+2)
			{
				bX = seg[ndx];
				bY = seg[ndx + 1];
				// Each segment includes its lower end only, so a vertex on the scan line is
				// recorded once where the outline crosses it, and an edge along the line not at all.
				if (((aX <= cent.x && cent.x < bX) || 
						(bX <= cent.x && cent.x < aX)))
				{
					DoublePoint horizontal = 
					new DoublePoint(cent.x, findYValueOnLine(aX,aY,bX,bY,cent.x));
					nodeCount++;
					// nodeCount makes each key unique, so equal coordinates do not overwrite each
					// other in the map.
					horizontalList.put(new PrioritizeDouble(nodeCount, horizontal.y), horizontal);
				}
				if (((aY <= cent.y && cent.y < bY) || 
						(bY <= cent.y && cent.y < aY)))
				{
					DoublePoint vertical = 
					new DoublePoint(findXValueOnLine(aX,aY,bX,bY,cent.y), cent.y);
					nodeCount++;
					verticalList.put(new PrioritizeDouble(nodeCount, vertical.x), vertical);
				}
				aX = bX;
				aY = bY;
			}
			
		}
		List scanLines = new ArrayList(nodeCount);
		// The vertical-line points come first; an odd last one, as an outline that is not closed
		// leaves, is dropped so that no pair joins a point of each scan line.
		scanLines.addAll(verticalList.values());
		if (scanLines.size() % 2 != 0)
			scanLines.remove(scanLines.size() - 1);
		scanLines.addAll(horizontalList.values());
			
		// Pair up the sorted intersections and find the longest span.
		//
		DoublePoint newPnt = longestSegmentMidpoint(scanLines);
		// Returns null when fewer than two intersections are found.
		return newPnt;	
	}	
	

	/**
	 * For a given line segment and a known y value on that line segment,
	 * returns the x value.
	 * @param aX x value of segment end point a
	 * @param aY y value of segment end point a
	 * @param bX x value of segment end point b
	 * @param bY y value of segment end point b
	 * @param desiredY The y value on the line segment (between endpoints a and b) 
	 * for which the corresponding x value is desired.
	 * @return The x value on the specified segment with the provided y value.
	 */
	public static double findXValueOnLine(double aX, double aY, double bX, double bY, 
			double desiredY)
	{
		// special case of vertical line
		if (aX == bX)
			return aX;
		
		// calculate x value for slope
		return aX + (desiredY - aY)/((aY - bY)/(aX - bX));
	}
	

	/**
	 * For a given line segment and a known x value on that line segment,
	 * returns the y value.
	 * @param aX x value of segment end point a
	 * @param aY y value of segment end point a
	 * @param bX x value of segment end point b
	 * @param bY y value of segment end point b
	 * @param desiredX The x value on the line segment (between endpoints a and b) 
	 * for which the corresponding y value is desired.
	 * @return The y value on the specified segment with the provided x value.
	 */
	public static double findYValueOnLine(double aX, double aY, double bX, double bY, 
			double desiredX)
	{
		// special case of vertical line
		if (aX == bX)
			return aY;
		
		// calculate y value for slope
		return (((aY - bY)/(aX - bX)) * (desiredX - aX)) + aY;
	}
	
	

	/**
	 * Treats consecutive pairs of points in the list as segments and returns
	 * the midpoint of the longest of these segments.
	 * @return Point where the longest span in the list exists.
	 */
	private static DoublePoint longestSegmentMidpoint(List sortedList)
	{
		DoublePoint keptPoint = null;
		double longestSpan = 0d;
		// Points are taken in disjoint pairs (0,1), (2,3), ...; an odd last point is ignored.
		for (int i = 1; i < sortedList.size(); i=i+2)
		{
			DoublePoint pa = (DoublePoint)sortedList.get(i-1);
			DoublePoint pb = (DoublePoint)sortedList.get(i);
			
			double distance = distance(pa, pb);
			// A strict comparison keeps the first of equally long spans; spans of zero length are
			// never kept.
			if (distance > longestSpan)
			{
				keptPoint = midpoint(pa,pb);
				longestSpan = distance;
			}
		}
		return keptPoint;
	}	
	

	/**
	 * Simple measure between two (2) DoublePoint points.
	 */
	public static double distance(DoublePoint pa, DoublePoint pb)
	{
		return	Math.sqrt(Math.pow(pb.x - pa.x,2) + Math.pow(pb.y - pa.y,2));	
	}
	
	
	/**
	 * Simply returns a DoublePoint that resides at the centeroid of the parameters
	 * @return The Centermost DoublePoint relative to the parameters.
	 */
	public static DoublePoint midpoint(DoublePoint aPnt, DoublePoint bPnt) {
        return midpoint(aPnt.x, aPnt.y, bPnt.x, bPnt.y);
    }
	
	
	/**
	 * Provides the same functionality as midpoint(DoublePoint, DoublePoint)
	 * @return The exact center of the two pairs of x,y coordinates.
	 */
	public static DoublePoint midpoint(double xa, double ya, double xb, double yb) {
		return new DoublePoint((xa+xb)/2d, (ya+yb)/2d);
	}
}
