package unnamed;

/**
 * The mathematics that CLDC 1.1 leaves out. java.lang.Math there has only abs, ceil, floor, max,
 * min, sin, cos, tan, sqrt, toDegrees, toRadians, E and PI; exp, ln, pow, atan, asin and acos are
 * computed here from arithmetic and those members alone, to full double accuracy.
 */
public final class MathLib {

	public static final double PI = Math.PI;

	/** ln 2 split in two: the high part has trailing zero bits, so k * LN2_HI is exact. */
	private static final double LN2_HI = 6.93147180369123816490e-01;
	private static final double LN2_LO = 1.90821492927058770002e-10;
	private static final double SQRT3 = 1.7320508075688772;

	public static double abs(double x) {
		return Math.abs(x);
	}

	public static double sin(double x) {
		return Math.sin(x);
	}

	public static double cos(double x) {
		return Math.cos(x);
	}

	public static double tan(double x) {
		return Math.tan(x);
	}

	public static double sqrt(double x) {
		return Math.sqrt(x);
	}

	/** 2^k for -1022 <= k <= 1023, built from its bits. */
	private static double twoTo(int k) {
		return Double.longBitsToDouble((long) (k + 1023) << 52);
	}

	/**
	 * e^x: x = k ln 2 + r with |r| <= ln 2 / 2, e^r by its Taylor series, then scaled by 2^k in two
	 * halves so that results below the normal range still come out.
	 */
	public static double exp(double x) {
		if (x != x || x == Double.POSITIVE_INFINITY) {
			return x;
		}
		if (x > 709.8) {
			return Double.POSITIVE_INFINITY;
		}
		if (x < -745.2) {
			return 0.0;
		}
		int k = (int) Math.floor(x / LN2_HI + 0.5);
		double r = (x - k * LN2_HI) - k * LN2_LO;
		double term = 1.0, sum = 1.0;
		for (int n = 1; n < 24; n++) {
			term *= r / n;
			sum += term;
		}
		return sum * twoTo(k / 2) * twoTo(k - k / 2);
	}

	/**
	 * Natural logarithm: x = m 2^e with sqrt(1/2) <= m < sqrt(2), and ln m = 2 atanh(s) with
	 * s = (m - 1) / (m + 1), summed as a series in s^2.
	 */
	public static double ln(double x) {
		if (x != x || x < 0) {
			return Double.NaN;
		}
		if (x == 0) {
			return Double.NEGATIVE_INFINITY;
		}
		if (x == Double.POSITIVE_INFINITY) {
			return x;
		}
		int e = 0;
		if (x < 2.2250738585072014E-308) {
			// subnormal: scale into the normal range first
			x *= 18014398509481984.0;
			e = -54;
		}
		long bits = Double.doubleToLongBits(x);
		e += (int) ((bits >> 52) & 0x7ff) - 1023;
		double m = Double.longBitsToDouble((bits & 0x000fffffffffffffL) | 0x3ff0000000000000L);
		if (m > 1.4142135623730951) {
			m /= 2;
			e++;
		}
		double s = (m - 1) / (m + 1), s2 = s * s, power = s, sum = 0;
		for (int n = 1; n < 40; n += 2) {
			sum += power / n;
			power *= s2;
		}
		return e * LN2_HI + (2 * sum + e * LN2_LO);
	}

	/**
	 * x^y with Java's special cases. A whole exponent up to 64 is taken by repeated squaring, a
	 * negative base needs a whole exponent and keeps the sign of an odd one, and the rest is
	 * e^(y ln x).
	 */
	public static double pow(double x, double y) {
		if (y == 0) {
			return 1.0;
		}
		if (x != x || y != y) {
			return Double.NaN;
		}
		boolean whole = Math.floor(y) == y;
		if (x < 0) {
			if (!whole) {
				return Double.NaN;
			}
			// beyond 2^53 every double is even
			boolean odd = Math.abs(y) < 9007199254740992.0 && Math.floor(y / 2) * 2 != y;
			double magnitude = pow(-x, y);
			return odd ? -magnitude : magnitude;
		}
		if (whole && Math.abs(y) <= 64) {
			double result = 1.0, base = x;
			for (long n = (long) Math.abs(y); n > 0; n >>= 1) {
				if ((n & 1) != 0) {
					result *= base;
				}
				base *= base;
			}
			if (y > 0) {
				return result;
			}
			if (result != Double.POSITIVE_INFINITY) {
				return 1 / result;
			}
		}
		if (x == 0) {
			return y > 0 ? 0.0 : Double.POSITIVE_INFINITY;
		}
		return exp(y * ln(x));
	}

	/**
	 * Arc tangent: |x| > 1 goes through pi/2 - atan(1/x), |x| > tan(pi/12) through
	 * pi/6 + atan((x sqrt3 - 1) / (sqrt3 + x)), and what is left is a short Taylor series.
	 */
	public static double atan(double x) {
		if (x != x) {
			return x;
		}
		if (x < 0) {
			return -atan(-x);
		}
		if (x > 1) {
			return PI / 2 - atan(1 / x);
		}
		if (x > 0.2679491924311227) {
			return PI / 6 + atan((x * SQRT3 - 1) / (SQRT3 + x));
		}
		double x2 = x * x, power = x, sum = 0;
		for (int n = 1; n < 40; n += 2) {
			sum += (n % 4 == 1 ? power : -power) / n;
			power *= x2;
		}
		return sum;
	}

	public static double asin(double x) {
		if (!(x >= -1 && x <= 1)) {
			return Double.NaN;
		}
		return atan(x / Math.sqrt((1 - x) * (1 + x)));
	}

	public static double acos(double x) {
		if (!(x >= -1 && x <= 1)) {
			return Double.NaN;
		}
		return 2 * atan(Math.sqrt((1 - x) / (1 + x)));
	}
}
