package talbetix;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.CalcCanvas;

/**
 * Test helper: CalcMidlet started in MicroEmulator's headless host, driven as a user does, by keys
 * (and soft-key commands on the forms) sent to the screen on display.
 */
public final class Phone {
	/** MicroEmulator's key codes on the default device. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, BACK_SPACE = -8;
	/** The console's keypad pages 1 to 4, in keypad order (keys 1 to 9, *, 0, #), as CalcCanvas lists them. */
	private static final String[][] PAGES = {
		{"1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", "Ans"},
		{"+", "-", "*", "/", "^", "sqrt(", "E", "X", ">X", "(", "pi", ")"},
		{"Sin(", "Cos(", "Tan(", "Asin(", "Acos(", "Atan(", "Lg(", "Ln(", "Fac(", "Abs(", "sqrt(", "e^("},
		{"Y1=", "Y1(", "e", "Y2=", "Y2(", "%", ">Y", "Y", "Rand(", ">Z", "Z", "Part("}};
	private static final int[] KEYS = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
		Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND};

	public CalcMidlet midlet;

	/** Starts the MIDlet on a fresh in-memory record store. */
	public static Phone start() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "talbetix.CalcMidlet", "--propertiesjad", System.getProperty("jad")});
		return new Phone().attach();
	}

	/** Starts a new MIDlet on the same host and record store, as a user starting it again. */
	public Phone restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return new Phone().attach();
	}

	private Phone attach() throws Exception {
		midlet = (CalcMidlet) MIDletBridge.getCurrentMIDlet();
		sync();
		return this;
	}

	public CalcCanvas console() {
		return midlet.calcCanvas;
	}

	public Displayable current() {
		return midlet.display.getCurrent();
	}

	/** Waits until every event sent so far has been handled. */
	public void sync() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		midlet.display.callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(10, TimeUnit.SECONDS);
	}

	private static DisplayAccess screen() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses a key, holds it for a moment and releases it. */
	public Phone tap(int... keys) throws InterruptedException {
		for (int key : keys) {
			hold(key, 150);
		}
		return this;
	}

	public Phone hold(int key, int millis) throws InterruptedException {
		screen().keyPressed(key);
		sync();
		Thread.sleep(millis);
		screen().keyReleased(key);
		sync();
		return this;
	}

	/** Types keypad labels on the console: Down to the label's page, then its key. */
	public Phone type(String... labels) throws InterruptedException {
		for (String label : labels) {
			for (int page = 0; page < PAGES.length; page++) {
				int index = java.util.Arrays.asList(PAGES[page]).indexOf(label);
				if (index >= 0) {
					for (int i = 0; i < page; i++) {
						tap(DOWN);
					}
					tap(KEYS[index]);
					break;
				}
			}
		}
		return this;
	}

	/** Types the labels, presses FIRE and returns the console's answer. */
	public String eval(String... labels) throws InterruptedException {
		type(labels);
		tap(FIRE);
		return answer();
	}

	/** The newest result on the console, its wrapped lines joined. */
	public String answer() {
		String[] lines = console().editor.lines;
		int end = console().editor.position.y;
		while (end >= 0 && !lines[end].startsWith("t")) {
			end--;
		}
		String answer = "";
		for (int i = end; i >= 0 && lines[i].startsWith("t"); i--) {
			answer = lines[i].substring(1) + answer;
		}
		return answer;
	}

	/** Sends the command of that label on the screen on display, as its soft key does. */
	public void command(String label) throws Exception {
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (java.util.Vector<?>) commands.invoke(current())) {
			if (((Command) c).getLabel().equals(label)) {
				screen().commandAction((Command) c, current());
				sync();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	/** Item i of the Form on display. */
	public javax.microedition.lcdui.Item item(int i) {
		return ((javax.microedition.lcdui.Form) current()).get(i);
	}

	/** Selects Exit in the main menu on display and waits until the MIDlet has ended. */
	public void exit() throws InterruptedException {
		((javax.microedition.lcdui.List) current()).setSelectedIndex(6, true);
		screen().keyPressed(FIRE);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(100);
		}
	}

	/** Opens the main menu with the console's left soft key and selects an entry. */
	public void menu(int entry) throws InterruptedException {
		tap(SOFT1);
		select(entry);
	}

	/** Selects an entry of an IMPLICIT List on display. */
	public void select(int index) throws InterruptedException {
		((javax.microedition.lcdui.List) current()).setSelectedIndex(index, true);
		tap(FIRE);
	}
}
