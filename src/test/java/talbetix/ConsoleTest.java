package talbetix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConsoleTest {
	@Test
	public void smoke() throws Exception {
		Phone phone = Phone.start();
		assertEquals("3", phone.eval("1", "+", "2"));
		assertEquals("0.125", phone.eval("2", "^", "-", "3"));
		assertEquals("0.001", phone.eval("1", "E", "-", "3"));
		assertEquals("6.2831853", phone.eval("2", "pi"));
		assertEquals("5.4365637", phone.eval("2", "e"));
		assertEquals("4", phone.eval("sqrt(", "1", "6", ")"));
	}
}
