/*
 * Feeds strings to a FunctionGrapher as the console would and compares getFormattedResult output:
 * arithmetic with implicit multiplication and stored variables, the error messages, angle units
 * and output formats, and graph functions with their integral. JUnit builds a new test instance
 * per method, so each test gets a fresh engine, but the calls within one test share its variables
 * and settings and must keep their order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The expression rules under the console, through FunctionGrapher.setInput as CalcCanvas calls it. */
public class FunctionGrapherTest {
	private final FunctionGrapher engine = new FunctionGrapher();

	private String eval(String input) {
		engine.setInput(input);
		return engine.getFormattedResult();
	}

	@Test
	public void implicitMultiplicationConstantsAndVariables() {
		assertEquals("5", eval("5>X"));
		// Relies on X=5 stored by the line before: 2*5=10.
		assertEquals("10", eval("2X"));
		assertEquals("6.2831853", eval("2\u03c0"));
		// Adjacent parentheses multiply: 1*2.
		assertEquals("2", eval("(1)(2)"));
		assertEquals("-2", eval("-3+1"));
		assertEquals("7.3890561", eval("\u212f^(2)"));
		assertEquals("3", eval("\u221a(9)"));
		assertEquals("1", eval("7%3"));
		assertEquals("24", eval("Fac(4)"));
		assertEquals("3", eval("Part(3.7)"));
		assertEquals("2", eval("Lg(100)"));
		assertEquals("4", eval("Abs(-4)"));
		// Power is right-associative: 3^2=9, then 2^9=512.
		assertEquals("512", eval("2^3^2"));
		assertEquals("3", eval("3>Y"));
		// Uses Y=3 from the line before and stores 4 in Z.
		assertEquals("4", eval("Y+1>Z"));
	}

	@Test
	public void errorsUseParseErrorsMessages() {
		assertEquals("Error: Divide by zero!", eval("1/0"));
		assertEquals("Error: Undefined power (0^0)", eval("0^0"));
		assertEquals("Error: Sqrt of negative", eval("\u221a(-4)"));
		assertEquals("Error: Bad Ln", eval("Ln(0)"));
		assertEquals("Error: Invalid Asin argument", eval("Asin(2)"));
		assertEquals("Error: Bad start of expr.", eval("*2"));
		assertEquals("Error: Bad end of expr.", eval("2+"));
		assertEquals("Error: Bad Parenthesis", eval("1)"));
		assertEquals("Error: Error with *", eval("(*2)"));
		assertEquals("Error: Bad store (>) value", eval("2>Q"));
		// The result overflows to infinity and is reported as an error.
		assertEquals("Error: Infinity", eval("10^400"));
	}

	@Test
	public void anglesAndFormats() {
		engine.angleUnit = 'D';
		assertEquals("1", eval("Sin(90)"));
		assertEquals("45", eval("Atan(1)"));
		// Large values switch to E notation by default while 0.0015 stays plain.
		assertEquals("1.5E11", eval("150000000000"));
		assertEquals("0.0015", eval("0.0015"));
		engine.outputFormat = 2;
		assertEquals("1.5*10^11", eval("150000000000"));
		engine.outputFormat = 3;
		assertEquals("1.2345E4", eval("12345"));
		engine.outputFormat = 4;
		assertEquals("1.2345*10^4", eval("12345"));
		engine.outputFormat = 1;
		engine.precision = 4;
		// Precision 4 keeps four significant digits of 6.2831853.
		assertEquals("6.283", eval("2\u03c0"));
	}

	@Test
	public void graphFunctionsAndTheIntegral() {
		assertEquals("1X^2", eval("Y\u2081=X^2"));
		assertEquals("9", eval("Y\u2081(3)"));
		// Y₂ has not been defined yet.
		assertEquals("Error: Not a number", eval("Y\u2082(3)"));
		assertEquals("Error: Unpermitted character (>)", eval("Y\u2082=X>Y"));
		engine.xMin = 0;
		engine.xMax = 3;
		eval("Y\u2082=X+2");
		// Integral of X^2 over [0,3] is 27/3 = 9.
		assertEquals(9, engine.integrate(), 1e-9);
		engine.graphMode = 1;
		// 10.5 matches the integral of X+2 over [0,3], that is 4.5+6.
		assertEquals(10.5, engine.integrate(), 1e-9);
	}
}
