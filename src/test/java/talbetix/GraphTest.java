/*
 * Drives the graph screen by keys from a freshly started MIDlet and checks it through
 * GraphCanvas's public fields and painted pixels. One test traces, zooms and pans the default
 * function; the other defines Y1 = X^2 and Y2 = X+2, then finds an intersection, enters an X,
 * chooses a range, edits the settings and turns Y2 off.
 */
package talbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.GraphCanvas;

/** The graph screen and its menu, driven from the console as a user does. */
public class GraphTest {
	/** Whether the painted graph holds a pixel of that colour. */
	private static boolean drawsColour(GraphCanvas graph, int rgb) {
		// Paints into an off-screen image of the canvas size; only the low 24 bits are compared,
		// so the alpha byte from getRGB never blocks a match.
		Image image = Image.createImage(graph.getWidth(), graph.getHeight());
		graph.paint(image.getGraphics());
		int[] pixels = new int[graph.getWidth() * graph.getHeight()];
		image.getRGB(pixels, 0, graph.getWidth(), 0, 0, graph.getWidth(), graph.getHeight());
		for (int p : pixels) {
			if ((p & 0xffffff) == rgb) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void tracesZoomsAndShiftsTheDefaultFunction() throws Exception {
		Phone phone = Phone.start();
		GraphCanvas graph = phone.console().graphCanvas;
		phone.menu(1);
		assertSame(graph, phone.current());
		assertTrue("Y1 green", drawsColour(graph, 0x00ff00));
		double x = graph.cursorX;
		phone.hold(Phone.RIGHT, 300);
		assertTrue(graph.cursorX > x);
		// The cursor lies on the default function, 2 sin x + x/2, at whatever x the held Right key
		// reached.
		assertEquals(2 * Math.sin(graph.cursorX) + graph.cursorX / 2, graph.cursorY, 1e-9);
		double width = graph.maxX - graph.minX, height = graph.maxY - graph.minY;
		phone.hold(Phone.UP, 300);
		assertTrue(graph.maxX - graph.minX < width);
		assertTrue(graph.maxY - graph.minY < height);
		// FIRE: Zoom X, so Down widens X alone
		phone.tap(Phone.FIRE);
		height = graph.maxY - graph.minY;
		width = graph.maxX - graph.minX;
		phone.hold(Phone.DOWN, 300);
		assertTrue(graph.maxX - graph.minX > width);
		assertEquals(height, graph.maxY - graph.minY, 1e-12);
		double minX = graph.minX;
		phone.hold('6', 300);
		assertTrue(graph.minX > minX);
		phone.tap('5');
		// After '5', cursorX lies at the midpoint of minX and maxX.
		assertEquals(graph.cursorX, (graph.minX + graph.maxX) / 2, 1e-9);
	}

	@Test
	public void solvesUsesValuesAndZooms() throws Exception {
		Phone phone = Phone.start();
		GraphCanvas graph = phone.console().graphCanvas;
		phone.type("Y1=").tap(Phone.SOFT2).eval("X", "^", "2");
		phone.type("Y2=").eval("X", "+", "2");
		phone.menu(1);
		assertTrue("Y2 blue", drawsColour(graph, 0xb4b4ff));

		phone.tap(Phone.SOFT2);
		phone.select(1);
		phone.select(2);
		assertSame(graph, phone.current());
		// X^2 = X + 2 has the roots 2 and -1, so the search may land on either one.
		assertTrue(graph.cursorX + " on an intersection",
				Math.abs(graph.cursorX - 2) < 1e-6 || Math.abs(graph.cursorX + 1) < 1e-6);

		phone.tap(Phone.SOFT2);
		phone.select(1);
		phone.select(0);
		assertSame(phone.console(), phone.current());
		assertEquals("X=", phone.console().editor.text);
		phone.type("1").tap(Phone.FIRE);
		assertSame(graph, phone.current());
		assertEquals(1, graph.cursorX, 1e-12);
		// 3 is Y2 at X = 1 (1 + 2), not Y1's value of 1.
		assertEquals(3, graph.cursorY, 1e-12);

		phone.tap(Phone.SOFT2);
		phone.select(2);
		phone.select(0);
		assertSame(phone.console(), phone.current());
		// X now evaluates to 1, the cursor position entered above.
		assertEquals("1", phone.eval("X"));

		phone.menu(1);
		phone.tap(Phone.SOFT2);
		phone.select(3);
		phone.select(2);
		// The range chosen here spans X from 0 to 10.
		assertEquals(0, graph.minX, 0);
		assertEquals(10, graph.maxX, 0);

		phone.tap(Phone.SOFT2);
		phone.select(3);
		phone.select(5);
		((TextField) phone.item(0)).setString("3");
		((ChoiceGroup) phone.item(1)).setSelectedIndex(0, true);
		((TextField) phone.item(2)).setString("4");
		// an emptied field keeps its value
		((TextField) phone.item(6)).setString("");
		// maxY is taken before Done so the check after it can show that the emptied field left
		// maxY unchanged.
		double maxY = graph.maxY;
		phone.command("Done");
		assertSame(graph, phone.current());
		assertEquals(-3, graph.minX, 0);
		assertEquals(4, graph.maxX, 0);
		assertEquals(maxY, graph.maxY, 0);

		// Functions: Deactivate Y2
		phone.tap(Phone.SOFT2);
		phone.select(0);
		Form functions = (Form) phone.current();
		// Item 7 is Y2's toggle, and its text names the action it will take.
		StringItem y2 = (StringItem) functions.get(7);
		assertEquals("Deactivate", y2.getText());
		// The command goes straight to graph.commandAction with the item passed as the
		// Displayable.
		graph.commandAction(new Command("Select", Command.OK, 4), y2);
		assertFalse(graph.functionEnabled[1]);
		assertFalse("Y2 hidden", drawsColour(graph, 0xb4b4ff));
		// The form on display now shows Activate at the same index.
		assertEquals("Activate", ((StringItem) phone.item(7)).getText());
	}
}
