package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class GraphCanvas extends Canvas implements Runnable,
CommandListener,
ItemCommandListener {

  public double minX; // current range minimum for X-data
  public double maxX; // current range maximum for X-data
  public double minY; // current range minimum for Y-data
  public double maxY; // current range maximum for Y-data
  private int plotHeight; // part of screen dedicated to laying out the graph (without titles and lines on top and bottom)
  private int plotWidth; // width of the plot area
  private int screenHeight; // full height of screen
  private int screenWidth; // full width of screen
  private double rangeX; // maxX-minX
  private double rangeY; // maxY-minY
  private double stepX; // rangeX / pointCount

  public double cursorX; // plot coordinate for the cursor, the plotted function's input variable X
  public double cursorY; // plot coordinate for the cursor, result of the plotted function

  private Thread zoomThread; // zooms while the up/down key is held
  private Thread panThread; // moves the cursor along the function while the left/right key is held
  private Thread redrawThread; // used for resampling
  private Thread shiftThread; // shifts the view while a number key is held
  private Thread redrawTimerThread; // used for timing redraws (used in real-time and semi real-time drawing)

  private double zoomSpeed; // current zoom speed (set in run())
  private double maxZoomSpeed; // fastest zoom speed
  private double zoomAcceleration = 0.01; // rate at which it speeds up

  private double gridStepX = 10; // a value with only digit 1, 2 or 5 in front
  private double gridStepY = 10;

  private double panSpeed; // current speed of panning
  private double maxPanSpeed; // fastest speed at which the cursor can be panned
  private double panAcceleration = 0.004; // rate at which it speeds up

  private Font font; // font used throughout the canvas
  private int fontHeight; // font height, self-explained
  public int pointCount; // total number of samples, up to the full width of the screen
  /**
   * samples[f][j] is sample j of function f (0 = Y1, 1 = Y2). Unfilled entries are NaN points.
   */
  private Point[][] samples;

  private List graphMenu; // menu used for the basic commands
  private List solveMenu; // menu used for solving equations
  private List valuesMenu;
  private List zoomMenu;

  private Form zoomValuesForm;
  public Form settingsForm;
  private TextField[] zoomFields;
  private ChoiceGroup[] zoomFlags;

  private Command backCommand = new Command("Back", Command.CANCEL, 1);
  private Command infoCommand = new Command("Info", Command.CANCEL, 1);
  private Command doneCommand = new Command("Done", Command.CANCEL, 1);

  private int[] gameKeyCodes;

  private CalcCanvas owner;

  private int idleState = 0; // state id used for if the plot is currently in use for other stuff
  private int busyState = 1; // state id used for if the plot is currently resampling
  private int state = idleState; // current state (initially idle)

  private int zoomBoth = 0; // zoom-mode id: change both ranges
  private int zoomX = 1; // zoom-mode id: only change the X-range
  private int zoomY = 2; // zoom-mode id: only change the Y-range
  private int zoomMode = zoomBoth; // current zoom-mode
  private String[] zoomModeNames = new String[]{"Zoom XY", "Zoom X", "Zoom Y"};

  private int panDirX = 0; // direction for shifting the view
  private int panDirY = 0;
  public String[] functionTexts = new String[] {"", ""};
  private ChoiceGroup axesChoice;
  private ChoiceGroup gridsChoice;
  private ChoiceGroup derivativeChoice;
  private ChoiceGroup navigateChoice;
  private ChoiceGroup redrawChoice;
  private ChoiceGroup tangentChoice;
  private ChoiceGroup minMaxChoice;
  private TextField pointsField;
  private TextField digitsField;
  /**
   * showAxes, showDerivative, showGrid, showTangent and showMinMax hold the Yes/No choice index.
   * So 0 means shown and 1 hidden.
   */
  public int showAxes;
  /**
   * Index into "Center cursor", "Follow cursor", "Zoom out" (0, 1, 2).
   */
  public int navigateMode;
  public int showDerivative;
  public double tangentSlope;
  private boolean adjustingView = false;
  /**
   * Index into the redrawChoice entries. updateRedrawDelay turns it into redrawDelayMs.
   */
  public int redrawMethod = 4;
  private int redrawDelayMs;
  public int showTangent;
  public int significantDigits = 5;
  // settings
  public int showGrid = 0;
  public int showMinMax = 0;
  public int gridDivisions = 5;
  public boolean centerMode = false;
  private boolean slowPan = false;
  public int currentFunction;
  public boolean[] functionEnabled = new boolean[] {true, false};
  private boolean needsRedraw = false;
  private boolean showLabels = true;
  private int menuMain = 1;
  private int menuSolve = 101;
  private int menuValues = 102;
  private int menuZoom = 104;
  private int menuFunctions = 105;

  private int menuState = 0;

  private String message = "";


  /**
   * One sample per screen column by default. The arrays exist before setViewport, which reads
   * their length.
   */
  public GraphCanvas(CalcCanvas owner) {
    this.owner = owner;

    screenWidth = getWidth();
    plotWidth = screenWidth;
    pointCount = plotWidth;

    showMinMax = 0;
    showGrid = 0;
    showAxes = 0;
    showDerivative = 1;
    navigateMode = 1;
    showTangent = 1;
    samples = new Point[][]{newSampleArray(pointCount),newSampleArray(pointCount)};

  }

  public final void zoomToValue(double value, int function) {
    double input;

    if (!Double.isNaN(input = findInputForValue(value, function))) {
      // Results within 1e-14 of zero are snapped to exactly 0.
      setCursor(input < 0.00000000000001 && input > -0.00000000000001 ? 0 : input);
    } else {
      message = "The value was not|found in this zoom";
    }
  }

  /**
   * Starts at the first sample at or right of the cursor and notes whether it lies below value. It
   * then searches outwards, trying right before left, for the nearest sample on the other side.
   * Returns NaN when no sample crosses value or the cursor is right of every sample.
   */
  private double findInputForValue(double value, int function) {
    int x = 0;
    int x2;
    boolean plus;

    while (x != pointCount) {
      // dx values rise with the index, so the first match is the column at or just right of the
      // cursor.
      if (samples[function][x].dx >= cursorX) {
        plus = samples[function][x].dy < value;
        int i = 1;

        // search outwards for the neighbouring samples where the value is crossed
        while (true) {

          if (x + i >= pointCount && x - i < 0) {
            return Double.NaN;
          }

          if (x + i < pointCount && (samples[function][x + i].dy >= value && plus ||
          samples[function][x + i].dy < value && plus == false)) {
            // The crossing lies between x+i-1 and x+i, so the bracket starts one sample back.
            x2 = x + i - 1;
            break;
          }

          if (x - i >= 0 && (samples[function][x - i].dy >= value && plus ||
          samples[function][x - i].dy < value && plus == false)) {
            // The crossing lies between x-i and x-i+1.
            x2 = x - i;
            break;
          }

          i += 1;
        }

        double ax = samples[function][x2].dx;
        double bx = samples[function][x2 + 1].dx;
        double px = 0;

        // 70 halvings shrink the bracket to its width / 2^70, below double resolution for any
        // sample spacing.
        for (int j = 0; j < 70; j++) {
          px = (ax + bx) / 2;

          // A negative product of (f - value) and f' means f moves toward value as x grows. The
          // crossing then lies to the right, so the left end moves up.
          if ((evaluate(px, function) - value)*(owner.engine.derivative(px, function)) < 0) {
            ax = px;
          } else {
            bx = px;
          }
        }

        return (ax + bx) / 2;
      } else {
        x++;
      }
    }

    return Double.NaN;
  }

  /**
   * Runs the same outward search and bisection on Y1 - Y2. Needs both functions enabled and valid,
   * otherwise NaN.
   */
  private double findIntersection() {
    int x = 0;
    int x2;
    boolean plus;

    if (functionEnabled[0] && functionEnabled[1] && owner.engine.functionValid[0] && owner.engine.functionValid[1]) {

      while (x != pointCount) {
        // locate where the value changes sign
        if (samples[currentFunction][x].dx >= cursorX) {
          plus = samples[0][x].dy - samples[1][x].dy < 0;
          int i = 1;

          while (true) {

            if (x + i >= pointCount && x - i < 0) {
              return Double.NaN;
            }

            if (x + i < pointCount && (samples[0][x + i].dy - samples[1][x + i].dy >= 0 && plus ||
            samples[0][x + i].dy - samples[1][x + i].dy < 0 && plus == false)) {
              x2 = x + i - 1;
              break;
            }

            if (x - i >= 0 && (samples[0][x - i].dy - samples[1][x - i].dy >= 0 && plus ||
            samples[0][x - i].dy - samples[1][x - i].dy < 0 && plus == false)) {
              x2 = x - i;
              break;
            }

            i += 1;
          }

          // Find the crossing using bracketing method (works when not continuous)
          double ax = samples[0][x2].dx;
          double bx = samples[0][x2 + 1].dx;
          double px = 0;

          for (int j = 0; j < 70; j++) {
            px = (ax + bx) / 2;

            // The same rule as in findInputForValue, applied to d = Y1-Y2 and d' = Y1'-Y2'.
            if ((evaluate(px, 0) - evaluate(px, 1))*(owner.engine.derivative(px, 0) - owner.engine.derivative(px, 1)) < 0) {
              ax = px;
            } else {
              bx = px;
            }
          }

          return (ax + bx) / 2;
        } else {
          x++;
        }
      }

      return Double.NaN;
    } else {
      return Double.NaN;
    }

  }

  /**
   * The font metrics must be known before plotHeight. The viewport must exist before setFunction
   * resamples, because it sets stepX.
   */
  public final void initialize() {
    updateRedrawDelay();
    screenHeight = getHeight(); // set the height to the height of screen
    font = owner.font;
    fontHeight = font.getHeight();
    // height of the screen minus the coordinate line, minus the status line
    plotHeight = screenHeight - fontHeight - 1 - fontHeight - 1;
    zoomSpeed = 0;
    maxZoomSpeed = 0.2;
    panSpeed = 0;
    maxPanSpeed = 0.2;
    graphMenu = createGraphMenu(); // create the menu used for basic commands
    zoomMenu = createZoomMenu();
    solveMenu = createSolveMenu();
    settingsForm = buildSettingsForm();
    // a loaded pointCount sizes the samples before setViewport reads their length
    samples = new Point[][]{newSampleArray(pointCount),newSampleArray(pointCount)};
    setViewport(-5, -5, 5, 5);
    boolean still0 = functionEnabled[0];
    boolean still1 = functionEnabled[1];

    // load Y2 first, then Y1, so that Y1 ends up as the current function when valid
    if (owner.engine.functionValid[1]) {
      setFunction(owner.engine.functionExpressions[1], 1);
    }
    if (owner.engine.functionValid[0]) {
      setFunction(owner.engine.functionExpressions[0], 0);
    }

    // setFunction always enables the function it loads, so the saved enabled flags are restored
    // afterwards.
    functionEnabled[0] = still0;
    functionEnabled[1] = still1;

    currentFunction = pickActiveFunction();

    if (!owner.engine.functionValid[0] && !owner.engine.functionValid[1]) {
      moveToDefinedPoint(currentFunction);
    } else {
      startRedraw();
    }

    // keyPressed reads gameKeyCodes, so they must be set before key input arrives.
    gameKeyCodes = owner.keyCodes;
  }

  /**
   * Each enabled function is sampled at minX + j*stepX. A disabled function keeps its old samples,
   * which paint never draws.
   */
  private void resampleSamples() {
    for (int i = 0; i < 2; i++) {
      if (functionEnabled[i]) {
        for (int j = 0; j < (samples[i].length); j++) { // fill the array with values, should cover the area
          samples[i][j] = new Point(minX + j * stepX, evaluate(minX + j * stepX, i));
          // Where the function goes from NaN to defined, this sample is moved back to the first
          // defined sub-point after the previous one. The sub-steps are stepX/plotHeight, e.g.
          // 0.05/200 = 0.00025, so the trace reaches the edge of the domain.
          if (!Double.isNaN(samples[i][j].dy) && j > 0 && Double.isNaN(samples[i][j - 1].dy)) { // adjust sampling to hit the boundaries
            double k = samples[i][j - 1].dx;

            for (int m = 0; m < plotHeight; m++) {
              if (!Double.isNaN(evaluate(k + stepX / plotHeight * m, i))) {
                samples[i][j] = new Point(k + stepX / plotHeight * m, evaluate(k + stepX / plotHeight * m, i));
                break;
              }
            }
          }
          // Where the function goes from defined to NaN, this searches backward from this sample
          // toward the last defined one.
          if (Double.isNaN(samples[i][j].dy) && j > 0 && !Double.isNaN(samples[i][j - 1].dy)) { // adjust sampling to hit the boundaries
            double k = samples[i][j].dx;

            for (int m = 0; m < plotHeight; m++) {
              if (!Double.isNaN(evaluate(k - stepX / plotHeight * m, i))) {
                samples[i][j] = new Point(k - stepX / plotHeight * m, evaluate(k - stepX / plotHeight * m, i));
                break;
              }
            }
          }
        }
      } // enabled condition
    }
  }

  private int pickActiveFunction() {
    if (functionEnabled[0] && owner.engine.functionValid[0]) {
      return 0;
    } else if (functionEnabled[1] && owner.engine.functionValid[1]) {
      return 1;
    } else {
      return 0;
    }
  }

  public final void paint(Graphics g) {
    paintBackground(g);

    // Everything up to the reverse translate uses plot coordinates, with 0 just below the
    // coordinate bar.
    g.translate(0, fontHeight + 1); // used to shift plot below the coordinate text

    paintBackground(g);

    // Paint grid-lines first so that they are behind the graph-trace
    if (showGrid == 0) {
      paintGridLines(g);
    }

    if (showAxes == 0) {
      paintAxes(g);
    }

    // Show enabled functions
    for (int i = 0; i < samples.length; i++) {
      if (functionEnabled[i]) {
        // Y1 uses cGraphY and Y2 uses cGraphY2.
        owner.setPaletteColor(g, i == 0 ? owner.cGraphY : owner.cGraphY2);
        paintSamples(g, samples[i]);
      }
    }

    // Show the cursor
    paintCursor(g, 10);

    // Show the grid (scale of current zoom)
    if (showGrid == 0 && showLabels) {
      paintGrid(g);
    }

    // Show what function the cursor is on
    if (showLabels) {
      paintFunctionLabel(g);
    }

    // Show the numerical derivative at the cursor position
    if (showDerivative == 0 && showLabels) {
      paintDerivative(g);
    }

    // Show ranges maximum and minimums
    if (showMinMax == 0 && showLabels) {
      paintMinMax(g);
    }

    // Show some text (used to show the draw status)
    if (state == busyState) {
      paintWorking(g);
    }

    // Paint tangent line
    if (showTangent == 0) {
      paintTangent(g);
    }

    // Any message set here must contain '|', which splits it into two centred lines. keyPressed
    // clears it.
    if (message.length() > 1) { // show message if any
      owner.setPaletteColor(g, owner.cWarnings);
      g.drawString(message.substring(0, (message.indexOf("|"))), plotWidth / 2, plotHeight / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
      g.drawString(message.substring(message.indexOf("|") + 1, message.length()), plotWidth / 2, plotHeight / 2 + font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    g.translate(0, -(fontHeight + 1)); // shift origin back again

    paintStatusBar(g); // status-bar is drawn below the plot
    paintCoordinates(g); // coordinate-bar is drawn above the plot
  }

  private void showMessage(String msg) {
    owner.openGraphPending = true;
    owner.setInputText(msg);
    owner.midlet.setConsoleAsDisplay(true);
  }

  private void returnToGraph() {
    setCursor(cursorX);
    setFullScreenMode(true);
    owner.midlet.display.setCurrent(this);
  }

  public final void resetSettings() {
    pointCount = plotWidth;
    showMinMax = 0;
    showGrid = 0;
    showAxes = 0;
    showDerivative = 1;
    navigateMode = 1;
    showTangent = 1;
    redrawMethod = 4;
    updateRedrawDelay();
    significantDigits = 5;

    owner.midlet.save(6);
  }

  public final void applySettings() {
    int newPoints;

    // An empty points field skips the whole apply, the choices included.
    if (pointsField.getString().length() != 0) {

      showAxes = axesChoice.getSelectedIndex();
      showDerivative = derivativeChoice.getSelectedIndex();
      showGrid = gridsChoice.getSelectedIndex();
      navigateMode = navigateChoice.getSelectedIndex();
      redrawMethod = redrawChoice.getSelectedIndex();
      showTangent = tangentChoice.getSelectedIndex();
      showMinMax = minMaxChoice.getSelectedIndex();
      updateRedrawDelay();

      newPoints = Integer.parseInt(pointsField.getString());

      // make sure we only do resampling if the user actually picked a different value
      if (pointCount != newPoints) {

        // Clamped to 2..plotWidth, e.g. 500 on a 240 px screen gives 240. The new arrays start as
        // NaN until resampling fills them.
        pointCount = Math.min(plotWidth, Math.max(2, newPoints));

        samples[0] = newSampleArray(pointCount);
        samples[1] = newSampleArray(pointCount);

        stepX = (rangeX) / (pointCount);
      }

      // Digits are clamped to 1..12; an empty digits field keeps the current digits.
      if (digitsField.getString().length() != 0) {
        significantDigits = Math.min(12, (Math.max(1, Integer.parseInt(digitsField.getString()))));
      }

      startRedraw();

      owner.midlet.save(6);
      owner.midlet.refresh();
    }
  }

  /**
   * The command priority is row*3+column from buildFunctionsForm: 1 and 2 are the Y1 toggle and
   * edit, 4 and 5 the Y2 toggle and edit.
   */
  public final void commandAction(Command c, Item item) { // manage custom item clicks

    if (c.getLabel().compareTo("Select") == 0) {

      switch (c.getPriority()) {
        case 1:
          functionEnabled[0] = !functionEnabled[0];

          if (functionEnabled[0] && !owner.engine.functionValid[0]) {
            showMessage("Y" + owner.engine.constantSymbols[3] + "=" + functionTexts[0]);
          } else

          if (functionEnabled[0]) {
            returnToGraph();
            owner.midlet.save(6);
          } else {
            // The form is rebuilt so the button label flips back to "Activate".
            owner.midlet.display.setCurrent(buildFunctionsForm());
            owner.midlet.save(6);
          }
          break;
        case 2:
          showMessage("Y" + owner.engine.constantSymbols[3] + "=" + functionTexts[0]);
          break;
        case 4:
          functionEnabled[1] = !functionEnabled[1];

          if (functionEnabled[1] && !owner.engine.functionValid[1]) {
            showMessage("Y" + owner.engine.constantSymbols[4] + "=" + functionTexts[1]);
          } else

          if (functionEnabled[1]) {
            returnToGraph();
            owner.midlet.save(6);
          } else {
            owner.midlet.display.setCurrent(buildFunctionsForm());
            owner.midlet.save(6);
          }

          break;
        case 5:
          showMessage("Y" + owner.engine.constantSymbols[4] + "=" + functionTexts[1]);
          break;
      }

      startRedraw();

    }
  }

  public final void commandAction(Command c, Displayable d) {

    // --- GENERAL NOT BELONGING TO ANY SPECIFIC MENU
    if (c == backCommand) {

      if (menuState == menuMain) {
        returnToGraph(); // if back is pressed here, it means "Graph"
      } else {
        menuState = menuMain;
        owner.midlet.display.setCurrent(graphMenu);
      }

      return;
    }

    // --- GENERAL FOR INFORMATION, BELONGS TO ANY ZOOM MENU
    if (c == infoCommand) {
      owner.midlet.showAlert("Info", "You can also use [Arrowkey UP/DOWN] to " +
      "zoom. Switch zoom-mode with [FIRE / Middle button]");
      return;

    }

    // --- for adjusting the actual ranges (min and max) in graph
    if (c == doneCommand) {
      int sign[] = new int[4];
      boolean[] flags = new boolean[4];
      double[] values = new double[]{minX, maxX, minY, maxY};

      for (int j = 0; j < 4; j++) {
        zoomFlags[j].getSelectedFlags(flags);
        // A checked "Add minus" box negates its field.
        sign[j] = flags[0] ? -1 : 1;
        // an empty or unreadable field keeps the view's current value
        try {
          values[j] = Double.parseDouble(zoomFields[j].getString()) * sign[j];
        } catch (NumberFormatException e) {
        }
      }

      // The fields are ordered X-Min, X-Max, Y-Min, Y-Max, while setViewport takes minX, minY,
      // maxX, maxY, hence indices 0, 2, 1, 3.
      setViewport(values[0], values[2], values[1], values[3]);

      // move cursor to an outcome
      int i = 0;

      // The samples still belong to the previous view. Each is tried from the left, and the view
      // is centred on the last one if none puts the cursor in view.
      while (!isCursorInView()) {

        // didn't find outcome in zoom-screen
        if (i == pointCount - 1) {
          centerView();
          break;
        } else {
          setCursor(samples[currentFunction][i].dx); // try to move left-to-right to find an outcome
          i++;
        }
      }

      startRedraw();

      returnToGraph();

      repaint();

      return;
    }

    // note that List-selection also requires the "select"/SELECT_COMMAND
    if (c == List.SELECT_COMMAND) {

      if (menuState == menuZoom) {

        switch (zoomMenu.getSelectedIndex()) {
          // Each preset resamples before returning so the graph is complete when shown.
          case 0:
            moveToDefinedPoint(currentFunction);
            resampleSamples();
            returnToGraph();
            return;
          case 1:
            setViewport(-10, -10, 10, 10);
            resampleSamples();
            returnToGraph();
            return;
          case 2:
            setViewport(0, 0, 10, 10);
            resampleSamples();
            returnToGraph();
            return;
          case 3:
            fitToSamples();
            resampleSamples();
            returnToGraph();
            return;
          case 4:
            zoomAroundCursor();
            resampleSamples();
            returnToGraph();
            return;
          case 5:
            createZoomForm();
            owner.midlet.display.setCurrent(zoomValuesForm);
            return;
        }

        return;

      }

      // know what graph-menu submenu was selected
      if (menuState == menuValues) {

        switch (valuesMenu.getSelectedIndex()) {
          case 0:
            owner.setInputText(owner.engine.roundTo(cursorX, owner.engine.precision) + ">X");

            owner.editor.commit(); // flush the input line as submit() does

            owner.moveCursorToEnd();

            owner.evaluate();

            // The console receives the rounded value. The unrounded one is then written over it.
            owner.engine.values[0] = cursorX; // store the unrounded cursor value
            owner.midlet.save(5);
            break;

          case 1:

            // A NaN cursorY is not stored.
            if (!Double.isNaN(cursorY)) {
              owner.setInputText(owner.engine.roundTo(cursorY, owner.engine.precision) + ">Y");
              owner.editor.commit(); // flush the input line as submit() does
              owner.moveCursorToEnd();

              owner.evaluate();

              owner.engine.values[1] = cursorY; // store the unrounded cursor value
              owner.midlet.save(5);
            }
            break;


          case 2:
            double input = owner.engine.derivative(cursorX, currentFunction);

            if (!Double.isNaN(input)) {
              owner.setInputText(owner.engine.roundTo(input, owner.engine.precision) + ">Z");
              owner.editor.commit(); // flush the input line as submit() does
              owner.moveCursorToEnd();

              owner.evaluate();

              owner.engine.values[2] = input; // store the unrounded derivative
              owner.midlet.save(5);
            }
        }

        owner.setFullScreenMode(true);
        owner.midlet.setConsoleAsDisplay(true);

        return;
      }


      // know what graph-menu submenu was selected
      if (menuState == menuSolve) {

        switch (solveMenu.getSelectedIndex()) {
          case 0:
            showMessage("X=");
            return;
          case 1:
            showMessage("Y=");
            return;

          case 2:
            double input = findIntersection();

            if (!Double.isNaN(input)) {
              setCursor(input);
            } else {
              message = "The intersection was|not found in this zoom";
            }

            returnToGraph();
            return;
        }

        return;
      }

      // know what graph-menu submenu was selected
      if (menuState == menuMain) {

        switch (graphMenu.getSelectedIndex()) {
          case 0:
            owner.midlet.display.setCurrent(buildFunctionsForm());

            menuState = menuFunctions;

            return;

          case 1:
            owner.midlet.display.setCurrent(solveMenu);

            menuState = menuSolve;

            return;

          case 2:
            valuesMenu = createValuesMenu();
            owner.midlet.display.setCurrent(valuesMenu);

            menuState = menuValues;

            return;

          case 3:
            menuState = menuZoom;
            owner.midlet.display.setCurrent(zoomMenu);

            return;

          case 4:
            // 0 matches no menu id, so a later back press is not treated as the main menu.
            owner.midlet.setMainMenuListToDisplay();
            menuState = 0;
            return;
        }
      }
    }

  }

  /**
   * One Runnable serves five jobs. Each thread compares itself with the field that started it, so
   * a loop ends as soon as that field is cleared or replaced. Interrupting only cuts the current
   * sleep short.
   */
  public final void run() {

    Thread myThread = Thread.currentThread();

    // RUN THREADED ZOOM (up/down keys)
    try {
      // A positive zoomSpeed (up key) takes the zoomIn=true branch, which narrows the view. A
      // negative one widens it.
      while (myThread == zoomThread) {

        // zoom in
        if (zoomSpeed > 0) {
          zoomStep(zoomSpeed, zoomMode, true);
          // The speed grows by zoomAcceleration every 50 ms tick, up to maxZoomSpeed. Starting at
          // 0.01, it reaches 0.2 after 19 ticks.
          zoomSpeed = Math.min(maxZoomSpeed, zoomSpeed + zoomAcceleration);
        } else { // zoom out

          zoomStep(Math.abs(zoomSpeed), zoomMode, false);
          zoomSpeed = Math.max(-maxZoomSpeed, zoomSpeed - zoomAcceleration);
        }

        repaint();
        Thread.sleep(50);
      }
    } catch (InterruptedException e) {
      ;
    }

    // RUN THREADED RESAMPLING
    while (myThread == redrawThread) {
      state = busyState;
      resampleSamples();
      // a pass started meanwhile keeps its field and the busy state
      if (myThread == redrawThread) {
        state = idleState;
        redrawThread = null;
      }
      repaint();

      // Recomputes cursorY and the slope from the fresh samples' function.
      setCursor(cursorX);
    }

    // RUN THREADED CURSOR PANNING
    try {
      while (myThread == panThread) {

        if (!adjustingView) {
          panBy(rangeX * panSpeed);

          // moving right
          if (panSpeed > 0) {
            panSpeed = Math.min((panSpeed + panAcceleration), maxPanSpeed);
          } else { // moving left
            panSpeed = Math.max((panSpeed - panAcceleration), -maxPanSpeed);
          }

          repaint();
        }
        // pause longer after the cursor was slowed down
        Thread.sleep(slowPan ? 150 : 50);
        slowPan = false;
      }
    } catch (InterruptedException e) {
      ;
    }

    // RUN THREADED REDRAW-TIMER
    try {
      while (myThread == redrawTimerThread) {
        // redrawMethod 0 never starts this thread, so the -1 delay never reaches sleep. Method 1
        // sleeps 0 ms and resamples back to back.
        Thread.sleep(redrawDelayMs);

        // A new pass starts only when none is running, so slow resampling does not pile up
        // threads.
        if (redrawThread == null) {
          startRedraw();
        }
      }
    } catch (InterruptedException e) {
      ;
    }

    // RUN THREADED VIEW SHIFT (number keys)
    try {
      while (myThread == shiftThread) {
        // Each 50 ms tick shifts the view by 1/50 of the range. A range of 10 moves 0.2 per tick,
        // crossing a full width in 2.5 s.
        shiftView(((rangeX / 50) * panDirX), ((rangeY / 50) * panDirY));

        repaint();
        Thread.sleep(50);
      }
    } catch (InterruptedException e) {
      ;
    }
  }

  // Used from calc canvas when a function has been edited or entered
  public final void setFunction(String input, int index) {

    // Use function only if the function is without parse-errors
    if (owner.engine.functionValid[index]) {

      currentFunction = index;
      functionEnabled[currentFunction] = true; // when function is found, also enable it
      functionTexts[currentFunction] = input; // save this, so the functions form can show it
      samples[currentFunction] = newSampleArray(pointCount);
      resampleSamples();
      setCursor(cursorX);

      // A NaN cursorY counts as inside the view, so it is checked separately.
      if (isOutsideView(cursorX, cursorY) || Double.isNaN(cursorY)) {
        // move the cursor onto the function when the current position wasn't on it
        moveToDefinedPoint(currentFunction);
        resampleSamples();
      }

      // do repaint
      repaint();
    }
  }

  private List createGraphMenu() {
    List l = new List("Graph Menu", List.IMPLICIT); // default "menu" is a List

    l.append("Functions", null);
    l.append("Solve", null);
    l.append("Use Values", null);
    l.append("Camera/Zoom", null);
    l.append("Main Menu", null);

    l.addCommand(backCommand);
    l.setCommandListener(this);

    return l;
  }

  private List createZoomMenu() {
    List l = new List("Zoom Functions", List.IMPLICIT); // default "menu" is a List

    l.append("Reset", null);
    l.append("Fixed -10 to 10", null);
    l.append("Fixed 0 to 10", null);
    l.append("Auto Fit", null);
    l.append("Proportional", null);
    l.append("Custom", null);

    l.addCommand(backCommand);
    l.addCommand(infoCommand);
    l.setCommandListener(this);

    return l;
  }

  private List createSolveMenu() {
    List l = new List("Solve", List.IMPLICIT); // default "menu" is a List

    l.append("X=", null);
    l.append("Y=", null);
    l.append("Y1=Y2", null);

    l.addCommand(backCommand);
    l.setCommandListener(this);

    return l;
  }

  private List createValuesMenu() {
    List l = new List("Use Values", List.IMPLICIT); // default "menu" is a List

    l.append("Current X -> X", null);
    l.append("Current Y -> Y", null);
    l.append("Current y' -> Z", null);

    l.addCommand(backCommand);
    l.setCommandListener(this);

    return l;
  }

  private void createZoomForm() {
    zoomValuesForm = new Form("Zoom Values");

    zoomFields = new TextField[4];
    zoomFlags = new ChoiceGroup[4];

    String[] names = new String[]{"X-Min", "X-Max", "Y-Min", "Y-Max"};
    double[] values = new double[]{minX, maxX, minY, maxY};

    for (int i = 0; i < 4; i++) {
      zoomFields[i] = new TextField(names[i], "" + owner.engine.roundTo(values[i], significantDigits), 8, TextField.DECIMAL);
      zoomFlags[i] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
      zoomFlags[i].append("Add minus", null);

      zoomValuesForm.append(zoomFields[i]);
      zoomValuesForm.append(zoomFlags[i]);
    }

    zoomValuesForm.addCommand(doneCommand);
    zoomValuesForm.addCommand(backCommand);
    zoomValuesForm.setCommandListener(this);
  }

  private void setCursor(double x) {
    cursorX = x;
    cursorY = evaluate(x, currentFunction);

    // The slope is only recomputed while the derivative or tangent is shown. Otherwise
    // tangentSlope keeps its last value.
    if (showDerivative == 0 || showTangent == 0) {
      tangentSlope = owner.engine.derivative(x, currentFunction);
    }
  }

  // moves the cursor to a defined point of the function and fits the view around it
  private void moveToDefinedPoint(int index) {

    // try to find a sample near the middle which contains an actual value
    int i;
    boolean success = true;

    // Tries x=0 first, then samples outward from the middle index, right before left. With 240
    // points that covers indices 121..238 and 119..2.
    setCursor(0);

    if (Double.isNaN(cursorY)) {

      // locate an outcome on the graph
      for (i = 1; i < pointCount / 2 - 1; i++) {

        // for positive
        if (!Double.isNaN(samples[index][pointCount / 2 + i].dy)) {
          setCursor(samples[index][pointCount / 2 + i].dx);
          break;
        } // for negative
        else if (!Double.isNaN(samples[index][pointCount / 2 - i].dy)) {
          setCursor(samples[index][pointCount / 2 - i].dx);
          break;
        }
      }

      if (i == pointCount / 2 - 1) {
        success = false;
      }

    }

    // didn't find an outcome, set to an artificial one
    if (!success) {
      cursorX = 0;
      cursorY = Double.NaN;
      tangentSlope = Double.NaN;

      setViewport(-5, -5, 5, 5);
    } else {
      // widen the view when the cursor value is large
      if (Math.abs(cursorY) > maxX / 2) {
        setViewport(-Math.abs(cursorY) * 2, -Math.abs(cursorY) * 2,
        Math.abs(cursorY) * 2, Math.abs(cursorY) * 2);
      } else {
        setViewport(-5, -5, 5, 5);
      }
    }
  }

  public final void zoomAroundCursor() {
    // Positive coordinates give -v/2.5..2v, e.g. 5 gives -2..10, and negative ones give
    // 2v..-v/2.5. A zero or NaN coordinate is refused by setViewport.
    setViewport(cursorX > 0 ? cursorX / -2.5 : cursorX * 2, cursorY > 0 ? cursorY / -2.5 : cursorY * 2,
    cursorX > 0 ? cursorX * 2 : cursorX / -2.5, cursorY > 0 ? cursorY * 2 : cursorY / -2.5);
  }

  private void fitToSamples() {
    // NaN samples never pass the comparisons. If all are NaN, or the function is flat, setViewport
    // refuses the range and the view stays.
    double max = Double.NEGATIVE_INFINITY;
    double min = Double.POSITIVE_INFINITY;

    for (int i = 0; i < samples[currentFunction].length; i++) {
      if (samples[currentFunction][i].dy > max) {
        max = samples[currentFunction][i].dy;
      }

      if (samples[currentFunction][i].dy < min) {
        min = samples[currentFunction][i].dy;
      }
    }

    setViewport(minX, min, maxX, max);
  }

  private static Point[] newSampleArray(int length) {
    Point[] temp = new Point[length];

    for (int i = 0; i < temp.length; i++) {
      temp[i] = new Point(Double.NaN, Double.NaN);
    }

    return temp;
  }

  public final void keyPressed(int keyCode) {
    message = "";

    // number keys that map to game actions are handled separately below
    if (getGameAction(keyCode) == UP && keyCode != KEY_NUM2) {

      // Zoom Y leaves the X range and so the samples unchanged, so no timed resampling is needed.
      if (zoomMode != zoomY) {
        startRedrawTimer();
      }
      startZoom(zoomAcceleration);

    }
    else if (getGameAction(keyCode) == DOWN && keyCode != KEY_NUM8) {

      if (zoomMode != zoomY) {
        startRedrawTimer();
      }
      startZoom(-zoomAcceleration);
    }
    else if (getGameAction(keyCode) == RIGHT && keyCode != KEY_NUM6) {

      endCenterMove();
      startPan(panAcceleration);

    }
    else if (getGameAction(keyCode) == LEFT && keyCode != KEY_NUM4) {

      endCenterMove();
      startPan(-panAcceleration);

    }
    else if (getGameAction(keyCode) == FIRE && keyCode != KEY_NUM5) { // change zoom-mode

      // Cycles 0, 1, 2, then back to 0.
      zoomMode = ++zoomMode == 3 ? 0 : zoomMode;

    } // open the prompt
    else if (keyCode == gameKeyCodes[0]) {
      showMessage("X=");
    } // drop back to menu
    else if (keyCode == gameKeyCodes[1]) {
      resetInteraction();
      menuState = menuMain;

      owner.midlet.display.setCurrent(graphMenu);
    } // number keys shift the view
    else if (keyCode == KEY_NUM2) {
      centerMode = true;
      panDirX = 0;
      panDirY = 1;
      startShift();
    } else if (keyCode == KEY_NUM8) {
      centerMode = true;
      panDirX = 0;
      panDirY = -1;
      startShift();
    } else if (keyCode == KEY_NUM6) {
      // 6 and 4 shift the X range and need resampling. 2 and 8 only move Y.
      centerMode = true;
      startRedrawTimer();
      panDirX = 1;
      panDirY = 0;
      startShift();
    } else if (keyCode == KEY_NUM4) {
      centerMode = true;
      startRedrawTimer();
      panDirX = -1;
      panDirY = 0;
      startShift();
    } // toggle hiding of additional graph UI
    else if (keyCode == KEY_POUND) {
      showLabels = !showLabels;
    } // jump to new centered position
    else if (keyCode == KEY_NUM5) {
      centerMode = false;
      centerView();
      repaint();
      startRedraw();
    } else if (keyCode == KEY_STAR) {
      switchFunction();

    }

    // repaint when key is pressed down
    repaint();
  }

  private void switchFunction() {
    int f = (currentFunction + 1) % 2;

    // Switches between 0 and 1, but only to a function that is enabled and valid.
    if (functionEnabled[f] && owner.engine.functionValid[f]) {
      currentFunction = f;
      setCursor(cursorX);

      if (isOutsideView(cursorX, cursorY)) {
        centerView();
      }

      startRedraw();
    }
  }

  private boolean isOutsideView(double xVal, double yVal) {

    // NaN coordinates compare false and so count as inside.
    if (xVal > maxX || xVal < minX || yVal > maxY || yVal < minY) {
      return true;
    } else {
      return false;
    }
  }

  public final void keyReleased(int keyCode) {

    // Every release stops the timer. Redraws needed after a key are started explicitly below.
    stopRedrawTimer();

    if (getGameAction(keyCode) == UP && keyCode != KEY_NUM2) {
      stopZoom();

      if (zoomMode != zoomY) {
        startRedraw();
        needsRedraw = false; // reset this so it won't break timer-redraws
      }
    }
    else if (getGameAction(keyCode) == DOWN && keyCode != KEY_NUM8) {
      stopZoom();

      if (zoomMode != zoomY) {
        startRedraw();
        needsRedraw = false; // reset this so it won't break timer-redraws
      }
    }
    else if (getGameAction(keyCode) == RIGHT && keyCode != KEY_NUM6) {
      stopPan();

      // only need to draw if the view was moved while navigating
      if ((navigateMode == 1 || navigateMode == 2) && needsRedraw || centerMode) {
        startRedraw();
        needsRedraw = false; // reset this so it won't break timer-redraws
      }

    }
    else if (getGameAction(keyCode) == LEFT && keyCode != KEY_NUM4) {
      stopPan();

      // only need to draw if the view was moved while navigating
      if ((navigateMode == 1 || navigateMode == 2) && needsRedraw || centerMode) {
        startRedraw();
        needsRedraw = false; // reset this so it won't break timer-redraws
      }
    }
    else if (keyCode == KEY_NUM2) {
      stopShift();
    }
    else if (keyCode == KEY_NUM8) {
      stopShift();
    }
    else if (keyCode == KEY_NUM6) {
      stopShift();
      startRedraw();
    }
    else if (keyCode == KEY_NUM4) {
      stopShift();
      startRedraw();
    }

    repaint(); // repaint, see the changes in move, then eventually start redraw
  }

  /**
   * Replacing redrawThread makes an earlier thread exit after its current pass.
   */
  public final void startRedraw() {
    redrawThread = new Thread(this);
    redrawThread.start();
  }

  public final double evaluate(double x, int index) {
    // Disabled functions read as NaN, which removes them from searches and cursor values.
    if (!functionEnabled[index]) {
      return Double.NaN;
    }

    owner.engine.errors.setError(1, null); // reset

    if (owner.engine.functionValid[index]) {
      if (index == 0) {
        return owner.engine.evaluateFunction(0, x);
      } else if (index == 1) {
        return owner.engine.evaluateFunction(1, x);
      } else {
        return Double.NaN;
      }
    } else {
      return Double.NaN;

    }
  }

  /**
   * Ranges under 1e-13 in width or height are refused. Stopping the zoom thread here makes a held
   * zoom key halt at that limit. NaN bounds also fail the test.
   */
  private void setViewport(double minX_, double minY_,
  double maxX_, double maxY_) {

    // a view with zero width or height is rejected
    if (((((maxX_ - minX_) > 0.0000000000001) || ((maxX_ - minX_) < -0.0000000000001)) && (((maxY_ - minY_) > 0.0000000000001) || ((maxY_ - minY_) < -0.0000000000001)))) {

      // Inverted ranges leave the view unchanged, but the grid steps below are still recomputed
      // from the current range.
      if (maxX_ - minX_ > 0 && maxY_ - minY_ > 0) {
        minX = minX_;
        minY = minY_;
        maxX = maxX_;
        maxY = maxY_;

        rangeX = maxX - minX;
        rangeY = maxY - minY;

        // Example: rangeX 10 over 240 samples gives a stepX of about 0.0417.
        stepX = (rangeX) / (samples[currentFunction].length);
      }

      gridStepX = niceStep(rangeX);
      gridStepY = niceStep(rangeY);
    } else {
      stopZoom();
    }


  }

  // rounds the grid step so that its leading digit is 1, 2 or 5
  private double niceStep(double range) {

    // The first digit from 1 to 9 is replaced: 3 becomes 2, 4, 6 and 7 become 5, and 8 and 9
    // become 1 times ten. So "6" gives 5, "0.03" gives 0.02 and "8" gives 10. A string without
    // such a digit yields NaN.
    String value = owner.engine.formatDouble(owner.engine.roundTo(range / gridDivisions, 1), 0, 15);

    for (int i = 0; i < value.length(); i++) {

      if (FunctionGrapher.isDigit(value.charAt(i)) && value.charAt(i) != 0) {

        switch (value.charAt(i)) {
          case '1':
          case '2':
          case '5':
            return Double.parseDouble(value);

          case '3':
            return Double.parseDouble(value.substring(0, i) + '2' + value.substring(i + 1, value.length()));

          case '6':
          case '7':
          case '4':
            return Double.parseDouble(value.substring(0, i) + '5' + value.substring(i + 1, value.length()));

          case '8':
          case '9':
            return Double.parseDouble(value.substring(0, i) + '1' + value.substring(i + 1, value.length())) * 10;
        }
      }
    }

    return Double.NaN;
  }

  private void centerView() {

    // Shifts both ranges so the cursor lands in the middle. Example: view 0..10 with the cursor at
    // 8 becomes 3..13. A NaN cursorY makes setViewport refuse the change.
    setViewport(minX - ((rangeX / 2) - (cursorX - minX)), minY - ((rangeY / 2) - (cursorY - minY)),
    maxX - ((rangeX / 2) - (cursorX - minX)), maxY - ((rangeY / 2) - (cursorY - minY)));
  }

  private void panBy(double step) {

    // slow cursor if move passes origin (somewhere at position 0)
    if (cursorX > 0 && (cursorX + step) < 0 || cursorX < 0 && (cursorX + step) > 0) {
      setCursor(0);
      slowPan = true;
    } else {
      setCursor(cursorX + step);
    }

    // previous position was outside the function's domain: move to its boundary
    if (!Double.isNaN(cursorY) && Double.isNaN(evaluate(cursorX - step, currentFunction))) {
      for (int i = 0; i < plotHeight; i++) {
        if (!Double.isNaN(evaluate((cursorX - step + step * i / plotHeight), currentFunction))) {
          setCursor(cursorX - step + step * i / plotHeight);
          slowPan = true;
          break;
        }
      }
    } // when on no function, shift cursor so that it's not the case
    // The new position is undefined, so this scans back toward the previous, defined position.
    if (Double.isNaN(cursorY) && !Double.isNaN(evaluate(cursorX - step, currentFunction))) {
      for (int i = 0; i < plotHeight; i++) {
        if (!Double.isNaN(evaluate((cursorX - step * i / plotHeight), currentFunction))) {
          setCursor(cursorX - step * i / plotHeight);
          slowPan = true;
          break;
        }
      }
    }

    // if the cursor went outside the display, move the view
    if (isOutsideView(cursorX, cursorY)) {
      // Only a change of minX sets needsRedraw. Vertical shifts leave the samples valid.
      double previousMinX = minX;

      // move cursor to the middle
      if (navigateMode == 0) {
        centerView();

        startRedraw();
      } else if (navigateMode == 1) {
        startRedrawTimer();
        adjustingView = true;
        // Follow: the whole view moves by how far the cursor overshot. Example: view 0..10 with
        // the cursor at 10.5 becomes 0.5..10.5.
        setViewport(minX + (cursorX < minX ? (cursorX - minX) : (cursorX > maxX ? (cursorX - maxX) : 0)), minY + (cursorY < minY ? (cursorY - minY) : (cursorY > maxY ? (cursorY - maxY) : 0)),
        maxX + (cursorX < minX ? (cursorX - minX) : (cursorX > maxX ? (cursorX - maxX) : 0)), maxY + (cursorY < minY ? (cursorY - minY) : (cursorY > maxY ? (cursorY - maxY) : 0)));
        adjustingView = false;
      } else if (navigateMode == 2) {

        startRedrawTimer();
        adjustingView = true;
        // Zoom out: only the passed edge moves. The same case gives 0..10.5.
        setViewport(minX + (cursorX < minX ? (cursorX - minX) : 0), minY + (cursorY < minY ? (cursorY - minY) : 0),
        maxX + (cursorX >= minX ? (cursorX > maxX ? (cursorX - maxX) : 0) : 0), maxY + (cursorY >= minY ? (cursorY > maxY ? (cursorY - maxY) : 0) : 0));

        adjustingView = false;
      }

      if (previousMinX != minX) {
        needsRedraw = true; // signals we need to redraw after the move
      }
    }


  }

  private void zoomStep(double rate, int mode, boolean zoomIn) {

    // dirX is where the anchor sits as a fraction of the range. The anchor is the cursor, or the
    // view centre in centerMode, or 0 when cursorY is NaN. Moving the edges by
    // rangeX*rate*dirX and rangeX*rate*(1-dirX) keeps the anchor at the same screen
    // position.
    double dirX = ((Double.isNaN(cursorY) ? 0 : (centerMode ? (maxX + minX) / 2 : cursorX)) - minX) / rangeX;
    double dirY = ((Double.isNaN(cursorY) ? 0 : (centerMode ? (maxY + minY) / 2 : (Double.isNaN(cursorY) ? 0 : cursorY))) - minY) / rangeY;

    // With zoomIn true the range shrinks to rangeX*(1-rate). Example: view -5..5, anchor 0,
    // rate 0.01 gives -4.95..4.95. With false it grows to rangeX*(1+rate).
    setViewport(minX + ((mode == zoomBoth || mode == zoomX ? (rangeX * rate * dirX) : 0)) * (zoomIn ? 1 : -1),
    minY + ((mode == zoomBoth || mode == zoomY ? (rangeY * rate * dirY) : 0)) * (zoomIn ? 1 : -1),
    maxX - ((mode == zoomBoth || mode == zoomX ? (rangeX * rate * (1 - dirX)) : 0)) * (zoomIn ? 1 : -1),
    maxY - ((mode == zoomBoth || mode == zoomY ? (rangeY * rate * (1 - dirY)) : 0)) * (zoomIn ? 1 : -1));
  }

  private void shiftView(double deltaX, double deltaY) {

    setViewport(minX + deltaX, minY + deltaY, maxX + deltaX, maxY + deltaY);


  }

  // resets view and starts redraw if cursor has been moved outside view, while in center-mode
  private void endCenterMove() {
    if (centerMode) {

      if (!isCursorInView()) {
        centerView();
        startRedraw();
      }

      centerMode = false;
    }
  }

  private boolean isCursorInView() {
    // Strict bounds. A NaN cursorY counts as out of view.
    return cursorX > minX && cursorX < maxX && cursorY > minY && cursorY < maxY;
  }

  // fill the plot area with the background color
  private void paintBackground(Graphics g) {
    owner.setPaletteColor(g, owner.cBack);
    g.fillRect(0, 0, plotWidth, plotHeight);
  }

  private void paintAxes(Graphics g) {
    owner.setPaletteColor(g, owner.cGraphForeTransparent);
    // plot X-axis
    g.drawLine(toScreenX(minX), toScreenY(0), toScreenX(maxX), toScreenY(0));

    // plot Y-axis
    g.drawLine(toScreenX(0), toScreenY(minY), toScreenX(0), toScreenY(maxY));
  }

  private void paintStatusBar(Graphics g) {

    owner.setPaletteColor(g, owner.cForeHlght);

    // draw rectangle for status bar
    g.fillRect(0, screenHeight - fontHeight - 1, screenWidth, fontHeight + 1);

    // draw border for status bar
    owner.setPaletteColor(g, owner.cForeDirect);
    g.drawLine(0, screenHeight - fontHeight - 1, screenWidth, screenHeight - fontHeight - 1);

    // add status-text
    g.drawString(" X=", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    g.drawString("Menu ", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

    g.drawString(zoomModeNames[zoomMode], screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
  }

  private void paintCoordinates(Graphics g) {

    owner.setPaletteColor(g, owner.cBack);
    g.fillRect(0, 0, screenWidth, fontHeight + 1);

    // draw border for coordinate bar
    owner.setPaletteColor(g, owner.cForeInits);
    g.drawLine(0, fontHeight, screenWidth, fontHeight);

    g.drawString("X: " + owner.engine.roundTo(centerMode ? (maxX + minX) / 2 : cursorX, significantDigits), 1 + plotWidth / 4, 0, Graphics.TOP | Graphics.HCENTER);
    g.drawString("Y: " + owner.engine.roundTo(centerMode ? (maxY + minY) / 2 : cursorY, significantDigits), 1 + plotWidth / 2 + plotWidth / 4, 0, Graphics.TOP | Graphics.HCENTER);
  }

  // paint the sampled points of a function as connected lines
  private void paintSamples(Graphics g, Point[] function) {

    for (int i = 0; i < function.length - 1; i++) {

      if (!Double.isNaN(function[i].dy)) {
        // A segment runs from each defined sample to the next. When the next is NaN, a zero-length
        // line at the sample is drawn instead of crossing the gap.
        g.drawLine(toScreenX(function[i].dx), toScreenY(function[i].dy),
        Double.isNaN(function[i + 1].dx) ? toScreenX(function[i].dx) : toScreenX(function[i + 1].dx),
        Double.isNaN(function[i + 1].dy) ? toScreenY(function[i].dy) : toScreenY(function[i + 1].dy));
      }
    }


  }

  private void paintGrid(Graphics g) {
    owner.setPaletteColor(g, owner.cForeInits);

    // show the grid step of the current zoom
    g.drawString("Grid", 2, plotHeight - fontHeight * 2, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("X: " + formatNumber(gridStepX, 1), 2, plotHeight - fontHeight, Graphics.BOTTOM | Graphics.LEFT);

    g.drawString("Y: " + formatNumber(gridStepY, 1), 2,
    plotHeight, Graphics.BOTTOM | Graphics.LEFT);
  }

  private void paintFunctionLabel(Graphics g) {
    owner.setPaletteColor(g, owner.cForeInits);

    g.drawString(currentFunction == 0 ? "Y1" : "Y2", plotWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
  }

  private void paintGridLines(Graphics g) {
    owner.setPaletteColor(g, owner.cTraceLines);

    // Paint vertical grid lines
    // find actual grid-positions, then draw them in a loop
    for (double i = (((int) (minX / gridStepX) * gridStepX)), j = 0; toScreenX(i) < plotWidth && j < 10 * gridDivisions; i += gridStepX, j++) {
      // skip origin
      if (i == 0) {
        continue;
      }

      g.drawLine(toScreenX(i), 0, toScreenX(i), plotHeight);
    }

    // Paint horizontal grid lines
    // find actual grid-positions, then draw them in a loop
    for (double i = (((int) (minY / gridStepY) * gridStepY)), j = 0; toScreenY(i) > 0 && j < 10 * gridDivisions; i += gridStepY, j++) {
      // skip origin
      if (i == 0) {
        continue;
      }

      g.drawLine(0, toScreenY(i), plotWidth, toScreenY(i));
    }
  }

  private void paintDerivative(Graphics g) {
    owner.setPaletteColor(g, owner.cDerivative);

    // show the slope of fX at current position
    g.drawString("f': " + owner.engine.roundTo(tangentSlope, significantDigits), 1, 0, Graphics.TOP | Graphics.LEFT);
  }

  private void paintWorking(Graphics g) {

    owner.setPaletteColor(g, owner.cKeypadBackInit);

    // bottom right corner
    g.drawString("Working", plotWidth - 1, plotHeight, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void paintMinMax(Graphics g) {
    owner.setPaletteColor(g, owner.cForeDirect);

    // check if minY needs extra digits
    int yExtraDigits = 0, xExtraDigits = 0;
    String value;

    if (minY > 1 || minY < -1) {
      // Extra digits come from the integer length of min/range. Example: minY 1000, maxY 1010
      // gives "100", so one extra digit.
      value = "" + (minY) / (maxY - minY) + ".";
      yExtraDigits = value.substring(0, value.indexOf('.')).length() - 2;
    }

    // check if minX needs extra digits
    if (minX > 1 || minX < -1) {
      value = "" + (minX) / (maxX - minX) + ".";
      xExtraDigits = value.substring(0, value.indexOf('.')).length() - 2;
    }

    // top
    g.drawString(formatNumber(maxY, 2 + yExtraDigits), plotWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);

    // bottom
    g.drawString(formatNumber(minY, 2 + yExtraDigits), plotWidth / 2, plotHeight, Graphics.BOTTOM | Graphics.HCENTER);

    // left
    g.drawString(formatNumber(minX, 2 + xExtraDigits), 0, plotHeight / 2 + fontHeight / 2, Graphics.BOTTOM | Graphics.LEFT);

    // right
    g.drawString(formatNumber(maxX, 2 + xExtraDigits), plotWidth, plotHeight / 2 + fontHeight / 2, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private String formatNumber(double value, int precision) {

    int countZeros = 0;
    boolean detectedPoint = false;
    // Magnitudes below 1e-4 or at least 1e4, zero included, use the exponent form.
    String temp = (value > -0.0001 && value < 0.0001) || (value <= -10000) || (value >= 10000) ? owner.engine.formatExponent(value, "E", precision) : "" + owner.engine.roundTo(value, precision);
    int i;

    // count zeros after and including .
    for (i = 0; i < temp.length() && temp.charAt(i) != 'E'; i++) {

      if (temp.charAt(i) == '.') {
        detectedPoint = true;
        countZeros++;
      }

      if (detectedPoint && temp.charAt(i) == '0') {
        countZeros++;
      }

      if (detectedPoint && temp.charAt(i) != '0' && FunctionGrapher.isDigit(temp.charAt(i))) {
        countZeros = 0;
      }
    }

    // return without exponent, trimming the decimal part
    if (i == temp.length()) {
      return temp.substring(0, i - countZeros);
    } else {
      return temp.substring(0, i - countZeros) + temp.substring(temp.indexOf('E'), temp.length());
    }
  }

  private void paintTangent(Graphics g) {
    owner.setPaletteColor(g, owner.cTangent);
    // The tangent through the cursor is evaluated at minX and maxX, since rangeX - (cursorX -
    // minX) equals maxX - cursorX.
    g.drawLine(0, toScreenY(cursorY - ((cursorX - minX) * tangentSlope)), plotWidth, toScreenY(cursorY + (rangeX - (cursorX - minX)) * tangentSlope));
  }

  private void paintCursor(Graphics g, int size) {

    owner.setPaletteColor(g, centerMode ? owner.cForeInits : owner.cPointers);

    // A cross = "x"
    if (!Double.isNaN(cursorY)) {
      g.drawLine(toScreenX(cursorX) - size / 2, toScreenY(cursorY) - size / 2,
      toScreenX(cursorX) + size / 2, toScreenY(cursorY) + size / 2);

      g.drawLine(toScreenX(cursorX) + size / 2, toScreenY(cursorY) - size / 2,
      toScreenX(cursorX) - size / 2, toScreenY(cursorY) + size / 2);

    }

    if (centerMode) {
      owner.setPaletteColor(g, owner.cGraphBackTransparent);

      g.drawLine(toScreenX((maxX + minX) / 2) - size / 2, toScreenY((maxY + minY) / 2) - size / 2,
      toScreenX((maxX + minX) / 2) + size / 2, toScreenY((maxY + minY) / 2) + size / 2);

      g.drawLine(toScreenX((maxX + minX) / 2) + size / 2, toScreenY((maxY + minY) / 2) - size / 2,
      toScreenX((maxX + minX) / 2) - size / 2, toScreenY((maxY + minY) / 2) + size / 2);
    }

  }

  public final void resetInteraction() {
    stopShift();
    stopPan();
    stopRedrawTimer();
    stopZoom();
  }

  // converts a plot X coordinate to a screen column
  private int toScreenX(double x) {
    // Adding 0.5 rounds to the nearest column. Example: minX -5, range 10, width 240 puts x=0 at
    // 120.
    return (int) ((x - minX) * (plotWidth / rangeX) + 0.5);
  }

  // converts a plot Y coordinate to a screen row; y is inverted as the screen origin is top-left
  private int toScreenY(double y) {
    // minY maps to plotHeight (bottom) and maxY to 0.
    return (int) (plotHeight - (y - minY) * (plotHeight / rangeY) + 0.5);
  }

  private void startZoom(double step) {
    zoomThread = new Thread(this);
    // zoomSpeed is set before start because run reads it on the first tick.
    zoomSpeed = step;
    zoomThread.start();
  }

  private void stopZoom() {
    if (zoomThread != null) {
      // Interrupting ends the 50 ms sleep. Clearing the field ends the loop.
      zoomThread.interrupt();
      zoomThread = null;
      zoomSpeed = 0; // the next zoom starts at the initial speed again
    }

  }

  private void stopShift() {
    if (shiftThread != null) {
      shiftThread.interrupt();
      shiftThread = null;
    }
  }

  private void startShift() {
    shiftThread = new Thread(this);
    shiftThread.start();
  }

  private void startPan(double step) {
    panThread = new Thread(this);
    // panSpeed is set before start for the same reason.
    panSpeed = step;
    panThread.start();

  }

  private void startRedrawTimer() {
    // Only one timer at a time, and none for "When key-release".
    if (redrawTimerThread == null && redrawMethod != 0) {
      redrawTimerThread = new Thread(this);
      redrawTimerThread.start();
    }
  }

  private void stopRedrawTimer() {
    if (redrawTimerThread != null) {
      redrawTimerThread.interrupt();
      redrawTimerThread = null;
    }
  }


  private void stopPan() {
    if (panThread != null) {
      panThread.interrupt();
      panThread = null;
      panSpeed = 0;
    }
  }

  // --------------------------------------------------------------------
  // CUSTOM ITEMS MENUS
  private Form buildFunctionsForm() {
    Form form = new Form("Functions ");
    StringItem[][] items = new StringItem[][] {
      {
        new StringItem("Green", functionTexts[0].length() == 0 ? "No Function" : owner.encodeInput(functionTexts[0])),
        new StringItem("", functionEnabled[0] ? "Deactivate" : "Activate", Item.BUTTON),
        new StringItem("", "Edit", Item.BUTTON)
      },
      {
        new StringItem("Blue", functionTexts[1].length() == 0 ? "No Function" : owner.encodeInput(functionTexts[1])),
        new StringItem("", functionEnabled[1] ? "Deactivate" : "Activate", Item.BUTTON),
        new StringItem("", "Edit", Item.BUTTON)
      }
    };

    for (int i = 0; i < items.length; i++) {
      for (int j = 0; j < items[0].length; j++) {
        // only assign commands to buttons
        if (j > 0) {
          // i*3+j gives 1, 2, 4 and 5 for the buttons. Changing the column count breaks the switch
          // in commandAction.
          items[i][j].setDefaultCommand(new Command("Select", Command.OK, (i * items[0].length) + j));
          items[i][j].setItemCommandListener(this);
        }

        // append the item only once the command has been assigned it
        form.append(items[i][j]);

        if (j == 0) {
          form.append("\n");
        }
      }

      form.append("\n\n");
    }

    form.append("Use [*] to switch cursor between graphs.");

    form.addCommand(backCommand);
    form.setCommandListener(this);

    return form;
  }

  private Form buildSettingsForm() {
    Form form = new Form("Graph Settings");

    // Each choice starts at the stored setting, since the setting is the choice index.
    pointsField = new TextField("Nr of graph-points", "" + pointCount, 4, TextField.NUMERIC);
    digitsField = new TextField("Significant digits", "" + significantDigits, 2, TextField.NUMERIC);
    gridsChoice = new ChoiceGroup("Show grids: ", ChoiceGroup.POPUP, new String[]{"Yes", "No"}, null);
    gridsChoice.setSelectedIndex(showGrid, true);
    axesChoice = new ChoiceGroup("Show axes: ", ChoiceGroup.POPUP, new String[]{"Yes", "No"}, null);
    axesChoice.setSelectedIndex(showAxes, true);
    derivativeChoice = new ChoiceGroup("Show derivative: ", ChoiceGroup.POPUP, new String[]{"Yes", "No"}, null);
    derivativeChoice.setSelectedIndex(showDerivative, true);
    navigateChoice = new ChoiceGroup("Navigate outside: ", ChoiceGroup.POPUP, new String[]{"Center cursor", "Follow cursor", "Zoom out"}, null);
    navigateChoice.setSelectedIndex(navigateMode, true);
    redrawChoice = new ChoiceGroup("Redraw method: ", ChoiceGroup.POPUP, new String[]{"When key-release", "Real-time (slow)", "Every 0.25 sec", "Every 0.5 sec", "Every 1 sec", "Every 1.5 sec", "Every 2.0 sec"}, null);
    redrawChoice.setSelectedIndex(redrawMethod, true);
    tangentChoice = new ChoiceGroup("Show tangent: ", ChoiceGroup.POPUP, new String[]{"Yes", "No"}, null);
    tangentChoice.setSelectedIndex(showTangent, true);
    minMaxChoice = new ChoiceGroup("Show min/max: ", ChoiceGroup.POPUP, new String[]{"Yes", "No"}, null);
    minMaxChoice.setSelectedIndex(showMinMax, true);


    form.append(axesChoice);
    form.append(gridsChoice);
    form.append(redrawChoice);
    form.append(tangentChoice);
    form.append(navigateChoice);
    form.append(derivativeChoice);
    form.append(pointsField);
    form.append(digitsField);
    form.append(minMaxChoice);

    form.addCommand(owner.midlet.okCommand);
    form.addCommand(owner.midlet.cancelCommand);
    form.setCommandListener(owner.midlet);
    return form;
  }

  public final void updateRedrawDelay() {
    // Cases follow the redrawChoice order. Any other value leaves the delay as it was.
    switch (redrawMethod) {
      case 0:
        redrawDelayMs = -1;
        break;
      case 1:
        redrawDelayMs = 0;
        break;
      case 2:
        redrawDelayMs = 250;
        break;
      case 3:
        redrawDelayMs = 500;
        break;
      case 4:
        redrawDelayMs = 1000;
        break;
      case 5:
        redrawDelayMs = 1500;
        break;
      case 6:
        redrawDelayMs = 2000;
        break;
    }

  }
}
