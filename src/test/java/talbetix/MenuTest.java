/*
 * Each test starts a fresh MIDlet and, through Phone, walks the main menu, the graph settings,
 * integral and settings forms, the history list and the console keys, checking the screen on
 * display and the canvases' fields after each step.
 */
package talbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import org.microemu.MIDletBridge;

import unnamed.GraphCanvas;
import unnamed.HistoryCanvas;

/** The main menu and the screens behind it, the history list and the console's editing keys. */
public class MenuTest {
	@Test
	public void mainMenuReachesEveryScreenAndExits() throws Exception {
		Phone phone = Phone.start();
		// SOFT1 on the console opens the main menu, and later selects in this test act on that
		// same list.
		phone.tap(Phone.SOFT1);
		List menu = (List) phone.current();
		assertEquals("Main Menu", menu.getTitle());
		phone.select(0);
		assertSame(phone.console(), phone.current());
		phone.menu(1);
		assertSame(phone.console().graphCanvas, phone.current());
		phone.tap(Phone.SOFT2);
		phone.select(4);
		// Entry 4 of the graph's menu leads back to the same List object, because the main menu is
		// built once and kept.
		assertSame(menu, phone.current());
		phone.select(2);
		assertEquals("Integral", ((Form) phone.current()).getTitle());
		// Cancel on each form returns to the main menu, so the next select acts on it again.
		phone.command("Cancel");
		phone.select(3);
		assertSame(phone.console().graphCanvas.settingsForm, phone.current());
		phone.command("Cancel");
		phone.select(5);
		assertEquals("Settings", ((Form) phone.current()).getTitle());
		phone.command("Cancel");
		phone.exit();
		// After Exit the emulator no longer reports this MIDlet as current.
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void graphSettingsApplyAndReset() throws Exception {
		Phone phone = Phone.start();
		GraphCanvas graph = phone.console().graphCanvas;
		int points = graph.pointCount;
		phone.menu(3);
		((TextField) phone.item(6)).setString("");
		((ChoiceGroup) phone.item(0)).setSelectedIndex(1, true);
		// With field 6 emptied, OK leaves the form on display and showAxes keeps its default 0, so
		// the axes choice made above is not yet in force.
		phone.command("OK");
		assertEquals(0, graph.showAxes);
		assertSame(graph.settingsForm, phone.current());
		((TextField) phone.item(6)).setString("50");
		((TextField) phone.item(7)).setString("");
		// Now field 6 holds 50 and field 7 is empty; this time the settings apply, the graph is
		// shown and the earlier axes choice takes effect.
		phone.command("OK");
		assertSame(graph, phone.current());
		assertEquals(50, graph.pointCount);
		assertEquals(1, graph.showAxes);
		phone.tap(Phone.SOFT2);
		phone.select(4);
		// The first select opens the main menu from the graph's menu, and the second picks Reset
		// Graph Settings.
		phone.select(4);
		assertSame(graph, phone.current());
		assertEquals(points, graph.pointCount);
		assertEquals(0, graph.showAxes);
		// The rebuilt form shows the default point count again, not the 50 typed before.
		assertEquals("" + points, ((TextField) graph.settingsForm.get(6)).getString());
	}

	@Test
	public void integralOfY1AndY2() throws Exception {
		Phone phone = Phone.start();
		phone.type("Y1=").tap(Phone.SOFT2).eval("X", "^", "2");
		phone.type("Y2=").eval("X", "+", "2");
		phone.menu(2);
		phone.command("Start");
		assertEquals("Start=", phone.console().editor.text);
		// FIRE evaluates Start=0 and brings the integral form back, so End is available for the
		// next command.
		phone.type("0").tap(Phone.FIRE);
		phone.command("End");
		phone.type("3").tap(Phone.FIRE);
		// The integral of X^2 from 0 to 3 is 27/3 = 9; item 3 is the Integral line.
		assertEquals("9", ((StringItem) phone.item(3)).getText());
		((ChoiceGroup) phone.item(0)).setSelectedIndex(1, true);
		phone.command("OK");
		// Y2 = X+2 over the same range gives 4.5 + 6 = 10.5, and End still reads 3, so the bounds
		// survive the rebuilt form.
		assertEquals("10.5", ((StringItem) phone.item(3)).getText());
		assertEquals("3", ((StringItem) phone.item(2)).getText());
	}

	@Test
	public void historyListPutsEntriesBack() throws Exception {
		Phone phone = Phone.start();
		// Up on the console opens the history list, still without entries on a fresh store, and
		// painting it must go through.
		phone.tap(Phone.UP);
		HistoryCanvas history = (HistoryCanvas) phone.current();
		history.paint(Image.createImage(history.getWidth(), history.getHeight()).getGraphics());
		phone.tap(Phone.FIRE, Phone.SOFT2);
		assertSame(phone.console(), phone.current());
		phone.eval("1", "+", "2");
		phone.eval("3", "*", "3");
		phone.tap(Phone.UP, Phone.UP);
		phone.tap(Phone.FIRE);
		assertSame(phone.console(), phone.current());
		// Reached with the second Up, FIRE puts the older expression 1+2 into the editor.
		assertEquals("1+2", phone.console().editor.text);
		phone.tap(Phone.UP, Phone.RIGHT, Phone.FIRE);
		// The 9 appended is the result of the newest entry, 3*3.
		assertEquals("1+29", phone.console().editor.text);
		phone.tap(Phone.UP, Phone.SOFT2);
		assertSame(phone.console(), phone.current());
		// SOFT2 leaves the history with the editor text unchanged.
		assertEquals("1+29", phone.console().editor.text);
	}

	@Test
	public void settingsChangeResultsPaletteAndKeys() throws Exception {
		Phone phone = Phone.start();
		phone.type("Y1=").tap(Phone.SOFT2).eval("X", "^", "2");
		phone.menu(5);
		// "Motorola Razr, V550, E1000, ...": soft keys -21 and -22, no clear key
		((ChoiceGroup) phone.item(0)).setSelectedIndex(7, true);
		((ChoiceGroup) phone.item(1)).setSelectedIndex(1, true);
		((ChoiceGroup) phone.item(2)).setSelectedIndex(1, true);
		((ChoiceGroup) phone.item(3)).setSelectedIndex(3, true);
		((TextField) phone.item(4)).setString("4");
		phone.command("OK");
		assertSame(phone.console(), phone.current());
		// In degrees Sin(90) is exactly 1, shown as Scientific at precision 4 as 1E0; 2 pi =
		// 6.2831853 becomes 6.283E0.
		assertEquals("1E0", phone.eval("Sin(", "9", "0", ")"));
		assertEquals("6.283E0", phone.eval("2", "pi"));
		assertEquals(1, phone.console().activePalette);
		// the right soft key deletes while the line holds text, then clears
		phone.type("1", "2").tap(-22);
		// The first -22 deletes the 2 from 12.
		assertEquals("1", phone.console().editor.text);
		phone.tap(-22);
		phone.tap(-22);
		assertEquals(0, phone.console().editor.position.y);
		Image image = Image.createImage(phone.console().getWidth(), phone.console().getHeight());
		phone.console().paint(image.getGraphics());
		int[] corner = new int[1];
		image.getRGB(corner, 0, 1, 0, 0, 1, 1);
		// The Light palette paints the top-left pixel white.
		assertEquals("light background", 0xffffff, corner[0] & 0xffffff);
		// the graph answers to the new soft keys without a restart, with its functions kept
		GraphCanvas graph = phone.console().graphCanvas;
		phone.tap(-21);
		phone.select(1);
		phone.tap(Phone.SOFT2);
		assertSame(graph, phone.current());
		phone.tap(-22);
		assertSame(List.class, phone.current().getClass());
		// Changing the model re-initialized the graph, yet Y1's text and both enabled flags are
		// kept.
		assertEquals("X^2", graph.functionTexts[0]);
		assertEquals("", graph.functionTexts[1]);
		assertTrue(graph.functionEnabled[0]);
		assertFalse(graph.functionEnabled[1]);
	}

	@Test
	public void consoleEditingKeys() throws Exception {
		Phone phone = Phone.start();
		// held, the 1 key moves on to the +-/ page's label, which gets Ans in front
		phone.hold('1', 1100);
		assertEquals("Ans+", phone.console().editor.text);
		phone.tap(Phone.SOFT2).type("1", "2").tap(Phone.LEFT).type("3");
		assertEquals("132", phone.console().editor.text);
		phone.tap(Phone.BACK_SPACE);
		assertEquals("12", phone.console().editor.text);
		phone.tap(Phone.SOFT2).type("Sin(").tap(Phone.BACK_SPACE, Phone.BACK_SPACE);
		assertEquals("", phone.console().editor.text);
		String before = phone.answer();
		phone.tap(Phone.FIRE);
		// FIRE on an empty line leaves the answer as it was and adds nothing to the history.
		assertEquals(before, phone.answer());
		assertEquals(0, phone.console().engine.historyCount);
	}
}
