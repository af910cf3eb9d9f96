/*
 * Compares MathLib against java.lang.Math within a relative tolerance, sweeping exp, ln, atan,
 * pow, asin and acos over wide ranges, then checks special inputs (zero, NaN, infinities, negative
 * bases, subnormals) where the exact Java result is expected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathLibTest {
	private static void near(double expected, double actual) {
		// The tolerance scales with the expected value, so an expected 0 must match exactly.
		assertEquals(expected, actual, Math.abs(expected) * 2e-14);
	}

	@Test
	public void matchesJavaLangMathOverTheRange() {
		for (double x = -700; x <= 700; x += 0.37) {
			near(Math.exp(x), MathLib.exp(x));
		}
		// A geometric step of 3.7 covers about 600 decades in a few hundred points.
		for (double x = 1e-300; x < 1e300; x *= 3.7) {
			near(Math.log(x), MathLib.ln(x));
		}
		// A subnormal input, below the normal double range.
		near(Math.log(4.9e-320), MathLib.ln(4.9e-320));
		for (double x = -40; x <= 40; x += 0.113) {
			near(Math.atan(x), MathLib.atan(x));
			near(Math.pow(2.5, x), MathLib.pow(2.5, x));
			// Integer exponents give exact powers of ten up to 1e40 and down to 1e-40.
			near(Math.pow(10, Math.floor(x)), MathLib.pow(10, Math.floor(x)));
		}
		for (double x = -1; x <= 1; x += 0.0173) {
			near(Math.asin(x), MathLib.asin(x));
			near(Math.acos(x), MathLib.acos(x));
		}
		near(Math.PI / 2, MathLib.asin(1));
		near(Math.PI, MathLib.acos(-1));
	}

	@Test
	public void followsJavasEdgeCases() {
		assertEquals(1.0, MathLib.pow(0, 0), 0);
		assertEquals(1.0, MathLib.pow(Double.NaN, 0), 0);
		assertEquals(-8.0, MathLib.pow(-2, 3), 0);
		assertEquals(16.0, MathLib.pow(-2, 4), 0);
		assertEquals(-0.125, MathLib.pow(-2, -3), 0);
		assertTrue(Double.isNaN(MathLib.pow(-2, 0.5)));
		assertEquals(Double.POSITIVE_INFINITY, MathLib.pow(10, 400), 0);
		assertEquals(Double.POSITIVE_INFINITY, MathLib.pow(0, -1), 0);
		assertEquals(0.0, MathLib.pow(0, 2.5), 0);
		// 1e-320 is subnormal, so the result must still be reached without flushing to zero.
		near(1e-320, MathLib.pow(10, -320));
		assertEquals(Double.POSITIVE_INFINITY, MathLib.exp(710), 0);
		// exp(-800) underflows below the smallest subnormal and must be exactly zero.
		assertEquals(0.0, MathLib.exp(-800), 0);
		assertTrue(Double.isNaN(MathLib.ln(-1)));
		assertEquals(Double.NEGATIVE_INFINITY, MathLib.ln(0), 0);
		assertTrue(Double.isNaN(MathLib.asin(1.5)));
		assertTrue(Double.isNaN(MathLib.acos(-1.5)));
		near(Math.PI / 2, MathLib.atan(Double.POSITIVE_INFINITY));
	}
}
