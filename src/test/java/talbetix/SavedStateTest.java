/*
 * Drives a Phone through a session that stores X, defines Y1 and Y2, edits settings and evaluates
 * 1+2, then restarts it on the same record store and checks that history, variables, functions,
 * graph settings and the angle choice come back; the second test checks what a first start shows.
 */
package talbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.FunctionGrapher;
import unnamed.GraphCanvas;

/** What survives an exit and a new start on the same record store. */
public class SavedStateTest {
	@Test
	public void stateSurvivesARestart() throws Exception {
		Phone phone = Phone.start();
		phone.eval("5", ">X");
		phone.type("Y1=").tap(Phone.SOFT2).eval("X", "^", "2");
		phone.type("Y2=").eval("X", "+", "2");
		phone.menu(3);
		((TextField) phone.item(6)).setString("50");
		phone.command("OK");
		phone.tap(Phone.SOFT2);
		phone.select(4);
		phone.select(5);
		((ChoiceGroup) phone.item(2)).setSelectedIndex(1, true);
		phone.command("OK");
		phone.eval("1", "+", "2");
		phone.tap(Phone.SOFT1);
		phone.exit();

		phone = phone.restart();
		FunctionGrapher engine = phone.console().engine;
		GraphCanvas graph = phone.console().graphCanvas;
		// Four matches the four eval calls made before the exit.
		assertEquals(4, engine.historyCount);
		assertTrue(phone.console().editor.lines[6].endsWith("1+2"));
		assertEquals("5", phone.eval("X"));
		// Sin(90) is 1 only in degrees, and a first start uses 'R', so the choice made before the
		// exit was restored.
		assertEquals("1", phone.eval("Sin(", "9", "0", ")"));
		assertEquals("X^2", engine.functionExpressions[0]);
		assertEquals("X+2", engine.functionExpressions[1]);
		assertTrue(graph.functionEnabled[0] && graph.functionEnabled[1]);
		assertEquals(50, graph.pointCount);
		assertEquals("50", ((TextField) graph.settingsForm.get(6)).getString());
		phone.menu(1);
		// Function 0 is X^2, so at X=4 it gives 16.
		assertEquals(16, graph.evaluate(4, 0), 0);
	}

	@Test
	public void aFirstStartKeepsTheDefaults() throws Exception {
		Phone phone = Phone.start();
		FunctionGrapher engine = phone.console().engine;
		assertEquals(0, engine.historyCount);
		assertEquals(0, engine.values[0], 0);
		assertEquals("2*Sin(X)+X/2", engine.functionExpressions[0]);
		assertEquals('R', engine.angleUnit);
		// With no saved state the point count equals the canvas width.
		assertEquals(phone.console().graphCanvas.getWidth(), phone.console().graphCanvas.pointCount);
	}
}
