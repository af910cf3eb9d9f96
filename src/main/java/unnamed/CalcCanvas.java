package unnamed;

import talbetix.CalcMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The main input screen to the calculator program.
 */
public final class CalcCanvas 
	extends Canvas implements Runnable
{
	/** Main display font */
	public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	{
		// Field initializers and this block run in textual order, so it must stay above fontHeight
		// and charWidth, which read the chosen font. Example: width 176 with an 8-pixel X gives 22
		// columns and keeps the medium font; width 96 with a 9-pixel X gives 10 and switches to
		// small.
		if(getWidth() / font.stringWidth("X") < 12) {
			// use the small font when fewer than twelve
			// characters fit to one line
			font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}}
	/** Thread used for blinking the cursor. 
	 */
	private Thread cursorThread = null;
	/** See: run(). */
	public Thread sequenceThread = null;
	/** See: run(). */
	private Thread scrollThread = null, 
	/** See: run(). */
	deleteThread = null;
	/** Width of this canvas */
	private int width = getWidth();
	/** Height of this canvas */
	private int height;
	/** Height of a row, column width, keypad menu width, 
	 * keypad height (calculated from the fontHeight). */
	private int fontHeight = font.getHeight(),
	charWidth = font.stringWidth("X") + 2,
	menuWidth = fontHeight + 2,
	keypadHeight = (fontHeight + 4)* 4, 
	keypadWidth = width,
	softkeyHeight = fontHeight + 2;
	/** Direction to move the cursor (1 is to the right, -1 to the left) */
	private int scrollDirection = 1, 
	/** Number of milliseconds until autoscrolling takes place */
	firstRepeatDelay = 400, 
	/** Number of milliseconds between scrolls when autoscrolling. */
	repeatInterval = 120, 
	/** Number of milliseconds between cursor blinks.*/
	blinkInterval = 400, 
	/** Index of the cursor in the input string */
	caret, 
	/** Saved keypad index */
	pendingIndex, 
	/** Current index for the keypad (set when a key is pressed). */
	keyIndex = -1, 
	/** Initial mode of the calculator (normal entry mode) */
	defaultMode = 1;
	/** Current mode of the calculator */
	public int mode = defaultMode, 
	/** Number of milliseconds before digit sequencing continues */
	sequenceDelay,
	/** Index of the phone model in keyCodeTable and phoneModelNames */
	phoneModel = 0;
	/** Text inserted by the current key sequence, and the text being inserted */
	private String typedText = "", pendingText;
	/** Visibility of cursor at a given time, see: startBlink(). */
	private boolean cursorVisible = true;
	/** True when the calculator is evaluating (used for disabling input). */
	private boolean evaluating = false, clearMode;
	public boolean showKeyLabels = false;
	private Point cursorPoint = new Point(0, 0), keypadOrigin = new Point(0, menuWidth);
	/* Textpositions of the opening and closing brackets */
	private int[] bracketPair = { -1, -1};
	/**
	 * Line width in characters; e.g. 176 / (8 + 2) = 17.
	 */
	public TextBuffer editor = new TextBuffer(200, width / charWidth);
	/** Expression evaluator */
	public FunctionGrapher engine = new FunctionGrapher();
	/** The midlet this canvas runs on */
	public CalcMidlet midlet;
	/** The codes of keys needed for certain commands */
	public int[] keyCodes;
	/** Number keypad characters */
	private char[] keypadChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#' };
	/** Names of the content categories */
	public String[] menuLabels = {"Prev", "Num", "+-/", "Fn(", "More"};
	/** Softkey commands */
	private String softkeyLeft, softkeyRight;
	/** Codes for certain commands, different for various phone models. */
	public int[][] keyCodeTable;
	public String[] phoneModelNames;
	/** Keypad labels for each mode */
	private String[][] keyLabels;
	/** The screen listing previous results */
	public HistoryCanvas historyScreen = new HistoryCanvas(this);
	public GraphCanvas graphCanvas = new GraphCanvas(this);
	public boolean openGraphPending = false;
	/** Color indexes */
	public int
	cBack = 0, cForeHlght = 1, cForeDirect = 2, 
	cForeInits = 3, cForeFn = 4, cForeSels = 5, cBorders = 6, 
	cGraphForeOpaque = 7, cGraphBackOpaque = 8,
	cGraphForeTransparent = 9, cGraphBackTransparent = 10,
	cPointers = 11, cKeypadBackInit = 12, cForeInitsFnToggle = 13, 
	cForeInitsFnIntegral = 14, cForeInitsYToggle = 15, cForeInitsY = 16, 
	cGraphX = 17, cGraphY = 18, cWarnings = 19,
	cReserved2 = 20, cTraceLines = 21, cTangent = 22, cDerivative = 23, cGraphY2 = 24;
	/** Default palette */
	public int defaultPalette = 0;
	/** Active palette */
	public int activePalette = defaultPalette;
	/** Color palette */
	public int[][][] palette;
	/** Shows the integral form after the next evaluation */
	public boolean showIntegralForm = false;
	/** Visible rows */
	public int visibleRows;
	/* Initializes key code defaults, phone model names, menu labels and palette color values. */
	private void initTables() {
		// Key codes for certain actions
		keyCodeTable = new int[][] {
				{ -6, -7, -8 },
				{ -6, -7, -1000 },
				{ -6, -7, -8 },
				{ -6, -7, -8 },
				{ -6, -7, -8 },
				{ -1, -4, -1000 },
				{ 105, 106, -1000 },
				{ -21, -22, -1000 },
				{ 21, 22, -1000 },
				{ -11, -1000, -1000 },
				{ -6, -7, -16 },
				{ -202, -203, -204 },
				{ -21, -22, -1000 },
				{ -20, -21, -1000 },
				{ -6, -7, -1000 },
				{ -6, -7, -1000 },
		};
		// Phone models
		phoneModelNames = new String[] { 
				"Sony Ericsson",
				"Nokia no del-key",
				"Nokia w/ del-key",
				"Samsung",
				"Samsung Z500",
				"Siemens (S-Gold)",
				"Siemens SF65",
				"Motorola Razr, V550, E1000, ...",
				"Motorola V300, V500, V525",
				"Motorola (Softkeys on top)",
				"LG U8290",
				"LG KG800",
				"Panasonic VS3",
				"iDEN",
				"iDEN ic902"};
		// The row index is the mode. Row 0 matches the "Prev" menu entry and holds one empty
		// label; rows 1 to 4 hold one label per keypad cell in keypadChars order. These rows must
		// stay aligned with menuLabels.
		keyLabels = new String[][] {
				// Direct Entry
				{ "" },
				// Numbers
				{ "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0" , "Ans" },
				// Arithmetic
				{ "+", "-", "*", "/", "^", (engine.constantSymbols[1] + "("), "E", "X", ">X", "(", engine.constantSymbols[0] + "", ")" },
				// Functions
				{ "Sin(", "Cos(", "Tan(", "Asin(", "Acos(", "Atan(", "Lg(", "Ln(", "Fac(", "Abs(", engine.constantSymbols[1] + "(", engine.constantSymbols[2] + "^(" },
				// Y manipulation
				{ "Y" + engine.constantSymbols[3]+"=", "Y"+engine.constantSymbols[3]+"(", engine.constantSymbols[2] + "", "Y"+engine.constantSymbols[4]+"=", "Y"+engine.constantSymbols[4]+"(", "%", ">Y", "Y", "Rand(", ">Z", "Z", "Part(" },				
		};
		// Set up the palette values
		palette = new int[][][] {
				{ { 0,0,0 },		{ 150,0,0 },	{ 255,255,255 },{ 255,255,153 }, {0,255,255},   {180,180,180},  {255,255,255},    { 0, 255, 0 }, 			{255, 0, 0 },   { 190, 190, 190 },  { 255, 255, 0 },  { 255, 255, 255 },   { 255, 0, 0 },   { 20, 20, 20 }, { 255, 255, 255 },         { 255, 255, 153 },  { 255, 255, 255 },   { 80, 80, 80 },    { 0, 255, 0 },   { 255, 0, 0 },    { 200, 200, 200 },{ 60, 60, 60 } ,   { 255, 150, 0 },   { 0, 255, 255 }, { 180, 180, 255 } },
				{ { 255,255,255 },  { 212,212,212 }, { 0,0,0 },      { 0,0,0 },       {180, 0, 0}, 	  {0,0,0},			{0,0,0},	      { 0,0,150 }, {0,0,100},	   { 0,0,0 },        { 180, 0, 0 },        { 180, 0, 0 },         { 180, 0, 0 }, {230, 230, 230}, { 0,0,0 },        { 0, 0, 0 },	       { 0, 0, 0 },		   { 180, 180, 180 },     { 0, 150, 0 },    { 255, 0, 0 },      { 200, 200, 200 },  { 200, 200, 200 }, { 255, 150, 0 },   { 80, 80, 255 }, { 0, 0, 255 },     },
		};
	}
	public final void setPaletteColor(Graphics g, int colorIndex)
	{
		// Each palette must hold an RGB triple for every colour index from 0 to 24.
		g.setColor(palette[activePalette][colorIndex][0], palette[activePalette][colorIndex][1], palette[activePalette][colorIndex][2]);}
	/** Adds a y{n}: -line to the entries. */
	public final void startYEntry()
	{
		editor.separator = 'y';
		editor.append(":");
		// drawInput and updateCursorPosition offset every input character from
		// editor.savedPosition, so the snapshot follows the ':' prompt.
		editor.snapshotPosition();
		moveCursorToEnd();}
	/** Takes the value of the input line and processes it, saves it, and appends it to the userinput. */
	public final void evaluate()
	{
		// Hides the cursor in paint and blocks key handling in keyPressed until the result is
		// appended.
		evaluating = true;
		// Read before newLine moves the buffer on.
		String expression = editor.lastEntry;
		editor.separator = 't';
		editor.newLine();
		engine.setInput(expression);
		engine.dumpState();
		if(engine.isNumber(engine.getFormattedResult())) {
			midlet.save(5);
			if(engine.getResult() == 1337) {
				midlet.display.vibrate(1337);
			}}
		editor.append(engine.getFormattedResult());
		evaluating = false;
		editor.newLine();
		startYEntry();
		repaint();
		engine.addHistory(expression, (!Double.isNaN(engine.getResult()) ? engine.getResult() : engine.historyResults[engine.historyIndex]), engine.getFormattedResult());
		midlet.save(7);
		if(engine.errors.code == 2) {
			midlet.save(6);
			// The first character of the message is a 1-based function digit: '1' gives index 0,
			// '2' gives 1.
			int fn = engine.errors.formatMessage().charAt(0) - '1';
			if(engine.functionValid[fn]) {
				graphCanvas.setFunction(engine.functionExpressions[fn], fn);
			}}
		if(expression.startsWith("X=")) {
			graphCanvas.cursorX = engine.getResult();
			graphCanvas.cursorY = graphCanvas.evaluate(graphCanvas.cursorX, graphCanvas.currentFunction);
			// A cursor outside the visible window makes the graph zoom around it.
			if(graphCanvas.cursorX < graphCanvas.minX ||
					graphCanvas.cursorX > graphCanvas.maxX ||
					graphCanvas.cursorY < graphCanvas.minY ||
					graphCanvas.cursorY > graphCanvas.maxY) {
				graphCanvas.zoomAroundCursor();
			}} else if(expression.startsWith("Y=")) {
				graphCanvas.zoomToValue(engine.getResult(), graphCanvas.currentFunction);	
			} else if(expression.startsWith("Start=")) {
				engine.xMin = engine.getResult();
			} else if(expression.startsWith("End=")) {
				engine.xMax = engine.getResult();
			} else if(engine.isYAssignment(expression)) {
				midlet.save(6);
			}
		// Both flags are used once and then cleared; a pending graph takes precedence over the
		// integral form.
		if(openGraphPending) {
			showGraph();
			openGraphPending = false;
		} else if(showIntegralForm) {
			midlet.display.setCurrent(midlet.newIntegralForm());
			showIntegralForm = false;
		}}	
	/** Encode a string input into machine format */
	public final String encodeInput(String text) {
		String encoded = "";
		// A character matching none of constantSymbols is copied once the last symbol has been
		// compared. Symbols 2 to 4 map to fixed characters; the rest map to constantReplacements.
		for(int i = 0; i < text.length(); i++) {
			for(int j = 0; j < engine.constantSymbols.length; j++) {
				if(text.charAt(i) == engine.constantSymbols[j]){
					if(j == 2) {
						encoded += 'e';
					} else if(j == 3) {
						encoded += '1';
					} else if(j == 4) {
						encoded += '2';
					} else {
						encoded += engine.constantReplacements[j];
					}
					break;
				} else if(j == engine.constantSymbols.length - 1) {
					encoded += text.charAt(i);
					break;
				}}}
		return encoded;}
	/** Adds an entry to the input, input preceded by the : character, an 
	 * answer to it immediately afterwards.
	 * @param yEntry The entry to the input list. */
	public final void addHistoryEntry(String inputEntry, String yEntry) {
		editor.separator = 'y';
		editor.append(inputEntry);
		editor.newLine();
		editor.separator = 't';
		editor.append(yEntry);
		editor.newLine();}
	/** Adds the stored history to the display */
	public final void showHistory() {
		for(int i = 0; i < engine.historyCount; i++) {
			// Lists the oldest stored entry first; historyIndex holds the newest slot. Example:
			// size 10, count 3, index 5 gives slots 3, 4, 5. Adding historySize keeps the sum
			// non-negative when the count exceeds the index.
			int index = (i+engine.historyIndex-engine.historyCount+engine.historySize+1) % engine.historySize;
			addHistoryEntry(":" + engine.historyExpressions[index], engine.historyLabels[index]);
		}}
	/** Initializes all of the user interface variables */
	public final void initialize(CalcMidlet midlet) {
		initTables();
		this.height = getHeight();
		this.visibleRows = height / fontHeight;
		this.midlet = midlet;
		// set the milliseconds needed before cycling characters on numeric keypad
		sequenceDelay = 700;
		moveCursorToEnd();
		startBlink();
		keypadOrigin = new Point(0, 0);
		// Replaces the field defaults: the menu column fits " Menu ", and the keypad gets one row
		// height per menu label, e.g. 16 * 5 = 80.
		menuWidth = font.stringWidth(" Menu ") + 2;
		keypadWidth = width - menuWidth;
		keypadHeight = fontHeight * menuLabels.length;
		// load the key codes of the selected phone model
		setKeyCodes(keyCodeTable[phoneModel]);
		graphCanvas.setFullScreenMode(true);}
	public final void setInputText(String text) {
		editor.text = text;
		moveCursorToEnd();}
	public final void showGraph() {
		graphCanvas.setFullScreenMode(true);
		graphCanvas.centerMode = false;
		midlet.display.setCurrent(graphCanvas);
		graphCanvas.startRedraw();}
	private void drawToken(String s, Graphics g, int x, int y) {
		if(s.length() != 1) {
			if(s.compareTo(engine.constantSymbols[2]+"^") == 0) {
				// draw the exponential as e^
				g.drawString("e^", x, y+1, g.TOP | g.HCENTER);
			}else if(s.length() >= 1 && s.charAt(0) == '>') {
				drawArrowSymbol(g, x-charWidth-2, y);
				g.drawString(s.charAt(1) + "", x-2, y+1, g.TOP | g.LEFT);
			}else if(s.length() > 1 && s.charAt(1) == engine.constantSymbols[3]) {
				// first function
				g.drawString("Y1" + s.substring(2,s.length()), x, y, g.TOP | g.HCENTER);
			}else if(s.length() > 1 && s.charAt(1) == engine.constantSymbols[4]) {
				// second function
				g.drawString("Y2" + s.substring(2,s.length()), x, y, g.TOP | g.HCENTER);
			}else{
				// draw like a normal string
				g.drawString(s, x, y, g.TOP | g.HCENTER);
			}}else if(s.length() == 1) {
				if(s.charAt(0) == engine.constantSymbols[0]) {
					// draw a pi symbol
					drawPiSymbol(g, x-font.charWidth('X')/2, y);
				}else if(s.charAt(0) == engine.constantSymbols[1]) {
					// draw a square root symbol
					drawRootSymbol(g, x-font.charWidth('X')/2, y);
				}else if(s.charAt(0) == engine.constantSymbols[2]) {
					// draw the constant as e
					g.drawString("e", x, y+1, g.TOP | g.HCENTER);
				}else{
					g.drawString(s, x, y+1, g.TOP | g.HCENTER);}}}
	private void drawPiSymbol(Graphics g, int x, int y) {
		int fontOffset = fontHeight - font.getBaselinePosition();
		double capRatio = 1.0 / 6, inset = 0.2;
		int w = font.stringWidth("X");
		// The legs are inset by 0.2 of the glyph width, and the bar sits one sixth into the area
		// above the descent. Example: w 8 puts the legs at x+1 and x+6.
		g.drawLine(x+(int)(w*inset), y+(fontHeight-fontOffset), x+(int)(w*inset), y+(int)(fontOffset + (fontHeight - fontOffset) * capRatio));
		g.drawLine(x+(int)(w-inset*w), y+fontHeight-fontOffset, x+(int)(w-inset*w), y+(int)(fontOffset + (fontHeight - fontOffset) * capRatio));
		g.drawLine(x, y+(int)(fontOffset + (fontHeight - fontOffset) * capRatio), x+w, y+(int)(fontOffset + (fontHeight - fontOffset) * capRatio));}
	private void drawRootSymbol(Graphics g, int x, int y) {
		int fontOffset = (fontHeight - font.getBaselinePosition()) / 2;
		double tickRatio = 2.0 / 3, stemRatio = 0.5;
		int w = font.stringWidth("X");
		// Draws a tick from two thirds down to the bottom at half width, then a stem up, then a
		// bar to the right edge.
		g.drawLine(x, y-1+fontOffset+(int)((fontHeight - 2 * fontOffset) * tickRatio), x+(int)(w*stemRatio), y-1+fontHeight-fontOffset);
		g.drawLine(x+(int)(w*stemRatio), y-1+fontHeight-fontOffset, x+(int)(w*stemRatio), y-1+fontOffset);
		g.drawLine(x+(int)(w*stemRatio), y-1+fontOffset, x+w, y-1+fontOffset);}
	private void drawArrowSymbol(Graphics g, int x, int y) {
		int w = font.stringWidth("X");
		g.drawLine(x, y+fontHeight/2, x+w, y+fontHeight/2);
		g.drawLine(x+w, y+fontHeight/2, x+w-fontHeight/5, y+fontHeight/2-fontHeight/5);
		g.drawLine(x+w, y+fontHeight/2, x+w-fontHeight/5, y+fontHeight/2+fontHeight/5);}
	private void drawChar(char c, Graphics g, int x, int y) {
		if(c == engine.constantSymbols[0]) {
			// draw a pi symbol
			drawPiSymbol(g, x+(charWidth - font.stringWidth("X")) / 2 - 1, y);
		}else if(c == engine.constantSymbols[1]) {
			// draw a square root symbol
			drawRootSymbol(g, x+(charWidth - font.stringWidth("X")) / 2 - 1, y);
		}else if(c == engine.constantSymbols[2]) {
			// draw the constant as e
			g.drawString("e", x + (charWidth - font.stringWidth("e")) / 2, y, g.LEFT | g.TOP);
		}else if(c == '>') {
			drawArrowSymbol(g, x+(charWidth - font.stringWidth("X")) / 2 - 1, y);
		}else if(c == engine.constantSymbols[3]) {
			// first function
			g.drawString("1", x + (charWidth - font.stringWidth(c+"")) / 2, y, g.LEFT | g.TOP);
		}else if(c == engine.constantSymbols[4]) {
			// second function
			g.drawString("2", x + (charWidth - font.stringWidth(c+"")) / 2, y, g.LEFT | g.TOP);
		}else{		
			// draw like a normal character
			g.drawString(c + "", x + (charWidth - font.stringWidth(c+"")) / 2, y, g.LEFT | g.TOP);}}
	private void drawHistory(Graphics g) {
		// Only the last visibleRows + 1 lines up to the current one are drawn; y is absolute and
		// paint translates it.
		for(int i = Math.max(0, editor.position.y-visibleRows); i < editor.position.y+1; i++) {
			if(editor.lines[i].startsWith("y")) {
				// input statement
				setPaletteColor(g, cForeInits);
			}else if(editor.lines[i].startsWith("t")) {
				// result
				setPaletteColor(g, cForeFn);
			}
			// Starts at 1 to skip the separator that marks each line as input ('y') or result
			// ('t').
			for(int j = 1; j < editor.lines[i].length(); j++) {
				drawChar(editor.lines[i].charAt(j), g, 1+(j-1)*charWidth, i*fontHeight);
			}}}
	private int findMatchingBracket(char direction, int cursor) {
		if(direction == ')') {
			int brackets = 1;
			// The bracket at cursor is counted up front (1, or -1 below) and the scan starts
			// beside it. A character other than a bracket returns -1.
			for(int i = cursor-1; i >= 0; i--) {
				if(editor.text.charAt(i) == ')')
					brackets++;
				else if(editor.text.charAt(i) == '(')
					brackets--;
				if(brackets == 0)
					return i;}
		}else if(direction == '(') {
			int brackets = -1;
			for(int i = cursor+1; i < editor.text.length(); i++) {
				if(editor.text.charAt(i) == ')')
					brackets++;
				else if(editor.text.charAt(i) == '(')
					brackets--;
				if(brackets == 0)
					return i;}}
		return -1;}
	private void drawInput(Graphics g) {
		for(int i = 0; i < editor.text.length(); i++) {
			// highlight the bracket pair at the cursor and mark unmatched brackets
			if((i == bracketPair[0] && bracketPair[1] != -1) || (i == bracketPair[1] && bracketPair[0] != -1))
				setPaletteColor(g, cGraphY);
			else
				if((i != bracketPair[0] && i != bracketPair[1]) && (editor.text.charAt(i) != '(' || findMatchingBracket(editor.text.charAt(i), i) != -1) &&
						(editor.text.charAt(i) != ')' || findMatchingBracket(editor.text.charAt(i), i) != -1)) 
					setPaletteColor(g, cForeInits);
				else
					setPaletteColor(g, cWarnings);
			// Input wraps at editor.lineWidth, counting from savedPosition. Example: lineWidth 17,
			// savedPosition (1, 5) and i = 20 land in column 4 of row 6.
			drawChar(editor.text.charAt(i), g, 1+((editor.savedPosition.x+i)%editor.lineWidth) * charWidth, (editor.savedPosition.y+(editor.savedPosition.x+i)/editor.lineWidth) * fontHeight);}}
	private void drawCursor(Graphics g, int x, int y) {
		setPaletteColor(g, cForeInits);
		g.drawLine(x, y, x, y + fontHeight - 2);
	}
	private void drawMenuBar(Graphics g) {
		// A column of menu entries on the right edge
		g.setColor(palette[activePalette][cForeHlght][0], palette[activePalette][cForeHlght][1], palette[activePalette][cForeHlght][2]);
		g.fillRect(width-menuWidth, 0, menuWidth, keypadHeight);
		g.setColor(palette[activePalette][cBack][0], palette[activePalette][cBack][1], palette[activePalette][cBack][2]);
		g.fillRect(width-menuWidth, keypadHeight/menuLabels.length*mode, menuWidth, keypadHeight/menuLabels.length);
		for(int i = 0; i < menuLabels.length; i++) {
			setPaletteColor(g, cBorders);
			if(i < menuLabels.length - 1) {
				g.drawRect(width-menuWidth, keypadHeight/menuLabels.length*i, menuWidth, keypadHeight/menuLabels.length);}
			if(i == mode) {
				setPaletteColor(g, cForeSels);
			}else{
				setPaletteColor(g, cForeDirect);}
			g.drawString(menuLabels[i], width-menuWidth+menuWidth/2, keypadHeight/menuLabels.length*i, Graphics.HCENTER | Graphics.TOP);}
		setPaletteColor(g, cBorders);
		g.drawRect(width - menuWidth, 0, menuWidth - 1, keypadHeight);}
	private void drawKeypad(Graphics g) {
		setPaletteColor(g, cForeInitsFnToggle);
		g.fillRect(keypadOrigin.x, keypadOrigin.y, keypadWidth, keypadHeight);
		// Show what key is currently pressed
		// If this is a known key, show what has been selected to be the current entry and the future ones
		if(sequenceThread != null || keyIndex >= 0 && keyIndex < 12) {
			setPaletteColor(g, cForeHlght);
			// Cell i sits in column i % 3 and row i / 3 of a 3 by 4 grid; index 10, the 0 key, is
			// column 1, row 3.
			g.fillRect(keypadOrigin.x + (sequenceThread != null ? pendingIndex : keyIndex) % 3 * keypadWidth / 3, keypadOrigin.y + (sequenceThread != null ? pendingIndex : keyIndex) / 3 * keypadHeight / 4, keypadWidth / 3 + 1, keypadHeight / 4 + 1);}
		setPaletteColor(g, cBorders);
		g.drawRect(keypadOrigin.x, keypadOrigin.y, keypadWidth, keypadHeight);
		for(int i = 0; i < 5; i++) {
			g.drawLine(keypadOrigin.x, keypadOrigin.y + i*keypadHeight/4, keypadOrigin.x + keypadWidth, keypadOrigin.y + i*keypadHeight/4);
		}for(int i = 0; i < 4; i++) {
			g.drawLine(keypadOrigin.x + i*keypadWidth/3, keypadOrigin.y, keypadOrigin.x + i*keypadWidth/3, keypadOrigin.y + keypadHeight);}
		g.setFont(font);
		if(showKeyLabels) {
			setPaletteColor(g, cForeInitsFnIntegral);
			for(int i = 0; i < keypadChars.length; i++) {
				g.drawString(keypadChars[i] + "", keypadOrigin.x + 3 + i % 3 * keypadWidth / 3, keypadOrigin.y + i / 3 * keypadHeight / 4, Graphics.TOP | Graphics.LEFT);}}
		// Draw the menu's icons on top, shift them to the right if key labels are to be shown
		setPaletteColor(g, cForeInitsYToggle);
		for(int i = 0; i < keypadChars.length && i < keyLabels[mode].length; i++) {
			// textBefore drops everything from the first '(', so "Sin(" shows "Sin", while a label
			// that is just "(" keeps it. With key labels shown, the token shifts right by half the
			// width of "1 ".
			drawToken(textBefore(keyLabels[mode][i], '('), g, keypadOrigin.x + keypadWidth / 3 / 2 + i % 3 * (keypadWidth/3) + (showKeyLabels ? font.stringWidth("1 ") / 2 : 0), 1+keypadOrigin.y + keypadHeight / 4 / 2 + i / 3 * (keypadHeight / 4) - fontHeight / 2);}}	
	private void drawSoftkeys(Graphics g) {
		g.setColor(palette[activePalette][cForeHlght][0], palette[activePalette][cForeHlght][1], palette[activePalette][cForeHlght][2]);
		g.fillRect(0, height - softkeyHeight, width, softkeyHeight);
		g.setColor(palette[activePalette][cBorders][0], palette[activePalette][cBorders][1], palette[activePalette][cBorders][2]);
		g.drawLine(0, height - softkeyHeight, width, height-softkeyHeight);
		g.setColor(palette[activePalette][cForeDirect][0], palette[activePalette][cForeDirect][1], palette[activePalette][cForeDirect][2]);
		g.drawString(softkeyLeft, 0, height, Graphics.LEFT | Graphics.BOTTOM);
		// Without a clear key an empty line shows "Clear ", because the delete key then clears it.
		g.drawString((clearMode || editor.text.length() != 0) ? softkeyRight : "Clear ", width, height, Graphics.RIGHT | Graphics.BOTTOM);
		g.drawString("Enter", width/2, height, Graphics.BOTTOM | Graphics.HCENTER);}
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public final void paint(Graphics g) {
		// Scrolls the text so the last input row ends two rows of fontHeight + 2 above the bottom,
		// clear of the softkey bar. Example: height 208, fontHeight 16, input ending on row 12
		// gives 208 - 36 - 192 = -20.
		int offset = height - 2*(fontHeight+2) - (editor.savedPosition.y+(editor.text.length()+editor.savedPosition.x)/editor.lineWidth)*fontHeight;
		g.setFont(font);
		setPaletteColor(g, cBack);
		g.fillRect(0, 0, width, height);
		g.translate(0, offset);
		drawHistory(g);
		drawInput(g);
		if(cursorVisible && !evaluating) {
			drawCursor(g, cursorPoint.x * charWidth, cursorPoint.y * fontHeight + 1);}
		g.translate(0, -offset);
		drawMenuBar(g);
		if(mode != 1) {
			drawKeypad(g);}
		drawSoftkeys(g);}
	/** Clears the input line, keeping the part up to an '=' if something follows it. */
	private void clearInput() {
		openGraphPending = false;
		// Clearing an already empty line replaces the whole buffer, dropping the shown history,
		// then starts a fresh prompt.
		if(editor.text.length() == 0)  {
			editor = new TextBuffer(200, width / charWidth);
			startYEntry();}
		else {
			// "Y1=abc" becomes "Y1="; "abc=" and text without '=' become empty.
			editor.text = editor.text.indexOf('=') != -1 &&
			editor.text.indexOf('=') != editor.text.length()-1 ?
					editor.text.substring(0, editor.text.indexOf('=') + 1) : "";}
		moveCursorToEnd();
		repaint();}
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	public final void keyPressed(int keyCode) {
		// Set once a key is consumed, so the fallback block further down does not act on it too.
		boolean keyHandled = false;
		// Any new press ends a running digit sequence and keeps whatever label it last inserted.
		stopSequence();
		if(!evaluating) {
			if(mode != defaultMode) {
				// In keypad modes keys 2 and 8 stay digits even where they also report UP or DOWN;
				// other UP and DOWN keys fall through to mode switching.
				if((getGameAction(keyCode) != Canvas.DOWN || keyCode == Canvas.KEY_NUM8) &&
						(getGameAction(keyCode) != Canvas.UP || keyCode == Canvas.KEY_NUM2)) {
					// digit key is pressed
					if(keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
						keyIndex = keyCode - Canvas.KEY_NUM1;
						keyHandled = true;
					}else if(keyCode == Canvas.KEY_STAR) {
						keyIndex = 9;
						keyHandled = true;
					}else if(keyCode == Canvas.KEY_NUM0) {
						keyIndex = 10;
						keyHandled = true;
					}else if(keyCode == Canvas.KEY_POUND) {
						keyIndex = 11;
						keyHandled = true;
					}else if(getGameAction(keyCode) == Canvas.LEFT || getGameAction(keyCode) == Canvas.FIRE) {
						showKeyLabels = true;
						// The menu key is left out so the fallback below can still open the main
						// menu.
						repaint();}else if(keyCode != keyCodes[0]) {
							// other keys reset the mode
							resetMode();}}
			}else if(isDigitKey(keyCode)) {
				// In the default mode a digit starts the cycling sequence instead of inserting one
				// label.
				pendingIndex = keyToIndex(keyCode);
				startSequence();
				// With a clear key, keyCodes[2] deletes and keyCodes[1] clears through the
				// fallback below. Without one, keyCodes[1] deletes, or clears an empty line.
				keyHandled = true;}else if((clearMode && keyCode == keyCodes[2]) || (!clearMode && keyCode == keyCodes[1])) {
					// consumed here, so the fallback below does not start a second delete thread
					keyHandled = true;
					// an empty line is cleared, otherwise characters are deleted
					if(editor.text.length() <= 0 && !clearMode) {
						clearInput();}else{
							startDelete();}}else if(getGameAction(keyCode) == Canvas.LEFT) {
							// move the cursor left
							startScroll(-1);}else if(getGameAction(keyCode) == Canvas.RIGHT) {
								// move the cursor right
								startScroll(1);}else if(getGameAction(keyCode) == Canvas.FIRE) {
									// enter key
									submit();}
			// see if the event was not handled	
			if(!keyHandled) {
				if(getGameAction(keyCode) == Canvas.DOWN) {
					nextMode();}else if(getGameAction(keyCode) == Canvas.UP) {
						// mode previous
						previousMode();}else if(keyCode == keyCodes[1] && clearMode) {
							clearInput();
							moveCursorToEnd();}else if(keyCode == keyCodes[0]) {
								midlet.setMainMenuListToDisplay();}else if(keyCode == keyCodes[1]) {
									startDelete();}}}
		repaint();}
	/**
	 * On an empty line a leading '+', '/', '*', '^' or '>' gets "Ans" in front, so "+" becomes
	 * "Ans+"; '-' is left alone.
	 */
	private String prefixAns(String text) {
		if(editor.text.length() == 0 && text.length() > 0 && (text.charAt(0) == '+' || text.charAt(0) == '/' || text.charAt(0) == '*' || text.charAt(0) == '^' || text.charAt(0) == '>'))
			text = "Ans" + text;
		return text;}
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	public final void keyReleased(int keyCode) {
		stopSequence();
		if(showKeyLabels
				) {
			showKeyLabels = false;
			repaint();}
		// Only left and right keys that are not keypad keys stop the scroll.
		if((getGameAction(keyCode) == Canvas.LEFT || getGameAction(keyCode) == Canvas.RIGHT) && keyToIndex(keyCode) == -1000) {
			stopScroll();}else if (keyCode == keyCodes[2] || keyCode == keyCodes[1]) {
				stopDelete();}else if (keyToIndex(keyCode) >= 0 && keyToIndex(keyCode) < 12 && isDigitKey(keyCode)) {
					if(!evaluating &&
							mode != defaultMode &&
							(getGameAction(keyCode) != Canvas.DOWN || keyCode == Canvas.KEY_NUM8) &&
							(getGameAction(keyCode) != Canvas.UP || keyCode == Canvas.KEY_NUM2)) {
						// This bound also covers mode 0, whose row has a single label.
						if(keyIndex < keyLabels[mode].length && keyIndex >= 0) {						
							String entry = prefixAns(keyLabels[mode][keyIndex]);
							// See if we need to use the default assigned function for y
							insertText(engine.isYAssignment(entry) ? 
									(entry + engine.functionExpressions[entry.charAt(1) - engine.constantSymbols[3]]) : 
										entry);}
						if(keyCode != keyCodes[0]) {
							resetMode();}}
					keyIndex = -1;}
		repaint();}
	private void showHistoryList() {
		String[] labels = new String[engine.historyCount];
		double[] results = new double[engine.historyCount];
		for(int i = 0; i < engine.historyCount; i++) {
			int index = (i+engine.historyIndex-engine.historyCount+engine.historySize+1) % engine.historySize;
			labels[i] = engine.historyExpressions[index];
			// Only labels starting with a digit or '-' pass their stored number; any other label
			// gets NaN.
			results[i] = FunctionGrapher.isDigit(engine.historyLabels[index].charAt(0)) || engine.historyLabels[index].charAt(0) == '-' ? engine.historyResults[index] : Double.NaN;
		}
		historyScreen = new HistoryCanvas(this);
		historyScreen.setFullScreenMode(true);
		historyScreen.setEntries(labels, results);
		midlet.display.setCurrent(historyScreen);}
	/** Inserts a string into the input at the current position and advances the position accordingly. 
	 * @param text String to be inserted. */
	public final void insertText(String text) {
		editor.insert(text, caret);
		for(int i = 0; i < text.length(); i++) {
			caret++;
		}
		updateCursorPosition();}
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {		
		// One Runnable serves four threads. Each loop runs only while its field still refers to
		// the current thread. Once a stop method nulls or replaces that field, the thread falls
		// through the remaining loops, whose fields name other threads, and ends.
		Thread thisThread = Thread.currentThread();
		// An interrupt is swallowed here and the loop re-checks the field, so stopping the blink
		// needs the field cleared as well as an interrupt.
		while(cursorThread == thisThread) {
			try {
				Thread.sleep(blinkInterval);
				cursorVisible = !cursorVisible;
				repaint();
			}catch(InterruptedException ie) {}}
		try {
			int autoRepeat = 0;
			// Each pass steps the held key through modes 1 to 4. Each step replaces the previous
			// label at the caret with the label of the same key in the next mode, and this repeats
			// until stopSequence clears the field.
			while(sequenceThread == thisThread) {	
				int[] cycle = new int[] { 1,2,3,4 };
				for(int j = 0; j < cycle.length && sequenceThread == thisThread; j++) {
					// delete the string that was added
					for(int i = 0; i < typedText.length(); i++) {
						editor.delete(caret-1,1);
						caret--;}
					// add the value to the input, a Y assignment gets the first function appended
					pendingText = prefixAns(keyLabels[cycle[j]][pendingIndex]);
					if(engine.isYAssignment(pendingText)) {
						pendingText += engine.functionExpressions[0];}
					editor.insert(pendingText, caret);
					typedText = pendingText;
					caret += pendingText.length();
					updateCursorPosition();
					// Setting mode lets drawKeypad show the row currently offered; stopSequence
					// puts it back to defaultMode.
					mode = cycle[j];
					repaint();
					pendingText = "";
					// only the very first step uses the plain sequence delay
					int delay = j == 0 && autoRepeat == 0 ? sequenceDelay : sequenceDelay / 3 * 4;
					Thread.sleep(delay);}
				// count the completed cycles
				autoRepeat++;}
		}catch(InterruptedException ie) {}
		try {
			boolean initialDelay = true;
			while(scrollThread == thisThread) {
				moveCursor(scrollDirection == 1);
				repaint();
				// The first repeat waits 400 ms, later ones 120 ms.
				Thread.sleep(initialDelay ? firstRepeatDelay : repeatInterval);
				initialDelay = false;}
		}catch(InterruptedException ie) {}
		try {
			boolean initialDelay = true;
			while(deleteThread == thisThread) {
				// delete the preceding character
				deleteBackward();
				repaint();
				Thread.sleep(initialDelay ? firstRepeatDelay : repeatInterval);
				initialDelay = false;}
		}catch(InterruptedException ie) {}}
	public final void setKeyCodes(int[] keyCodes) {
		this.keyCodes = keyCodes;
		// -1000 in the third slot means the model has no separate clear key. keyCodes[1] then
		// deletes, and it also clears an empty line.
		if(keyCodes[2] == -1000) {
			setClearLabels(false);
		}else{
			setClearLabels(true);}}
	/** Sets the softkey labels according to the key codes. */
	private void setClearLabels(boolean clearMode) {
		if(clearMode) {
			softkeyLeft = " Menu";
			softkeyRight = "Clear ";
		}else{
			softkeyLeft = " Menu";
			softkeyRight = "Delete ";}
		this.clearMode = clearMode;}
	/* Utility methods */
	/** Returns the part of a string before a character, or the whole string
	 * if it starts with that character.
	 * @param stringToCut String to cut the before-portion of.
	 * @param cutChar Character where the cutting is to take place. */
	private static String textBefore(String stringToCut, char cutChar) {
		// A string starting with the cut character is returned whole, as is one that lacks it.
		if(stringToCut.length() > 0 && stringToCut.charAt(0) == cutChar) {
			return stringToCut;}
		return stringToCut.substring(0, stringToCut.indexOf(cutChar) == -1 ? stringToCut.length() : stringToCut.indexOf(cutChar));}
	/* Commits the input line and evaluates it. */
	private void submit() {
		// Does nothing for an empty line, or for a pending graph or integral assignment with
		// nothing after '=', such as "X=".
		if(editor.text.length() == 0 || (editor.text.indexOf('=') != -1 && (openGraphPending || showIntegralForm) && editor.text.length() <= editor.text.indexOf('=') + 1)) {
			return;}
		editor.commit();
		moveCursorToEnd();
		evaluate();}
	private void nextMode() {
		// Wraps from the last mode to 1, skipping mode 0.
		mode = mode + 1 == menuLabels.length ? 1 : mode + 1;}
	private void previousMode() {
		mode--;
		// Mode 0 is the "Prev" entry; reaching it opens the history list.
		if(mode == 0) {
			showHistoryList();}}
	/**
	 * Maps keys to keypad cells in keypadChars order: 1 to 9 give 0 to 8, '*' gives 9, '0' gives
	 * 10, '#' gives 11. -1000 marks any other key.
	 */
	private static int keyToIndex(int keyCode) {
		if(keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9)
			return keyCode - Canvas.KEY_NUM1;
		else if(keyCode == Canvas.KEY_STAR) {
			return 9;}
		else if(keyCode == Canvas.KEY_NUM0) {
			return 10;}
		else if(keyCode == Canvas.KEY_POUND) {
			return 11;}
		return -1000;}
	private void moveCursor(boolean isRight) {
		// moving left does not pass the '=' of a pending assignment
		if(!(caret < editor.text.length() && isRight ||
				!isRight && caret > 0 &&
				(!openGraphPending && !showIntegralForm ||
				editor.text.indexOf('=') == -1 ||
				caret > editor.text.indexOf('=') + 1))) {
			return;}
		stopBlink();
		startBlink();
		// Runs of variable characters are crossed in one step, so a name moves as one unit.
		do {
			caret += isRight ? 1 : -1;
		}while((caret < editor.text.length() && isRight || caret > 0 && !isRight) && engine.isVariableChar(editor.text.charAt(caret)));
		updateCursorPosition();}
	private void deleteBackward() {
		// Same protected prefix as moveCursor: while a graph or integral assignment is pending,
		// nothing up to and including '=' is deleted.
		if(caret <= 0 ||
				(openGraphPending || showIntegralForm) &&
				editor.text.indexOf('=') != -1 &&
				caret <= editor.text.indexOf('=') + 1) {
			return;}
		boolean keywordMode = engine.isVariableChar(editor.text.charAt(caret-1));
		do {
			editor.delete(caret-1, 1);
			caret--;
		}while(keywordMode && caret > 0 && engine.isVariableChar(editor.text.charAt(caret-1)));
		// After a run of variable characters, the capital letter that starts the name is removed as well.
		if(keywordMode && caret > 0 && FunctionGrapher.isUpperLetter(editor.text.charAt(caret-1))) {
			editor.delete(caret-1, 1);
			caret--;}
		updateCursorPosition();}
	public final void resetMode() {
		mode  = defaultMode;}
	public final void moveCursorToEnd() {
		caret = editor.text.length();
		updateCursorPosition();}
	private void updateCursorPosition() {
		// Must use the same wrapping as drawInput so the cursor lands on the drawn character.
		cursorPoint.x = (caret + editor.savedPosition.x) % editor.lineWidth;
		cursorPoint.y = editor.savedPosition.y + (caret + editor.savedPosition.x) / editor.lineWidth;
		// remember a bracket next to the cursor and its matching bracket for highlighting
		if(caret - 1 >= 0 && (editor.text.charAt(caret-1) == ')' || editor.text.charAt(caret-1) == '(')) {
			bracketPair[0] = caret-1;
			bracketPair[1] = findMatchingBracket(editor.text.charAt(caret-1), caret-1);
		}else if(caret >= 0 && caret < editor.text.length() && (editor.text.charAt(caret) == ')' || editor.text.charAt(caret) == '(')) {
			bracketPair[0] = caret;
			bracketPair[1] = findMatchingBracket(editor.text.charAt(caret), caret);
		}else{
			bracketPair[0] = -1;
			bracketPair[1] = -1;}}
	/* Threads */
	/** Starts a number key sequence */
	private void startSequence() {
		pendingText = "";
		// Empty, so the first step of the sequence deletes nothing.
		typedText = "";
		sequenceThread = new Thread(this);
		sequenceThread.start();}
	/** Stops sequencing */
	private void stopSequence() {
		// Only a running sequence is stopped
		if(sequenceThread != null) {
			// The interrupt wakes the thread from its sleep, and clearing the field ends its loop.
			sequenceThread.interrupt();
			sequenceThread = null;
			pendingText = "";
			resetMode();}}
	private static boolean isDigitKey(int keyCode) {
		if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ||
				keyCode == Canvas.KEY_STAR ||
				keyCode == Canvas.KEY_POUND)
			return true;
		return false;}
	/* Autoscrolling and automatic deletion. */
	/** Starts continuous cursor movement in a direction */
	private void startScroll(int direction) {
		scrollDirection = direction;
		scrollThread = new Thread(this);
		scrollThread.start();}
	/** Stops continuous scrolling */
	private void stopScroll() {
		// Only a running scroll is stopped
		if(scrollThread != null) {
			scrollDirection = 0;
			scrollThread.interrupt();
			scrollThread = null;}}
	/** Starts continuous character deletion from the cursor position */
	private void startDelete() {
		deleteThread = new Thread(this);
		deleteThread.start();}
	/** Stops continuous character deletions from from the cursor position */
	private void stopDelete() {
		if(deleteThread != null) {
			deleteThread.interrupt();
			deleteThread = null;}}
	/** Starts cursor blinking */
	private void startBlink() {
		cursorVisible = true;
		cursorThread = new Thread(this);
		cursorThread.start();}
	/** Stops cursor blinking */
	private void stopBlink() {
		if(cursorThread != null) {
			cursorThread.interrupt();
			cursorThread = null;}}
}
