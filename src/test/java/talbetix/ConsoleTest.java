/*
 * Starts the MIDlet on a fresh store, checks that the console shows its y prompt, then evaluates a
 * chain of keyed expressions through Phone; values carry over from line to line, so the X, Ans and
 * Y1 checks depend on the lines before them.
 */
package talbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The start and the console's evaluation of what a user types. */
public class ConsoleTest {
	@Test
	public void startsOnThePromptAndComputes() throws Exception {
		Phone phone = Phone.start();
		assertEquals("1.0.0", phone.midlet.getAppProperty("MIDlet-Version"));
		assertSame(phone.console(), phone.current());
		assertEquals("y:", phone.console().editor.lines[0]);
		assertEquals("3", phone.eval("1", "+", "2"));
		assertEquals("0.125", phone.eval("2", "^", "-", "3"));
		assertEquals("0.001", phone.eval("1", "E", "-", "3"));
		assertEquals("6.2831853", phone.eval("2", "pi"));
		assertEquals("5.4365637", phone.eval("2", "e"));
		assertEquals("4", phone.eval("sqrt(", "1", "6", ")"));
		assertEquals("5", phone.eval("5", ">X"));
		assertEquals("10", phone.eval("X", "*", "2"));
		// Ans is the previous result, 10 from X*2 with X stored as 5, so Ans+1 gives 11.
		assertEquals("11", phone.eval("Ans", "+", "1"));
		assertEquals("1", phone.eval("Sin(", "pi", "/", "2", ")"));
		assertEquals("Error: Divide by zero!", phone.eval("1", "/", "0"));
		assertEquals("3", phone.eval("(", "1", "+", "2"));
		phone.type("Y1=").tap(Phone.SOFT2);
		phone.eval("X", "^", "2");
		assertEquals("9", phone.eval("Y1(", "3", ")"));
	}
}
