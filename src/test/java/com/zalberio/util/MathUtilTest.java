/*
 * Checks MathUtil's clipping, degree and radian conversion, rounding to a base, full-circle
 * angles, bounding of a transformed rectangle and comparison of numbers by value.
 */
package com.zalberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class MathUtilTest {

    private static final double EPS = 1e-9;

    @Test
    public void clipsConvertsAndRounds() {
        // clip bounds a value to the range given by its last two arguments, in both its double and
        // int forms.
        assertEquals(2.0, MathUtil.clip(5.0, 0.0, 2.0), 0);
        assertEquals(-1, MathUtil.clip(-4, -1, 3));
        assertEquals(Math.PI, MathUtil.degreesToRadians(180), EPS);
        // round snaps to the nearest multiple of the base: 5 / 3 ≈ 1.67 rounds to 2, and 2 × 3 =
        // 6.
        assertEquals(6.0, MathUtil.round(5, 3), 0);
        assertEquals(5.0, MathUtil.cartesianDistance(new DoublePoint(0, 0), new DoublePoint(3, 4)), 0);
    }

    @Test
    public void clipsAfterConverting() {
        // The value is converted first and then clipped: 270° is 3π/2, which is cut to π. Going
        // the other way, π is 180°, which is cut to 90.
        assertEquals(Math.PI / 2, MathUtil.degreesToRadiansClip(90, 0, Math.PI), EPS);
        assertEquals(Math.PI, MathUtil.degreesToRadiansClip(270, 0, Math.PI), EPS);
        assertEquals(90.0, MathUtil.radiansToDegreesClip(Math.PI, 0, 90), EPS);
    }

    @Test
    public void keepsTheValueForARoundingBaseOfZero() {
        assertEquals(2.7, MathUtil.round(2.7, 0), 0);
    }

    @Test
    public void measuresAnglesOverTheFullCircle() {
        // atan4 returns angles over the full circle, so straight down gives 3π/2 rather than -π/2.
        assertEquals(Math.PI / 2, MathUtil.atan4(0, 1), EPS);
        assertEquals(3 * Math.PI / 2, MathUtil.atan4(0, -1), EPS);
        // computeAngle measures from the first point to the second. Straight down gives -π/2,
        // while down-left from the origin gives 5π/4.
        assertEquals(Math.PI / 2, MathUtil.computeAngle(1, 1, 1, 5), EPS);
        assertEquals(-Math.PI / 2, MathUtil.computeAngle(1, 1, 1, -5), EPS);
        assertEquals(Math.PI, MathUtil.computeAngle(1, 1, -3, 1), EPS);
        assertEquals(5 * Math.PI / 4, MathUtil.computeAngle(0, 0, -1, -1), EPS);
    }

    @Test
    public void boundsATransformedRectangle() {
        // A 90° rotation maps (x,y) to (-y,x). The corners of the 4×2 rectangle land at x -2..0
        // and y 0..4, giving a box 2 wide and 4 high.
        Rectangle2D bounds = MathUtil.transformRect(new Rectangle2D.Double(0, 0, 4, 2),
                AffineTransform.getRotateInstance(Math.PI / 2));
        assertEquals(-2, bounds.getMinX(), EPS);
        assertEquals(0, bounds.getMinY(), EPS);
        assertEquals(2, bounds.getWidth(), EPS);
        assertEquals(4, bounds.getHeight(), EPS);
    }

    @Test
    public void comparesNumbersByValue() {
        // Values are compared across number types. The NaN and signed-zero results match
        // Double.equals rather than ==.
        assertTrue(MathUtil.equivalent(new Integer(1), new Double(1.0)));
        assertTrue(MathUtil.equivalent(null, null));
        assertFalse(MathUtil.equivalent(new Double(1.0), null));
        assertTrue(MathUtil.equivalent(new Double(Double.NaN), new Double(Double.NaN)));
        assertFalse(MathUtil.equivalent(new Double(0.0), new Double(-0.0)));
    }
}
