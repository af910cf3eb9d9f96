/*
 * Starts the calculator and routes the commands of its menus and forms. startApp puts up a splash,
 * builds the console and restores saved state before the console and graph are initialized, so
 * initialize sees the restored values. commandAction tells screens apart by object identity, so
 * each form built here is kept in a field until its command comes back. The engine and graph
 * canvas reached through calcCanvas are the state the forms read and write. save and load keep
 * that state in four record stores, each with one byte layout that is written and read in the same
 * field order.
 */
package talbetix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.CalcCanvas;
import unnamed.FunctionGrapher;
import unnamed.GraphCanvas;
import unnamed.SplashCanvas;

/**
 * The MIDlet: shows the splash while it loads the saved state, then the calculator console. It
 * holds the main menu, the settings and integral forms, and is the listener of the graph
 * settings form.
 */
public final class CalcMidlet extends MIDlet implements CommandListener {

	/**
	 * Set in startApp; the methods here that change screens go through it, so they cannot run
	 * before startApp.
	 */
	public Display display;
	/**
	 * commandAction compares commands with ==, so a screen counts as sending OK or Cancel only
	 * when it holds these very objects.
	 */
	public Command okCommand = new Command("OK", Command.OK, 1);
	public Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private Command startCommand = new Command("Start", Command.SCREEN, 2);
	private Command endCommand = new Command("End", Command.SCREEN, 3);
	public CalcCanvas calcCanvas;
	/**
	 * Built on first use and then reused, so it keeps its last selection between visits.
	 */
	private List mainMenu;
	/**
	 * Rebuilt each time they are shown; the fields hold the newest ones, which is what
	 * commandAction compares the Displayable against.
	 */
	private Form settingsForm, integralForm;
	private ChoiceGroup modelChoice, paletteChoice, angleChoice, formatChoice, functionChoice;
	private TextField precisionField;

	protected void startApp() {
		display = Display.getDisplay(this);
		SplashCanvas splash = new SplashCanvas(getAppProperty("MIDlet-Version"), 0);
		display.setCurrent(splash);
		splash.setProgress(10, "Starting");
		calcCanvas = new CalcCanvas();
		calcCanvas.setFullScreenMode(true);
		splash.setProgress(40, "Loading saved state");
		// Runs before the two initialize calls so they work from the restored values, e.g. the
		// phone model whose soft keys the graph takes; a part never saved keeps its defaults.
		load();
		splash.setProgress(70, "Preparing the graph");
		calcCanvas.initialize(this);
		calcCanvas.graphCanvas.initialize();
		splash.setProgress(100, "Done");
		calcCanvas.showHistory();
		calcCanvas.startYEntry();
		display.setCurrent(calcCanvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * The entry order is the numbering in commandAction's switch, 0 Calculator to 6 Exit, so
	 * inserting an entry means renumbering those cases.
	 */
	public void setMainMenuListToDisplay() {
		if (mainMenu == null) {
			mainMenu = new List("Main Menu", List.IMPLICIT, new String[] {"Calculator", "Graph", "Integral",
					"Graph Settings", "Reset Graph Settings", "Settings", "Exit"}, null);
			mainMenu.setCommandListener(this);
		}
		display.setCurrent(mainMenu);
	}

	public void setConsoleAsDisplay(boolean fullScreen) {
		calcCanvas.setFullScreenMode(fullScreen);
		display.setCurrent(calcCanvas);
	}

	public void showAlert(String title, String text) {
		Alert alert = new Alert(title, text, null, AlertType.INFO);
		// FOREVER keeps the alert until the user dismisses it; the screen that was current at the
		// call is shown after it.
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, display.getCurrent());
	}

	/** Shows the graph redrawn after its settings were applied. */
	public void refresh() {
		calcCanvas.showGraph();
	}

	/** Formats a number as the console formats results. */
	private String format(double value) {
		// value - value is 0 for any finite value but NaN for NaN and both infinities, e.g. 1e308
		// gives 0 while +Infinity gives NaN, so every non-finite value prints the error text;
		// finite values are rounded to engine.precision first.
		FunctionGrapher engine = calcCanvas.engine;
		// formatDouble needs a finite number
		return Double.isNaN(value - value) ? "Error: Not a number"
				: engine.formatDouble(engine.roundTo(value, engine.precision), engine.outputFormat, engine.precision);
	}

	/** The integral of Y1 or Y2 (engine.graphMode) from Start (engine.xMin) to End (engine.xMax). */
	public Form newIntegralForm() {
		FunctionGrapher engine = calcCanvas.engine;
		// Each call builds a new form and replaces integralForm and functionChoice, so
		// commandAction recognises only the newest one; the integral is computed once here, so new
		// values need a new form.
		integralForm = new Form("Integral");
		functionChoice = new ChoiceGroup("Function", Choice.EXCLUSIVE, new String[] {"Y1", "Y2"}, null);
		// engine.graphMode must be 0 or 1, the indexes of the two entries.
		functionChoice.setSelectedIndex(engine.graphMode, true);
		integralForm.append(functionChoice);
		integralForm.append(new StringItem("Start: ", format(engine.xMin)));
		integralForm.append(new StringItem("End: ", format(engine.xMax)));
		integralForm.append(new StringItem("Integral: ", format(engine.integrate())));
		integralForm.addCommand(okCommand);
		integralForm.addCommand(startCommand);
		integralForm.addCommand(endCommand);
		integralForm.addCommand(cancelCommand);
		integralForm.setCommandListener(this);
		return integralForm;
	}

	private Form newSettingsForm() {
		FunctionGrapher engine = calcCanvas.engine;
		settingsForm = new Form("Settings");
		// calcCanvas.phoneModel must index phoneModelNames; the same index picks the key codes
		// when the form is confirmed.
		modelChoice = new ChoiceGroup("Phone model", Choice.POPUP, calcCanvas.phoneModelNames, null);
		modelChoice.setSelectedIndex(calcCanvas.phoneModel, true);
		paletteChoice = new ChoiceGroup("Colors", Choice.POPUP, new String[] {"Dark", "Light"}, null);
		paletteChoice.setSelectedIndex(calcCanvas.activePalette, true);
		angleChoice = new ChoiceGroup("Angle unit", Choice.POPUP, new String[] {"Radians", "Degrees"}, null);
		// Any unit other than 'D' shows as Radians, and confirming then writes back 'R'.
		angleChoice.setSelectedIndex(engine.angleUnit == 'D' ? 1 : 0, true);
		formatChoice = new ChoiceGroup("Number format", Choice.POPUP,
				new String[] {"Plain", "Normal", "Normal *10^", "Scientific", "Scientific *10^"}, null);
		formatChoice.setSelectedIndex(engine.outputFormat, true);
		// At most two characters: the current precision must fit, or the TextField rejects its
		// initial text, and anything typed is held to two digits.
		precisionField = new TextField("Precision", "" + engine.precision, 2, TextField.NUMERIC);
		settingsForm.append(modelChoice);
		settingsForm.append(paletteChoice);
		settingsForm.append(angleChoice);
		settingsForm.append(formatChoice);
		settingsForm.append(precisionField);
		settingsForm.addCommand(okCommand);
		settingsForm.addCommand(cancelCommand);
		settingsForm.setCommandListener(this);
		return settingsForm;
	}

	public void commandAction(Command c, Displayable d) {
		FunctionGrapher engine = calcCanvas.engine;
		GraphCanvas graph = calcCanvas.graphCanvas;
		// Branch order matters: the integral form is checked before the shared Cancel so its
		// Cancel still records the chosen function, and Cancel is checked before the settings form
		// so cancelling applies nothing.
		if (d == mainMenu) {
			switch (mainMenu.getSelectedIndex()) {
			case 0:
				setConsoleAsDisplay(true);
				break;
			case 1:
				calcCanvas.showGraph();
				break;
			case 2:
				display.setCurrent(newIntegralForm());
				break;
			case 3:
				display.setCurrent(graph.settingsForm);
				break;
			case 4:
				// initialize rebuilds the samples and the settings form from the defaults
				graph.resetSettings();
				graph.initialize();
				// Ends on the redrawn graph rather than back on the menu.
				refresh();
				break;
			case 5:
				display.setCurrent(newSettingsForm());
				break;
			// Index 6 (Exit) and any other index end the MIDlet.
			default:
				notifyDestroyed();
			}
		} else if (d == integralForm) {
			// Runs for all four commands, so the selected function is kept even when the form is
			// cancelled.
			engine.graphMode = functionChoice.getSelectedIndex();
			if (c == okCommand) {
				// OK rebuilds the form so the integral is recomputed for the function just chosen,
				// e.g. switching Y1 to Y2 gives a new Integral value.
				display.setCurrent(newIntegralForm());
			} else if (c == cancelCommand) {
				setMainMenuListToDisplay();
			} else {
				// CalcCanvas.evaluate stores the value and shows the form again
				calcCanvas.showIntegralForm = true;
				// Only Start and End reach this branch; Start prefills Start= and any other
				// command prefills End=.
				calcCanvas.setInputText(c == startCommand ? "Start=" : "End=");
				setConsoleAsDisplay(true);
			}
		} else if (c == cancelCommand) {
			setMainMenuListToDisplay();
		} else if (d == settingsForm) {
			// setKeyCodes must run before graph.initialize so the graph picks up the new model's
			// keys.
			calcCanvas.phoneModel = modelChoice.getSelectedIndex();
			calcCanvas.setKeyCodes(calcCanvas.keyCodeTable[calcCanvas.phoneModel]);
			// the graph takes the model's soft keys in initialize
			graph.initialize();
			calcCanvas.activePalette = paletteChoice.getSelectedIndex();
			engine.angleUnit = angleChoice.getSelectedIndex() == 1 ? 'D' : 'R';
			engine.outputFormat = formatChoice.getSelectedIndex();
			// An empty field keeps the previous precision; otherwise the digits are parsed as an
			// int.
			if (precisionField.getString().length() != 0) {
				engine.precision = Integer.parseInt(precisionField.getString());
			}
			// Only the settings record is written here; its five values follow save's last branch
			// and record 8 in load.
			save(8);
			setConsoleAsDisplay(true);
		} else {
			// Any other screen whose command reaches here, the graph settings form per the class
			// comment, has its values applied by the graph; its Cancel was handled above.
			graph.applySettings();
		}
	}

	/**
	 * Saves one part of the state to the record store of its number: 5 the variables X Y Z, 6 the
	 * functions with their graph settings, 7 the history, 8 the settings form's values.
	 */
	public void save(int record) {
		FunctionGrapher engine = calcCanvas.engine;
		GraphCanvas graph = calcCanvas.graphCanvas;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Each layout below must be read back in load in the same order and with the same
			// types; changing one side alone shifts every later field.
			if (record == 5) {
				// One double per slot of engine.values; load reads that same count back, so the
				// array length must match between saving and loading.
				for (int i = 0; i < engine.values.length; i++) {
					out.writeDouble(engine.values[i]);
				}
			} else if (record == 6) {
				// Two functions, each written as its expression followed by its enabled flag.
				for (int i = 0; i < 2; i++) {
					out.writeUTF(engine.functionExpressions[i]);
					out.writeBoolean(graph.functionEnabled[i]);
				}
				// Nine ints in this order, matched one by one by load.
				int[] settings = {graph.showAxes, graph.showGrid, graph.showDerivative, graph.showTangent,
						graph.showMinMax, graph.navigateMode, graph.redrawMethod, graph.pointCount, graph.significantDigits};
				for (int i = 0; i < settings.length; i++) {
					out.writeInt(settings[i]);
				}
			} else if (record == 7) {
				out.writeInt(engine.historyIndex);
				out.writeInt(engine.historyCount);
				for (int i = 0; i < engine.historySize; i++) {
					// Null slots are written as empty strings, so load restores them as "" rather
					// than null.
					out.writeUTF(engine.historyExpressions[i] == null ? "" : engine.historyExpressions[i]);
					out.writeDouble(engine.historyResults[i]);
					out.writeUTF(engine.historyLabels[i] == null ? "" : engine.historyLabels[i]);
				}
			} else {
				// Any record number other than 5, 6 or 7 writes this settings layout, and its
				// store name still uses that number.
				out.writeInt(calcCanvas.phoneModel);
				out.writeInt(calcCanvas.activePalette);
				out.writeChar(engine.angleUnit);
				out.writeInt(engine.outputFormat);
				out.writeInt(engine.precision);
			}
			byte[] data = bytes.toByteArray();
			// One store per part, named Calc plus the number, e.g. Calc8; true creates it on the
			// first save.
			RecordStore store = RecordStore.openRecordStore("Calc" + record, true);
			// Each store holds a single record: the first save adds it as record 1, and every
			// later save overwrites record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// the state stays unsaved; the program goes on with what it has
		}
	}

	/** The saved record of a number, or null when there is none yet. */
	private DataInputStream open(int record) throws Exception {
		// Opening with create set makes an empty store for a part never saved, which then gives
		// null here.
		RecordStore store = RecordStore.openRecordStore("Calc" + record, true);
		// Only record 1 is read, the one save writes.
		byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
		store.closeRecordStore();
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/** Loads what save wrote; a part that was never saved keeps the defaults the classes set. */
	private void load() {
		FunctionGrapher engine = calcCanvas.engine;
		GraphCanvas graph = calcCanvas.graphCanvas;
		DataInputStream in;
		// A single exception ends the whole load, so every part after the failing one keeps its
		// defaults, and fields read before the failure keep their new values.
		try {
			if ((in = open(5)) != null) {
				for (int i = 0; i < engine.values.length; i++) {
					engine.values[i] = in.readDouble();
				}
			}
			if ((in = open(6)) != null) {
				for (int i = 0; i < 2; i++) {
					String expression = in.readUTF();
					// setFunction sets functionValid; an empty expression was never defined
					if (expression.length() != 0) {
						engine.setFunction(expression, i + 1);
					}
					// The flag is read even after an empty expression, which keeps the stream
					// aligned with what save wrote.
					graph.functionEnabled[i] = in.readBoolean();
				}
				graph.showAxes = in.readInt();
				graph.showGrid = in.readInt();
				graph.showDerivative = in.readInt();
				graph.showTangent = in.readInt();
				graph.showMinMax = in.readInt();
				graph.navigateMode = in.readInt();
				graph.redrawMethod = in.readInt();
				graph.pointCount = in.readInt();
				graph.significantDigits = in.readInt();
			}
			if ((in = open(7)) != null) {
				engine.historyIndex = in.readInt();
				engine.historyCount = in.readInt();
				for (int i = 0; i < engine.historySize; i++) {
					// Slots saved as null come back as empty strings.
					engine.historyExpressions[i] = in.readUTF();
					engine.historyResults[i] = in.readDouble();
					engine.historyLabels[i] = in.readUTF();
				}
			}
			if ((in = open(8)) != null) {
				calcCanvas.phoneModel = in.readInt();
				calcCanvas.activePalette = in.readInt();
				// readChar matches the writeChar in save, so the unit comes back as the character
				// stored, 'D' or 'R' as the settings form writes it.
				engine.angleUnit = in.readChar();
				engine.outputFormat = in.readInt();
				engine.precision = in.readInt();
			}
		} catch (Exception e) {
			// what could not be read keeps its default
		}
	}
}
