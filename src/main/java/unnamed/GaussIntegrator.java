/*
 * Integrates f from a to b by adaptive eight-point Gauss-Legendre quadrature, splitting intervals
 * depth-first until the two halves agree with the whole. err[0] carries the requested tolerance in
 * and, when negative, receives the error estimate. ierr[0] ends as 1 normally, -1 when a and b are
 * too close, or 2 when accuracy is doubtful. Per-level state lives in arrays indexed by LEV: left
 * end, quarter width, right-half estimate, finished left-half area and a left/right flag.
 */
package unnamed;

public final class GaussIntegrator {

    public static double integrate(FunctionGrapher f, double a, double b, double[] err, int[] ierr) {
		final double AA[] = new double[61];
		final double YY[] = new double[61];
		final double QQ[] = new double[61];
		final double RR[] = new double[61];
		final int MM[] = new int[61];
		// Abscissas of the eight-point Gauss-Legendre rule
		final double x1 = 0.1834346424956498;
		final double x2 = 0.525532409916329;
		final double x3 = 0.7966664774136267;
		final double x4 = 0.9602898564975363;
		final double SQ2 = 1.41421356;

		final int LMN = Math.min(60, 33);

		int pastErr = 0;
		double BINF = 0;

		ierr[0] = 1;

		if (a == b) {
			if (err[0] < 0){err[0] = 0;}
			return 0;
		}

		int LMX = LMN;

		if (b != 0 && (sign(1.0, b) * a) > 0) {
			double C = Math.abs(1-(a/b));
			if (C <= 0.1) {
				if (C <= 0) { 
					if (err[0] < 0){err[0] = 0;}
					return 0;
				}
				// Caps depth by relative width: C = 0.01 gives ln(C)/ln 2 of about -6.64,
				// int(7.14) = 7, 53-7-7 = 39, so LMX stays 33.
				LMX = Math.min(LMN, 53 - (int)(0.5 - MathLib.ln(C) / 0.69314718) - 7);

				if (LMX < 1) {
					ierr[0] = -1;
					System.out.print("\n\nGaus8 --- a and b are too nearly equal to allow normal integration.\nans is set to 0 and ierr[0] is set to -1.\n\n");
					if (err[0] < 0) {err[0] = 0;}
					return 0;
				}
			}
		}

		// Half the requested tolerance, floored at 2^-48; a zero err instead uses the square root
		// of about machine epsilon.
		double tol = Math.max(Math.abs(err[0]),MathLib.pow(2.0,-48))/2;
		if (err[0] == 0) {tol = Math.sqrt(2.22e-16);}
		
		double eps = tol;

		// YY holds a quarter of the current interval's width, so B2 is the rule over all of [a,b].
		YY[1] = (b - a) / 4.0;
		AA[1] = a;
		MM[1] = 1;
		int LEV = 1;

		double ALIST2 = AA[1] + 2.0 * YY[1];
		double H2 = 2.0 * YY[1];
		double B2 = H2 * (0.362683783378362*(f.evaluate(ALIST2-(x1*H2))+f.evaluate(ALIST2+(x1*H2)))+0.31370664587788727*(f.evaluate(ALIST2-(x2*H2))+f.evaluate(ALIST2+(x2*H2)))+(0.22238103445337448*(f.evaluate(ALIST2-(x3*H2))+f.evaluate(ALIST2+(x3*H2)))+0.10122853629037626*(f.evaluate(ALIST2-(x4*H2))+f.evaluate(ALIST2+(x4*H2)))));
		int K = 8;
		double FE = Math.abs(B2);

		double g = 0.5;

		while (true) {
			double ALIST1 = AA[LEV] + YY[LEV];
			double H1 = YY[LEV];
			double B1 = H1 * (0.362683783378362*(f.evaluate(ALIST1-(x1*H1))+f.evaluate(ALIST1+(x1*H1)))+0.31370664587788727*(f.evaluate(ALIST1-(x2*H1))+f.evaluate(ALIST1+(x2*H1)))+(0.22238103445337448*(f.evaluate(ALIST1-(x3*H1))+f.evaluate(ALIST1+(x3*H1)))+0.10122853629037626*(f.evaluate(ALIST1-(x4*H1))+f.evaluate(ALIST1+(x4*H1)))));
			double ALIST3 = AA[LEV] + 3.0 * YY[LEV];
			double H3 = YY[LEV];
			RR[LEV] = H3 * (0.362683783378362*(f.evaluate(ALIST3-(x1*H3))+f.evaluate(ALIST3+(x1*H3)))+0.31370664587788727*(f.evaluate(ALIST3-(x2*H3))+f.evaluate(ALIST3+(x2*H3)))+(0.22238103445337448*(f.evaluate(ALIST3-(x3*H3))+f.evaluate(ALIST3+(x3*H3)))+0.10122853629037626*(f.evaluate(ALIST3-(x4*H3))+f.evaluate(ALIST3+(x4*H3)))));

			K += 16;
			FE += Math.abs(B1) + Math.abs(RR[LEV]) - Math.abs(B2);
			
			double AREA1 = B1 + RR[LEV];
			// The two halves together are compared with the coarse estimate; per level eps halves
			// and g shrinks by the square root of 2.
			if (Math.abs(B2 - AREA1) * g - Math.max(eps * FE, tol * Math.abs(AREA1)) > 0) {
				// Past 5000 evaluations the depth is capped at 6.
				if (K > 5000) { LMX = 6; }
				if (LEV < LMX) {
					// subdivide the left half further
					LEV++;
					eps *= 0.5;
					g = g / SQ2;
					YY[LEV] = YY[LEV-1] * 0.5;
					MM[LEV] = -1;
					AA[LEV] = AA[LEV-1];
					B2 = B1;
					continue;
				}
				// Accepted at maximum depth despite failing the test.
				pastErr = 1;
			}
			BINF += B2 - AREA1;
			if (MM[LEV] <= 0) {
				// left half done, continue with the right half
				QQ[LEV] = AREA1;
				// The parent's right-half estimate becomes the coarse value for this sibling
				// interval.
				B2 = RR[LEV-1];
				MM[LEV] = 1;
				AA[LEV] += 4.0 * YY[LEV];
				continue;
			}
			// climb back up, adding up the finished halves
			double VR = AREA1;
			while (true) {
				if (LEV <= 1) {
					if (pastErr != 0 && Math.abs(BINF) > 2.0 * tol * FE) {
						ierr[0] = 2;
						System.out.print("\n\nans is probably insufficiently accurate.\n\n");
					}
					if (err[0] < 0) { err[0] = BINF; }
					return VR;
				}
				LEV--;
				eps *= 2.0;
				g *= SQ2;
				if (MM[LEV] <= 0) {
					QQ[LEV] = QQ[LEV+1] + VR;
					B2 = RR[LEV-1];
					MM[LEV] = 1;
					AA[LEV] += 4.0 * YY[LEV];
					break;
				}
				// A finished right half completes its parent, so the stored left sibling's area is
				// added and climbing continues.
				VR += QQ[LEV+1];
			}
		}
	}

	/**
	 * Returns the magnitude of the first value with the sign of the second
	 */
	private static double sign(double magnitude, double signSource) {
		if (signSource < 0) {
			return -Math.abs(magnitude);
		}
		return Math.abs(magnitude);
	}
}
