/*
 * Checks GeometryUtilities on four things: bounding boxes of ellipses and of elliptical arcs given
 * by start and end angles in degrees, the point it finds inside a polygon given as flat x,y
 * coordinate arrays, line lookups, midpoints and distances. The arc cases pick sweeps that do or
 * do not cross 0, 90, 180 and 270 degrees, where the box reaches a full radius.
 */
package com.zalberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GeometryUtilitiesTest {

    private static final double EPS = 1e-9;

    private static void assertRect(double xmin, double ymin, double xmax, double ymax, DoubleRect rect) {
        assertEquals(xmin, rect.xmin, EPS);
        assertEquals(ymin, rect.ymin, EPS);
        assertEquals(xmax, rect.xmax, EPS);
        assertEquals(ymax, rect.ymax, EPS);
    }

    @Test
    public void boundsEllipsesAndArcs() {
        // Centre (1,2) with radii 3 and 4 spans x from 1-3 to 1+3 and y from 2-4 to 2+4.
        assertRect(-2, -2, 4, 6, GeometryUtilities.getBounds(new DoublePoint(1, 2), 3, 4));
        assertRect(0, 0, 2, 1, GeometryUtilities.getBounds(new DoublePoint(0, 0), 0, 90, 2, 1));
    }

    @Test
    public void boundsArcsThatCrossTheAxes() {
        // s is sin 60°, the y extent of the arc from -60 to 60 degrees. That arc's x range runs
        // from 2cos60 = 1 at its ends to 2 at 0 degrees.
        double s = Math.sin(Math.PI / 3);
        // Traced: the arc from 30 to 200 degrees with radii 2 and 1 passes 90 (y = 1) and 180 (x =
        // -2). Its lowest point is its end, sin 200° below zero, and its rightmost point is its
        // start, 2cos30.
        assertRect(-2, Math.sin(Math.toRadians(200)), 2 * Math.cos(Math.PI / 6), 1,
                GeometryUtilities.getBounds(new DoublePoint(0, 0), 30, 200, 2, 1));
        // -60 degrees is taken as 300, so the arc passes through 0.
        assertRect(1, -s, 2, s, GeometryUtilities.getBounds(new DoublePoint(0, 0), -60, 60, 2, 1));
        // Touching the first and second quadrants without passing 90 degrees.
        assertRect(-2, -1, 2, Math.sin(Math.toRadians(80)),
                GeometryUtilities.getBounds(new DoublePoint(0, 0), 100, 80, 2, 1));
    }

    /** Asserts the point found inside a polygon whose bounding box is 0,0 to 10,10. */
    private static void assertInside(double x, double y, double[][] polygon) {
        // calculateCentroid is given the polygon's bounding box and its rings, and returns a point
        // inside the shape.
        DoublePoint inside = GeometryUtilities.calculateCentroid(new DoubleRect(0, 0, 10, 10), polygon);
        assertEquals(x, inside.x, EPS);
        assertEquals(y, inside.y, EPS);
    }

    @Test
    public void findsAPointInsideAPolygon() {
        // For a closed square, the expected point is the middle of the box.
        assertInside(5, 5, new double[][] {{0, 0, 10, 0, 10, 10, 0, 10, 0, 0}});
    }

    @Test
    public void findsAPointInsideWhenTheScanLinesMeetVerticesAndEdges() {
        // In the diamond, the lines x = 5 and y = 5 pass exactly through vertices. In the notched
        // shape, the expected point (5, 2.5) is the middle of x = 5's span inside the shape, from
        // y 0 up to the notch edge at y 5.
        assertInside(5, 5, new double[][] {{5, 0, 10, 5, 5, 10, 0, 5, 5, 0}});
        // The horizontal scan line runs along the edge from (8,5) to (2,5).
        assertInside(5, 2.5, new double[][] {{0, 0, 10, 0, 10, 10, 8, 10, 8, 5, 2, 5, 2, 10, 0, 10, 0, 0}});
        // Not closed: the horizontal scan line meets the right side alone.
        assertInside(5, 5, new double[][] {{0, 0, 10, 0, 10, 10, 0, 10}});
    }

    @Test
    public void findsNoPointWhenTheScanLinesMissThePolygon() {
        double[][] square = {{0, 0, 10, 0, 10, 10, 0, 10, 0, 0}};
        // A box from 20 to 30 does not overlap the square at all, so no point is found and null is
        // returned.
        assertNull(GeometryUtilities.calculateCentroid(new DoubleRect(20, 20, 30, 30), square));
    }

    @Test
    public void findsPointsOnLinesAndMidpoints() {
        // The line through (0,0) and (2,4) has y = 2x, so y 6 gives x 3. On the vertical line x =
        // 7, every y gives x 7, and the y lookup there is expected to give 0.
        assertEquals(3, GeometryUtilities.findXValueOnLine(0, 0, 2, 4, 6), EPS);
        assertEquals(7, GeometryUtilities.findXValueOnLine(7, 0, 7, 4, 6), EPS);
        assertEquals(4, GeometryUtilities.findYValueOnLine(0, 0, 2, 4, 2), EPS);
        assertEquals(0, GeometryUtilities.findYValueOnLine(7, 0, 7, 4, 6), EPS);
        DoublePoint mid = GeometryUtilities.midpoint(new DoublePoint(1, 1), new DoublePoint(3, 5));
        assertEquals(2, mid.x, EPS);
        assertEquals(3, mid.y, EPS);
        // A 3-4-5 right triangle: the offsets 3 and 4 give a distance of 5.
        assertEquals(5, GeometryUtilities.distance(new DoublePoint(1, 1), new DoublePoint(4, 5)), EPS);
    }
}
