/*
 * Parses calculator and graph expressions into postfix opcode rows and evaluates them, keeping
 * variables X, Y and Z, a ring of past answers and two graph functions. setInput and setFunction
 * run a similar text pipeline before toPostfix fills a row: symbol replacement, a trailing '>X'
 * store target, syntax checks, implicit '*', constant substitution and rewriting of minus signs.
 * Row 0 holds calculator input, and rows 1 and 2 hold Y1 and Y2. evaluateRpn runs a row on a value
 * stack, and evaluateFunction, derivative and integrate reuse it at chosen X values. Stages run
 * only while errors.code is 1, so after the first failure the later stages are skipped and
 * getResult returns NaN.
 */
package unnamed;

import java.util.Random;

/**
 * Function parser and evaluator.
 */
public final class FunctionGrapher {
    /** Default input string. */
    private String input;

    /** Tokenised input string. */
    private String tokenized;

    /** Function opcode arrays. */
    private int[][] opcodes = new int[3][500];

    /** Function operand arrays. */
    private double[][] operands = new double[3][500];

    /** Evaluation result. */
    private double result;

    /** Math library */
    public MathLib math = new MathLib();

    /** Parser or syntax error state. */
    public ParseError errors = new ParseError();

    /** Variable values. */
    public double[] values;

    /** Expression history. */
    public String[] historyExpressions;

    /** Result history. */
    public double[] historyResults;

    /** Label history. */
    public String[] historyLabels;

    /** History buffer size. */
    public int historySize = 20;

    /** History buffer count. */
    public int historyCount = 0;

    /** Current history index. */
    public int historyIndex = historySize - 2;

    /** Index of the variable that receives the result, or -1. */
    private int activeFunction = -1;

    /** Current output format. */
    public int outputFormat = 1;

    /** Current angle unit. */
    public char angleUnit = 'R';

    /** Result precision. */
    public int precision = 8;

    /** Constant substitution characters. */
    public char[] constantSymbols = {'\u03c0', '\u221a', '\u212f', '\u2081', '\u2082'};

    /** Values to replace constant valies with. */
    public String[] constantReplacements = {"Pi", "Sqrt", "Napier", "o", "t"};

    /** Constant/Operator replacement table. */
    public String[][] constantTable = {{"Napier", ""}, {"Pi", ""}, {"X", ""}, {"Y", ""}, {"Z", ""}, {"Ans", ""}};

    /**
     * Token table that maps token text to opcode ids through idOf and classes opcodes as functions
     * or trigonometric; the ids written into the opcode rows only mean something against this
     * table.
     */
    private Token tokens = new Token();

    /** Function expressions of Y1, Y2. */
    public String[] functionExpressions = {"", ""};

    /** Flag if function expression is valid. */
    public boolean[] functionValid = {false, false};

    /** Function expression error messages. */
    public String[] functionMessages = {"Error: No Function", "Error: No Function"};

    /** Random number generator. */
    private Random random = null;

    /** Minimum X. */
    public double xMin = 0.0;

    /** Maximum X. */
    public double xMax = 10.0;

    /** Mode to graph in. */
    public int graphMode = 0;

    /** Integration tolerance. */
    public double[] epsilon;

    /** Integration step count buffer. */
    public int[] stepCount = new int[1];

    /**
     * Sizes the three history arrays from historySize (20) and gives values three slots, which
     * substituteConstants reads as X, Y and Z. History must exist before the first parse, because
     * substituteConstants reads historyResults[historyIndex] for Ans; historyIndex is 18 here and
     * that slot holds 0.0.
     */
    public FunctionGrapher() {
        historyExpressions = new String[historySize];
        historyResults = new double[historySize];
        historyLabels = new String[historySize];
        values = new double[3];
        // Parses a default Y1 into opcode row 1; setFunction takes 1 or 2 as the function number,
        // while evaluateFunction takes the zero-based 0 or 1.
        setFunction("2*Sin(X)+X/2", 1);
    }

    /** Integrate the active function between xMin and xMax. */
    public final double integrate() {
        System.err.println("Starting integration...");
        // The tolerance is 10 to the minus precision, so the default precision 8 gives 1e-8; it
        // and stepCount are one-element arrays handed to GaussIntegrator together with this object
        // and the xMin..xMax range.
        epsilon = new double[]{MathLib.pow(10, precision * -1)};
        return GaussIntegrator.integrate(this, xMin, xMax, epsilon, stepCount);
    }

    /**
     * Evaluate cosecant.
     *
     * @param x input value
     * @return y
     */
    private static double csc(double x) {
        // For x = 0 the quotient is infinite, which evaluateRpn reports as error 19 if it ends on
        // top of the stack.
        return 1.0 / Math.sin(x);
    }

    /**
     * Evaluate secant.
     *
     * @param x input value
     * @return y
     */
    private static double sec(double x) {
        return 1.0 / Math.cos(x);
    }

    /**
     * Evaluate cotangent.
     *
     * @param x input value
     * @return y
     */
    private static double cot(double x) {
        return 1.0 / Math.tan(x);
    }

    /**
     * Evaluate hyperbolic sine.
     *
     * @param x input value
     * @return y
     */
    private double sinh(double x) {
        return (MathLib.exp(x) - MathLib.exp(-x)) / 2.0;
    }

    /**
     * Evaluate hyperbolic cosine.
     *
     * @param x input value
     * @return y
     */
    private double cosh(double x) {
        return (MathLib.exp(x) + MathLib.exp(-x)) / 2.0;
    }

    /**
     * Evaluate hyperbolic tangent.
     *
     * @param x input value
     * @return y
     */
    private double tanh(double x) {
        // One exponential of 2x serves both numerator and denominator, e.g. x = 0 gives (1 - 1) /
        // (1 + 1) = 0.
        return (MathLib.exp(2.0 * x) - 1.0) / (MathLib.exp(2.0 * x) + 1.0);
    }

    /**
     * Evaluate Y1 or Y2 at x, depending on graphMode.
     */
    public final double evaluate(double x) {
        // graphMode 0 selects Y1, and any other value selects Y2.
        if (graphMode == 0) {
            return evaluateFunction(0, x);
        } else {
            return evaluateFunction(1, x);
        }        
    }

    /**
     * Format double in scientific notation.
     *
     * @param number Input number
     * @param multchar Separator placed before the exponent
     * @param precision Significant digits of the mantissa
     * @return string representation
     */
    public final String formatExponent(double number, String multchar, int precision) {
        // The exponent is the floor of the base-10 logarithm of the magnitude, e.g. 12345 gives 4
        // and 0.012 gives -2, so dividing by 10^exp leaves a mantissa with one digit before the
        // point.
        int exp = (int) Math.floor(log10(Math.abs(number)));
        double mantissa = number / MathLib.pow(10, exp);

        // A value differs from itself only when it is NaN; then the number is formatted plainly
        // instead of as a mantissa and exponent.
        if (mantissa != mantissa) {
            return formatDouble(number, 0, precision);
        }

        // Example: 12345 with separator "E" and precision 3 gives mantissa 1.2345, rounded to
        // 1.23, and the text "1.23E4".
        mantissa = roundTo(mantissa, precision);

        return (formatDouble(mantissa, 0, 15) + multchar + exp);
    }

    /**
     * Set graph function.
     *
     * @param expression expression to parse
     * @param yFunction Number of Y function
     */
    public final void setFunction(String expression, int yFunction) {
        String out = "";
        errors.setError(1, null);

        // Graph expressions may not contain '>' (store to a variable) or '='; finding either sets
        // error 23 naming the character, which blocks every stage below.
        char[] invalidFunctionChars = {'>','='};
        for (int k = 0; k < expression.length(); k++) {
            for (int x = 0; x < invalidFunctionChars.length; x++) {
                if (expression.charAt(k) == invalidFunctionChars[x]) {
                    errors.setError(23, invalidFunctionChars[x]+"");
                    break;
                }      
            }
        }

        // Each stage is gated on code 1, so the first error found is the one that gets reported.
        if (errors.code == 1) {
            checkSyntax(expression);
        }

        if (errors.code == 1) {
            // Implicit '*' is inserted while constant symbols are still single characters and Y, Z
            // and Ans are still names.
            expression = insertImplicitMultiplication(expression);
        }

        if (errors.code == 1) {
            // Mode 2 substitutes Y, Z and Ans with their current values but leaves X in place
            // because graphSafe is false; the stored graph keeps the Y, Z and Ans values from the
            // moment of definition, while X stays the free variable.
            expression = substituteConstants(expression, false, 2);
        }

        if (errors.code == 1) {
            // Symbols become names here; a definition that reached this point holds no '>', so
            // parseFunctionIndex hands the text back unchanged.
            out = parseFunctionIndex(replaceConstants(expression));
        }          

        if (errors.code == 1) {
            // Mode 1 substitutes only the Napier and Pi names, which exist only now that
            // replaceConstants has turned their symbols into names.
            out = substituteConstants(out, false, 1);
        }

        if (errors.code == 1) {
            // Runs after substitution so that negative values pasted in, such as "(-2)", are
            // rewritten as well.
            out = rewriteNegatives(out);
        }

        if (errors.code == 1) {
            // Fills opcode row yFunction, so Y1 lands in row 1 and Y2 in row 2.
            toPostfix(out, yFunction);
        }

        // On failure the function is marked invalid and the error text becomes its message, which
        // evaluateFunction and the Y query in setInput report later.
        if (errors.code != 1) {
            functionValid[yFunction - 1] = false;
            functionMessages[yFunction - 1] = errors.formatMessage();
        } else {
            functionValid[yFunction - 1] = true;
            functionMessages[yFunction - 1] = "Graph is OK";
            // Success also leaves the state at code 2 instead of 1, carrying the function number
            // and processed text; setInput relies on this to skip its own stages after a
            // definition.
            errors.setError(2, yFunction + "" + expression);
        }

        // The processed text is stored in whatever form it reached, with implicit '*' and Y, Z and
        // Ans values in place, not the raw input.
        functionExpressions[yFunction - 1] = expression;
    }

    /**
     * True for text of at least three characters shaped as 'Y', one of the two function-number
     * symbols (constantSymbols[3] or [4]) and '=', covering both the three-character query and a
     * definition followed by an expression.
     */
    public final boolean isYAssignment(String input) {
        if (input.length() >= 3 && input.charAt(0) == 'Y' && input.charAt(2) == '=') {
            if ((input.charAt(1) == constantSymbols[3]) || (input.charAt(1) == constantSymbols[4])) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Set tokenizer input.
     *
     * @param inp input string
     */
    public final void setInput(String inp) {
        errors.setError(1, null);
        activeFunction = -1;

        // Only the plain prefixes are stripped, so "X=5" evaluates "5"; a Y followed by a
        // function-number symbol has that symbol at index 1, not '=', and is left for the checks
        // below.
        if (inp.startsWith("X=") || inp.startsWith("Y=") || inp.startsWith("End=") || inp.startsWith("Start=")) {
            inp = inp.substring(inp.indexOf('=') + 1, inp.length());
        }

        // A bare three-character assignment is a query: it reports Y1's or Y2's stored text when
        // valid, or its stored error message, through code 2, and nothing is evaluated.
        if (inp.length() == 3 && isYAssignment(inp)) {
            // Subtracting constantSymbols[3] gives the zero-based function number, so this test
            // and the one for Y2 rely on the two symbols being adjacent code points.
            if ((inp.charAt(1) - constantSymbols[3]) == 0) {
                if (functionValid[0]) {
                    errors.setError(2, functionExpressions[0]);
                } else {
                    errors.setError(2, functionMessages[0]);
                }
            }

            if ((inp.charAt(1) - constantSymbols[3]) == 1) {
                if (functionValid[1]) {
                    errors.setError(2, functionExpressions[1]);
                } else {
                    errors.setError(2, functionMessages[1]);
                }
            }
        } else if (isYAssignment(inp)) {
            // The text after the '=' becomes the definition, and the offset plus one gives
            // setFunction its function number, 1 or 2.
            setFunction(inp.substring(3, inp.length()), (inp.charAt(1) - constantSymbols[3]) + 1);
        } else {
            // Ordinary calculator input: symbols become names first, then a trailing '>X', '>Y' or
            // '>Z' is cut off and sets activeFunction.
            this.input = inp;
            tokenized = parseFunctionIndex(replaceConstants(this.input));
        }     

        if (errors.code == 1) {
            checkSyntax(tokenized);
        }

        if (errors.code == 1) {
            tokenized = insertImplicitMultiplication(tokenized);
        }

        if (errors.code == 1) {
            // Mode 0 with graphSafe true substitutes all six names, X included, so row 0 holds
            // only numbers and can be evaluated with NaN as X.
            tokenized = substituteConstants(tokenized, true, 0);
        }

        if (errors.code == 1) {
            tokenized = rewriteNegatives(tokenized);
        }

        if (errors.code == 1) {
            toPostfix(tokenized, 0);
        }

        if (errors.code == 1) {
            evaluateRpn(0, Double.NaN);
        }

        // A successful result is also stored into X, Y or Z when the input ended with a store
        // target; activeFunction was reset to -1 at the start, so plain input stores nothing.
        if (errors.code == 1 && activeFunction != -1) {
            values[activeFunction] = result;
        }
    }

    /**
     * Check whether a key of the constant table ends at the given position.
     *
     * @param expr expression
     * @param pos position of the last character
     * @return true when a key matches
     */
    private boolean matchesFunctionAt(String expr, int pos) {
        // Compares backwards from pos against the end of each key, e.g. for "2Pi" and pos 2 the
        // 'i' and then 'P' match "Pi" and the method returns true. Only the key names are read, so
        // the values substituteConstants last put in the table do not matter.
        int index = 0;

        for (int i = 0; i < constantTable.length; i++) {
            index = 0;

            while ((pos - index) >= 0 && index < constantTable[i][0].length() &&
                    (expr.charAt(pos - index) == constantTable[i][0].charAt(constantTable[i][0].length() - 1 - index))) {
                index++;
            }

            // Reaching the key length means every character matched; a shorter run, or running off
            // the start of expr, moves on to the next key.
            if (index >= constantTable[i][0].length()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the currently active input formatted expression.
     *
     * @return  formatted
     */
    public final String getFormattedResult() {
        // The result is rounded to precision significant digits and formatted with outputFormat;
        // in any other state the message text is returned instead.
        if (errors.code == 1) {
            return formatDouble(roundTo(result, precision), outputFormat, precision);
        } else {
            return errors.formatMessage();
        }
    }

    /**
     * Get the currently active input result.
     *
     * @return  formatted
     */
    public final double getResult() {
        // Any code other than 1, the code 2 message state included, yields NaN, and
        // evaluateFunction returns this value.
        if (errors.code == 1) {
            return result;
        } else {
            return Double.NaN;
        }
    }

    /**
     * Show result.
     */
    public final void dumpState() {
        // Writes the last calculator input, its tokenised form, row 0 in postfix and the current
        // result, message, variables and functions to standard error.
        System.err.println("OUTPUT: Default: " + input);
        System.err.println("OUTPUT: Tokenise: " + tokenized);
        System.err.println("OUTPUT: RPN: " + dumpRpn(0));
        System.err.println("OUTPUT: Result: " + getResult());
        System.err.println("OUTPUT: Message: \"" + errors.formatMessage() + "\"");
        System.err.println("OUTPUT: Values: X=" + values[0] + "" + values[1] + "" + values[2]);
        System.err.println("OUTPUT: Functions: Y1=" + functionExpressions[0]);
        System.err.println("OUTPUT: Functions: Y2=" + functionExpressions[1]);
    }

    /**
     * Computes power of ten like object.
     *
     * @param power exponent
     * @return 10^power
     */
    private double powerOfTen(int power) {
        // Builds 10^power by repeated multiplication or division from 1.0, so power 0 returns 1.0;
        // repeated division can leave binary error in the last digits, which the final rounding to
        // two significant digits removes.
        double result = 1.0;

        if (power < 0) {
            for (int i = 0; i < power * -1; i++) {
                result = result / 10.0;
            }
        }

        if (power > 0) {
            for (int i = 0; i < power; i++) {
                result = result * 10.0;
            }
        }

        // Round to 2 significant figures
        return roundTo(result, 2);
    }

    /**
     * Computes difference between two values.
     *
     * @param A value A
     * @param B value B
     * @return A-B
     */
    private double roundedDifference(double A, double B) {
        // Math.max picks the larger value, not the larger magnitude, e.g. for -5 and 1 the scale
        // is set from 1.
        double max = Math.max(A, B);
        int power = 0;
    
        // Scales max up by tens until one more step would reach 2.2e16, counting the steps; a
        // zero, NaN or infinite max leaves power at 0. Example: A = 3, B = 1 stops at 3e15 with
        // power 15.
        while (max != 0.0 && Math.abs(max) * 10.0 < 2.2E16) {
            max = max * 10;
            power++;
        }

        // Both values are scaled by the same power of ten, subtracted and scaled back; for the
        // example above (3e15 - 1e15) / 1e15 = 2.
        return ( ((A * powerOfTen(power)) - (B * powerOfTen(power))) / powerOfTen(power));
    }

    /**
     * Gets the number of significant digits in the double.
     *
     * @param number Input number
     * @return The number of significant digits
     */
    private static int countSignificantDigits(double number) {
        // Reads Double.toString text: counting starts at the first nonzero digit, later zeros
        // count too, and an 'E' ends the count. Examples: 0.0012 gives 2, 1.5E-7 gives 2, 100.0
        // gives 4 because the zero after the point counts, and 0.0 gives 0.
        String num = number + "";
        int count = 0;
        boolean started = false;

        for (int i = 0; i < num.length(); i++) {
            if (num.charAt(i) == 'E') {
                return count;
            }

            if (started && num.charAt(i) == '0') {
                count++;
            } else if (num.charAt(i) >= '1' && num.charAt(i) <= '9') {
                count++;

                if (!started) {
                    started = true;
                }
            }
        }

        return count;
    }

    /**
     * Derivative by function index.
     *
     * @param x  input
     * @param fIndex Function index
     *
     * @return function result
     */
    public final double derivative(double x, int fIndex) {
        // Central difference (f(x + h/2) - f(x - h/2)) / h on function fIndex (0 for Y1, 1 for
        // Y2), with h adjusted until the number of decimal places in h is close to the number of
        // significant digits the difference of the two samples keeps.
        double dydx = 0.0;
    
        double h = 1.5e-08;
    
        boolean rerun = true;
        int sampleLimit;

        double deviationValue;
        // Roughly 16 minus the base-10 logarithm of max(1, |x|), e.g. 16 for x = 0.5 and about
        // 15.3 for x = 5; it caps the digits assumed usable in the difference.
        double deviationRange = (-1) * log10(powerOfTen(-16) * MathLib.pow(10, log10(Math.max(1, Math.abs(x)))));

        do {
            rerun = false;
            double delta = h;
        
            // f(x + h/2) - f(x - h/2) / h
            double fx1 = evaluateFunction(fIndex, x + (delta / 2));
            double fx2 = evaluateFunction(fIndex, x - (delta / 2));

            // Compute dy/dx
            double rise = roundedDifference(fx1, fx2);
            // The rise comes from roundedDifference, which subtracts both samples on one
            // power-of-ten scale, and the slope divides by the same step used to place the
            // samples.
            dydx = rise / delta;
            // sampleLimit is how many significant digits the rise carries; a rise of 0 gives 0.
            sampleLimit = countSignificantDigits(rise);

            // Recompute if deviation is great
            deviationValue = (-1) * log10(delta);

            // The step is retried when its decimal places exceed the usable digits by more than
            // one; the new exponent is the average of the two, so the gap halves each pass.
            // Example: h = 1.5e-8 gives 7.82 places; with 5 digits the next h is 10^-6.41, then
            // 10^-5.71, where the gap of 0.71 ends the loop. A constant function has rise 0, so h
            // grows through 10^-3.91 and 10^-1.96 to 10^-0.98.
            if (deviationValue - Math.min(sampleLimit, deviationRange) > 1) {
                rerun = true;
                h = MathLib.pow(10, 0.5 * (deviationValue + Math.min(sampleLimit, deviationRange)) * -1);
            }
        } while (rerun);

        // The slope is rounded to one digit fewer than the rise carried, but to at least one
        // digit, e.g. 5 digits in the rise give 4 in the result.
        return roundTo(dydx, Math.max(sampleLimit - 1, 1));
    }

    /**
     * Check syntax sanity.
     */
    private void checkSyntax(String input) {
        // Expects a non-empty string, since charAt(0) is read first. A first token of precedence 2
        // or 3 (multiply, divide, modulo or power) or a ')' sets error 3; a leading '+' or '-' is
        // allowed and handled later by insertImplicitMultiplication and rewriteNegatives.
        int id = tokens.idOf("" + input.charAt(0));

        if ((precedenceOf(id) >= 2 && precedenceOf(id) <= 3) || input.charAt(0) == ')') {
            errors.setError(3, null); // No infix operators at start
        }

        if (input.charAt(0) == '*' || input.charAt(0) == '/' || input.charAt(0) == '^' || input.charAt(0) == '>' || input.charAt(0) == ')') {
            errors.setError(3, null); // No leading operators other than + and -
        }

        // A trailing operator, '>' or '(' has no right operand and sets error 4; a trailing ')'
        // passes, and missing closing parentheses are added later by insertImplicitMultiplication.
        char endChar = input.charAt(input.length() - 1);

        if (endChar == '*' || endChar == '/' || endChar == '+' || endChar == '-' || endChar == '^' || endChar == '>' || endChar == '(') {
            errors.setError(4, null); // No unary or infix at end
        }
    }

    /**
     * Convert double to string.
     *
     * @param result Input
     * @param flag output format
     * @param precision Exponent limit before switching to scientific notation
     * @return Input string
     */
    public final String formatDouble(double result, int flag, int precision) {
        String number;
    
        // Flags 3 and 4 always use mantissa and exponent, with "E" or "*10^" as separator; every
        // other flag starts from Double.toString.
        if (flag != 3 && flag != 4) {
            number = result + "";
        } else {
            return formatExponent(result, ((flag == 3) ? "E" : "*10^"), precision); // Exponent
        }

        String neg = "";
    
        // The sign is split off so that digit and point positions below refer to the magnitude,
        // and it is put back on every return except "ERROR".
        if (number.charAt(0) == '-') {
            number = number.substring(1, number.length());
            neg = "-";
        }

        // digits is the mantissa without its point, e.g. "1.5E10" gives "15" with decimal 1.
        int decimal = number.indexOf('.');
        String digits = number.substring(0, decimal);
        digits += number.substring(decimal + 1, ((number.indexOf('E') == -1) ? number.length() : number.indexOf('E')));

        // exp is the power of ten from Double.toString's E notation, or 0 without one;
        // Double.toString uses E only for magnitudes below 1e-3 or from 1e7 upward, so most values
        // reach the plain branch with exp 0.
        int exp = ((number.indexOf('E') == -1) ? 0 : Integer.parseInt(number.substring(number.indexOf('E') + 1, number.length())));

        // Flags 1 and 2 keep E notation, written with "E" or "*10^", when the exponent is at least
        // precision or below -3, e.g. 1.5E10 with precision 8 and flag 2 gives "1.5*10^10".
        if ((flag == 1 || flag == 2)
                && (exp >= precision
                || exp < -3)) {
            digits = replaceToken(number, "E", (flag == 1) ? "E" : "*10^", false);

            return neg + digits;
        } else {
            // Plain Double.toString text: a whole number loses its ".0", so 5.0 becomes "5", and
            // anything else is returned as it is.
            if (number.indexOf('E') == -1) {
                if (number.endsWith(".0")) {
                    return neg + number.substring(0, number.length() - 2);
                } else {
                    return (neg + number);
                }
            } else if (decimal == -1) {
                return (neg + number);
            }

            // E notation is expanded by placing the point decimal + exp positions into digits:
            // inside the digits, at their end, or past it with zeros added. Example: "1.5E10"
            // gives position 11 and "15000000000".
            if (decimal + exp > 0) {
                if (decimal + exp == digits.length()) {
                    return (neg + digits);
                } else if (decimal + exp < digits.length()) {
                    return (neg + digits.substring(0, decimal + exp) + "." + digits.substring(decimal + exp, digits.length()));
                } else {
                    int loop = (decimal + exp) - digits.length();

                    for (int i = 0; i < loop; i++) {
                        digits += "0";
                    }

                    return (neg + digits);
                }
            } else if (decimal + exp < 0) {
                // A negative position means leading zeros: "1.5E-5" has position -4, so four zeros
                // go before "15" and the text is "0.000015".
                for (int i = 0; i < (decimal + exp) * -1; i++) {
                    digits = "0" + digits;
                }

                return (neg + "0." + digits);
            } else {
                return "ERROR";
            }
        }
    }

    /**
     * Replace input constants with values.
     *
     * @param input Input string
     * @return New input string
     */
    private String substituteConstants(String input, boolean graphSafe, int mode) {
        // The table is rebuilt on every call so it holds the current X, Y and Z and the newest
        // history result; each value is formatted in full with flag 0 and wrapped in parentheses,
        // so X = -2 in "X^2" becomes "(-2)^2" and squares the negative number.
        constantTable = new String[][]{
            {"Napier", (
                    "("
                    + formatDouble(Math.E, 0, precision) + ")")}, // Euler's number
            {"Pi", (
                    "("
                    + formatDouble(MathLib.PI, 0, precision) + ")")}, // Pi       
            {"X", (
                    "("
                    + formatDouble(values[0], 0, precision) + ")"
            )},
            {"Y", ("("
                    + formatDouble(values[1], 0, precision) + ")"
            )},
            {"Z", ("("
                    + formatDouble(values[2], 0, precision) + ")"
            )},
            {"Ans", ("("
                    + formatDouble(historyResults[historyIndex], 0, precision) + ")"
            )}
        };

        // The mode picks a slice of the table: 0 uses all six rows, 1 only Napier and Pi (rows 0
        // and 1), and 2 only X, Y, Z and Ans (rows 2 to 5).
        int startSub = ((mode == 0) || (mode == 1)) ? 0 : 2;
        int endSub = ((mode == 0) || (mode == 2)) ? constantTable.length : 2;

        for (int i = startSub; i < endSub; i++) {
            // Without graphSafe the X row is skipped so X stays a variable. A match must not be
            // followed by a variable character, so the "Y" in "Yo" is left alone.
            if (graphSafe || constantTable[i][0].compareTo("X") != 0) {
                input = replaceToken(input, constantTable[i][0], constantTable[i][1], true);
            }
        }

        return input;
    }

    /**
     * Parse function index.
     *
     * @param input Input expression
     * @return New expression
     */
    private String parseFunctionIndex(String input) {
        // Input without '>' passes through and leaves activeFunction as the caller set it.
        if (input.indexOf(">") == -1) {
            return input;
        }

        // A store target must be the last two characters; X, Y and Z give activeFunction 0, 1 and
        // 2 by subtracting 'X', matching the slots of values.
        if (input.endsWith(">X") || input.endsWith(">Y") || input.endsWith(">Z")) {
            activeFunction = input.charAt(input.length() - 1) - 'X';
        } else {
            errors.setError(5, null);

            return "";
        }

        // The text before '>' is returned; an empty one, as in ">X", sets error 5 just like a bad
        // target, and an empty string is returned.
        if (input.substring(0, input.length() - 2).length() != 0) {
            return input.substring(0, input.length() - 2);
        } else {
            errors.setError(5, null);
            return "";
        }
    }

    /**
     * Check if digit.
     *
     * @param chr character
     * @return true when int
     */
    public static boolean isDigit(char chr) {
        if (('0' <= chr) && (chr <= '9')) {
            return true;
        }

        return false;
    }

    /**
     * Check is number.
     *
     * @param number Input string
     * @return True when number
     */
    public final boolean isNumber(String number) {
        // Accepts text made only of digits, '.' and '-', except a lone "-"; e.g. "3.5" and "-2"
        // pass, while "X" and "-" do not.
        for (int i = 0; i < number.length(); i++) {
            if (!isDigit(number.charAt(i))
                    && (number.charAt(i) != '.'
                    && number.charAt(i) != '-')) {
                return false;
            }
        }

        return ((number.length() == 1 && number.charAt(0) != '-')
                || number.length() > 1) ? true : false;
    }

    /**
     * Get operator.
     *
     * @param chr operator character
     * @return 'l' for left, 'r' for right.
     */
    private static char operatorAssociativity(char chr) {
        // In toPostfix a left-associative operator pops stacked operators of equal precedence and
        // '^' does not, so 2^3^2 groups as 2^(3^2); any other character returns '0', which matches
        // neither test there.
        switch (chr) {
            case 'E':
            case '+':
            case '-':
            case '*':
            case '/':
            case '%':
                return 'l';
            case '^':
                return 'r';
        }

        return '0';
    }

    /**
     * Ranks opcode ids for toPostfix, checkSyntax and readToken: 1 for + and -, 2 for *, / and %,
     * 3 for ^, 4 for functions and 5 for the scientific 'E', with 0 for any other id.
     */
    private int precedenceOf(int op) {
        // Addition and subtraction
        if (op == Token.PLUS || op == Token.MINUS) {
            return 1;
        }
    
        // Multiplication, division and modulo
        if (op == Token.STAR || op == Token.DIVIDE || op == Token.MODULO) {
            return 2;
        }

        // Power
        if (Token.POWER == op) {
            return 3;
        }
    
        if (tokens.isFunction(op)) {
            return 4;
        }

        // Scientific exponent
        if (op == Token.EXPONENT) {
            return 5;
        }

        return 0;
    }

    /**
     * Returns a whole number from 0 to |upper|, negated when upper is negative; the generator is
     * created and seeded from the clock on first use only.
     */
    private double randomInt(int upper) {
        int temp = 0;
    
        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }

        // A negative bound gives a number from upper to 0.
        temp = random.nextInt() % (Math.abs(upper) + 1);
    
        // Java's % keeps the sign of the dividend, so the remainder lies in -|upper|..|upper|;
        // adding |upper| + 1 moves a negative one into range, e.g. upper 6 turns -3 into 4, and
        // upper 0 always gives 0.
        for (; temp < 0; temp += Math.abs(upper) + 1);
    
        return upper < 0 ? -temp : temp;
    }

    private static double mod(double a, double b) {
        // Remainder after truncating the quotient toward zero, shifted up by b when negative, e.g.
        // mod(-7, 3) is -7 - (-2 * 3) = -1, plus 3 gives 2, while mod(7, 3) gives 1.
        double remainder = a - (((int) (a / b)) * b);
        return remainder + ((remainder < 0) ? b : 0);
    }

    private static double truncate(double input) {
        // The int cast drops the fraction toward zero, e.g. -2.7 gives -2, and clamps values
        // outside the int range to its limits.
        return (int) input;
    }

    /**
     * Check if valid function character.
     *
     * @param character input
     * @return True if valid funciton character
     */
    public final boolean isVariableChar(char character) {
        // These characters may continue a name after its leading capital: lowercase letters, '=',
        // apostrophe and the two function-number symbols. readToken uses them to extend a name,
        // and replaceToken refuses a match followed by one.
        if ((('a' <= character) && (character <= 'z'))
                || (character == '=')
                || (character == '\'')
                || (character == constantSymbols[3]) || (character == constantSymbols[4])) {
            return true;
        }

        return false;
    }

    /**
     * Check isUpperLetter.
     *
     * @param chr character
     * @return true when letter
     */
    public static boolean isUpperLetter(char chr) {
        if (('A' <= chr) && (chr <= 'Z')) {
            return true;
        }

        return false;
    }

    /**
     * Check isFunctionLetter.
     *
     * @param chr character
     * @return true when letter
     */
    private boolean isFunctionLetter(char chr) {
        // Any capital except 'E', which marks a scientific exponent; leaving it out keeps "2E3"
        // from being split by implicit multiplication.
        if (isUpperLetter(chr) && (chr != 'E')) {
            return true;
        }

        return false;
    }

    /**
     * Check if multiplication is supplied on implicit functions like (....)*(...). 
     *
     * @param value        Input infix expression.
     * @return  string
     */
    private String insertImplicitMultiplication(String value) {
        int parenCount = 0;

        // A leading '+' gets a 0 in front so it becomes a binary addition; a leading '-' is left
        // for rewriteNegatives.
        if (value.charAt(0) == '+') {
            value = "0" + value;
        }

        // Looks at each pair of neighbours up to the second-to-last character, keeping a running
        // parenthesis balance of the left one.
        for (int i = 0; i < value.length() - 1; i++) {
            parenCount += ((value.charAt(i) == '(') ? 1 : ((value.charAt(i) == ')') ? -1 : 0));

            // A '*' goes between the pair when a value or closing parenthesis meets something that
            // starts a value, e.g. "2X" becomes "2*X", ")(" becomes ")*(" and "Pi(" becomes
            // "Pi*(". Lowercase letters are not function letters, so a name such as "Sqrt(" stays
            // unchanged.
            if (
                (isFunctionLetter(value.charAt(i)) && isFunctionLetter(value.charAt(i + 1))) || //xy <=- multiplication
                (isFunctionLetter(value.charAt(i)) && isDigit(value.charAt(i + 1))) || //x2 <=- multiplication
                (matchesFunctionAt(value, i) && isFunctionLetter(value.charAt(i + 1))) || //sinx <=- multiplication
                (value.charAt(i) == ')' && isDigit(value.charAt(i + 1))) || //)2 <=- multiplication
                (value.charAt(i) == ')' && isFunctionLetter(value.charAt(i + 1))) || //)x <=- multiplication
                (value.charAt(i) == ')' && (value.charAt(i + 1) == '(')) || //)( <=- multiplication
                (isDigit(value.charAt(i)) && isFunctionLetter(value.charAt(i + 1))) || //2x <=- multiplication
                (isDigit(value.charAt(i)) && value.charAt(i + 1) == '(') || //2( <=- multiplication
                (isFunctionLetter(value.charAt(i)) && value.charAt(i + 1) == '(') || //x( <=- multiplication
                (matchesFunctionAt(value, i) && isDigit(value.charAt(i + 1))) || //sin2 <=- multiplication
                (matchesFunctionAt(value, i) && value.charAt(i + 1) == '(') //sin( <=- multiplication
                ) {
                value = value.substring(0, i + 1) + "*" + value.substring(i + 1, value.length());
                i++; // Because we have added one to the length
            }

            // After an opening parenthesis an operand must follow: '*', '/', '^' or ')' there sets
            // error 6 and returns an empty string.
            if ((value.charAt(i) == '(') && (((value.charAt(i + 1) == '*') || (value.charAt(i + 1) == '/') || (value.charAt(i + 1) == '^')) || value.charAt(i + 1) == ')')) {
                errors.setError(6, value.charAt(i + 1) + "");
                return "";
            }
        }

        // Check for and fix missing parenthesis
        parenCount += ((value.charAt(value.length() - 1) == '(') ? 1 : ((value.charAt(value.length() - 1) == ')') ? -1 : 0));

        // The balance now includes the last character; each unclosed '(' gets a ')' appended, so
        // "(2+3" becomes "(2+3)", while more ')' than '(' sets error 7.
        for (int i = 0; i < parenCount; i++) {
            value = value + ")";
        }

        if (parenCount < 0) {
            errors.setError(7, null);
            return "";
        }

        return value;
    }

    /**
     * Convert infix tokenize string to postfix notation.
     *
     * @param input Tokenized string
     * @param index Row of the opcode table to fill
     */
    private void toPostfix(String input, int index) {
        // Shunting-yard conversion into opcode row index: numbers and X go straight to the row,
        // while operators and functions wait on opstack. Example: "2+3*X" becomes [2][3][X][*][+]
        // followed by END. Each row holds 500 slots, END included.
        IntStack opstack = new IntStack();
        int opcodePos = 0; // Index of opcode currently
        int pos = 0; // Current position

        while (pos < input.length()) {
            // readToken decides the token's length, and pos advances past it.
            String token = readToken(input, pos);
            pos += token.length(); // Next token

            if (isNumber(token) || (token.compareTo("X") == 0)) {
                opcodes[index][opcodePos] = Token.NUMBER; // The next opcode is a number
                // X is stored as a number slot with a NaN operand and becomes an X opcode in the
                // pass at the end.
                operands[index][opcodePos] = (token.compareTo("X") == 0) ? Double.NaN : Double.parseDouble(token); // Read the number
                opcodePos++; // Advance to next opcode
            } else if (isUpperLetter(token.charAt(0))) { // See if it is function
                // Tokens starting with a capital, function names and the scientific 'E' among
                // them, are pushed without popping anything, so they leave only when a later
                // operator, ')' or the end pops them.
                opstack.push(tokens.idOf(token)); // Put function opcode on stack
            } else if (precedenceOf(tokens.idOf(token)) > 0) { // See if it is operator
                // Stacked operators are emitted first while they bind at least as tightly
                // (left-associative token) or strictly more tightly (right-associative token),
                // e.g. in "2*3+4" the '*' leaves before '+' is pushed.
                while (!opstack.isEmpty() && // For all the operators at the top of the stack
                        (((operatorAssociativity(token.charAt(0)) == 'l') && (precedenceOf(tokens.idOf(token)) <= precedenceOf((opstack.peek())))) || // Is left-associative operator, and precedence is less than or equal to  
                        ((operatorAssociativity(token.charAt(0)) == 'r') && (precedenceOf(tokens.idOf(token)) < precedenceOf((opstack.peek())))))) { // Is right-associative operator, and precedence is less than
                    opcodes[index][opcodePos] = opstack.peek();
                    operands[index][opcodePos] = Double.NaN;
                    opcodePos++;
                    opstack.pop();
                }

                opstack.push(tokens.idOf(token));
            } else if (token.compareTo("(") == 0) { // If it is a left parenthesis
                opstack.push(tokens.idOf(token)); // Push to stack
            } else if (token.compareTo(")") == 0) { // if it's a right parenthesis
                while (!opstack.isEmpty() && opstack.peek() != Token.OPENPARENS) { // While not left parenthesis
                    opcodes[index][opcodePos] = opstack.peek();
                    operands[index][opcodePos] = Double.NaN;
                    opcodePos++;
                    opstack.pop();
                }

                // The '(' itself is discarded, and a function directly below it is emitted next so
                // it follows its bracketed argument in the row.
                opstack.pop(); // Pop the left parenthesis

                if (!opstack.isEmpty() && tokens.isFunction(opstack.peek())) {
                    opcodes[index][opcodePos] = opstack.peek();
                    opcodePos++;
                    opstack.pop();
                }
            }
        }

        // Whatever remains is emitted in stack order; a parenthesis still on the stack means
        // unbalanced input and sets error 7.
        while (!opstack.isEmpty()) { // Put remaining opstack on "stack"
            if (opstack.peek() == Token.OPENPARENS || opstack.peek() == Token.CLOSEPARENS) {
                errors.setError(7, null);
            }

            opcodes[index][opcodePos] = opstack.peek();
            operands[index][opcodePos] = Double.NaN;
            opcodePos++;
            opstack.pop();
        }

        // END terminates the row for evaluateRpn and dumpRpn.
        opcodes[index][opcodePos] = Token.END;
        operands[index][opcodePos] = Double.NaN;

        // Turn number slots without a value into the independent variable
        for (int i = 0; i < opcodes[index].length; i++) {
            // The whole 500-slot row is scanned, so every number slot with a NaN operand becomes
            // Token.X, where evaluateRpn later pushes its x argument.
            if (opcodes[index][i] == Token.NUMBER && Double.isNaN(operands[index][i])) {
                opcodes[index][i] = Token.X;
            }
        }
    }

    /**
     * Find negative symbols and rewrite accordingly.
     *
     * @param expression Input infix expression.
     * @return new expression
     */
    private String rewriteNegatives(String expression) {
        String output = "";
        boolean multFlag = false;

        // Each '-' is classed by its left neighbour; multFlag marks an open "(0-" that must be
        // closed after the number that follows it.
        for (int i = 0; i < expression.length(); i++) {
            // The open group ends at the first character that is neither a digit nor '.', so
            // "2^-3+1" becomes "2^(0-3)+1".
            if (multFlag && !isDigit(expression.charAt(i)) &&
                (expression.charAt(i) != '.')) {
                output = output + ')';
                multFlag = false;
            }

            if (expression.charAt(i) == '-') {
                // After a digit, '.', ')' or X the minus is binary and kept as it is.
                if ((i > 0)
                        && ((expression.charAt(i - 1) == '.')
                        || isDigit(expression.charAt(i - 1))
                        || (expression.charAt(i - 1) == ')')
                        || (expression.charAt(i - 1) == 'X')
                        )) {
                    output = output + '-';
                } else if ((i > 0) && (expression.charAt(i - 1) == '^')) {
                    // After '^' or 'E' only the following number is negated, so "2^-3" gives
                    // 2^(0-3) and "2E-3" gives 2E(0-3), which evaluates to 0.002.
                    output = output + "(0-";
                    multFlag = true;
                } else if ((i > 0) && (expression.charAt(i - 1) == 'E')) {
                    output = output + "(0-";
                    multFlag = true;
                } else {
                    // Anywhere else (start of text, after '(' or another operator) the minus
                    // becomes multiplication by (0-1); as '^' binds tighter than '*', "-2^2"
                    // becomes "(0-1)*2^2" and gives -4.
                    output = output + '(' + '0' + '-' + '1' + ')' + '*';
                }
            } else {
                output = output + expression.charAt(i);
            }
        }

        // A group still open at the end of the text is closed here.
        if (multFlag) {
            output += ')';
        }

        return output;
    }

    /**
     * Read token with lookahead.
     *
     * @param input Input expression
     * @param pos Index of expression to read from
     * @return new expression
     */
    private String readToken(String input, int pos) {
        // Numbers take all following digits and points; parentheses and characters whose token has
        // a precedence, such as '+' or 'E', are returned alone; a capital starts a name that takes
        // the following variable characters; anything else is a single character.
        String numstring = "" + input.charAt(pos);

        if ((numstring.charAt(0) == '.') || (isDigit(numstring.charAt(0)))) {
            for (int i = 1;
                    ((pos + i) < input.length())
                    && (isDigit(input.charAt(pos + i)) || (input.charAt(pos + i) == '.'));
                    i++) {
                numstring += input.charAt(pos + i);
            }

            return numstring;
        } else {
            if ((numstring.compareTo(")") == 0)
                    || (numstring.compareTo("(") == 0)
                    || (precedenceOf(tokens.idOf(numstring)) >= 1)) {
                return numstring;
            } else {
                if (isUpperLetter(numstring.charAt(0))) {
                    // For example "Yo(2)" yields "Yo" and "X*2" yields "X".
                    for (int i = 1;
                            ((pos + i) < input.length())
                            && ((isVariableChar(input.charAt(pos + i)))
                            );
                            i++) {
                        numstring += input.charAt(pos + i);
                    }
                } else {
                    return numstring;
                }

                return numstring;
            }
        }
    }

    /**
     * Counts the number of digits in a double.
     *
     * @param number value
     * @return number of digits
     */
    private int countDigits(double number) {
        // Counts significant digits of the flag-0 text without trailing zeros: a zero after the
        // first nonzero digit counts only once a later nonzero digit follows. Examples: "100"
        // gives 1, "1.05" gives 3 and "0.0012" gives 2.
        String in = formatDouble(number, 0, precision);
        boolean seenNonZero = false;
        int count = 0;
        int pendingZeros = 0;

        for (int i = 0; i < in.length(); i++) {
            if (isDigit(in.charAt(i))) {
                if ((!seenNonZero) && (in.charAt(i) != '0')) {
                    seenNonZero = true; // First non-zero digit
                    count++;
                } else if (seenNonZero && (in.charAt(i) == '0')) {
                    pendingZeros += 1;
                } else if (seenNonZero) {
                    count += pendingZeros + 1;
                    pendingZeros = 0;
                }
            }
        }

        return count;
    }

    /**
     * Replace constants with values.
     *
     * @param expression input expression
     * @return new expression
     */
    private String replaceConstants(String expression) {
        String newexp = expression;

        // Each symbol is replaced by the name at the same index of constantReplacements; the scan
        // then runs on through the inserted name, whose letters are not symbols, so nothing is
        // replaced twice.
        for (int i = 0; i < newexp.length(); i++) {
            for (int k = 0; k < constantSymbols.length; k++) {
                if (newexp.charAt(i) == constantSymbols[k]) {
                    newexp = newexp.substring(0, i) + constantReplacements[k] + newexp.substring(i + 1, newexp.length());
                    break;
                }
            }
        }

        return newexp;
    }

    /**
     * Dump rpn representations.
     *
     * @param index Row of the opcode table
     * @return output
     */
    private String dumpRpn(int index) {
        try {
            String out = "";

            int h = 0;
    
            // Number slots show their operand, and every other opcode shows its name from
            // Token.nameOf.
            while (opcodes[index][h] != Token.END) {
                if (opcodes[index][h] == Token.NUMBER) {
                    out += ("[" + operands[index][h] + "]");
                } else {
                    out += ("[" + Token.nameOf(opcodes[index][h]) + "]");
                }

                h++;
            }
    
            // A row without END runs past its 500 slots, and the exception below turns that into
            // an empty dump.
            return out;
        } catch (ArrayIndexOutOfBoundsException e) {
            return "";
        }
    }

    private static boolean isNearZero(double value) {
        // True only for nonzero values within 1e-15 of zero; an exact zero is not counted.
        if (value >= -1e-15 && value <= 1e-15) {
            if (value != 0.0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Evaluate function with X with postfix.
     *
     * @param functionIndex Index of the Y function
     * @param xValue Independent variable value
     * @return double value
     */
    public final double evaluateFunction(int functionIndex, double xValue) {
        // An invalid function skips evaluation and sets code 2 with its stored message, so
        // getResult returns NaN; functionIndex 0 and 1 map to opcode rows 1 and 2.
        if (functionValid[functionIndex]) {
            errors.setError(1, null);
            evaluateRpn(functionIndex + 1, xValue);
        } else {
            errors.setError(2, functionMessages[functionIndex]);
        }

        // The value comes back through result and the error state, so any failed evaluation
        // returns NaN.
        return getResult();
    }

    private static double sign(double a) {
        // NaN fails both comparisons and, like zero, gives 0.0.
        if (a < 0.0) {
            return -1.0;
        }

        if (a > 0.0) {
            return 1.0;
        }

        return 0.0;
    }

    /**
     * Evaluate postfix string.
     *
     * @param index Postfix array index to evaluate
     * @param x Independent variable value
     */
    private void evaluateRpn(int index, double x) {
        // Evaluates opcode row index on a value stack, pushing numbers and x and replacing
        // operands with each operator's result; row 0 is calculator input, rows 1 and 2 the graph
        // functions.
        DoubleStack stack = new DoubleStack();
        double addendum = 0.0;

        try {
            double val;
            double x2 = 0.0;

            // Any error breaks out of the loop at once, leaving the stack as it was at that point.
            for (int i = 0; opcodes[index][i] != Token.END; i++) {
                if (opcodes[index][i] == Token.NUMBER) {
                    try {
                        stack.push(operands[index][i]);
                    } catch (NumberFormatException e) {
                        errors.setError(21, formatDouble(operands[index][i], 0, precision));
                        break;
                    }
                } else if (opcodes[index][i] == Token.X) {
                    try {
                        stack.push(x);
                    } catch (NumberFormatException e) {
                        errors.setError(21, formatDouble(operands[index][i], 0, precision));
                        break;
                    }
                } else {
                    val = 0.0;

                    // Every operator first pops its right operand, or its sole argument, into x2;
                    // binary operators then also pop the value below as the left operand,
                    // addendum.
                    x2 = stack.peek();
                    stack.pop();

                    int args = 0;

                    if (opcodes[index][i] == Token.PLUS) {
                        args = 2;
                        addendum = stack.peek();
                        val = addendum + x2;
                        stack.pop();
                    } else if (opcodes[index][i] == Token.MINUS) {
                        args = 2;
                        addendum = stack.peek();
                        val = addendum - x2;
                        stack.pop();
                    } else if (opcodes[index][i] == Token.STAR) {
                        args = 2;
                        addendum = stack.peek();
                        val = addendum * x2;
                        stack.pop();
                    } else if (opcodes[index][i] == Token.DIVIDE) {
                        args = 2;
                        addendum = stack.peek();
                        val = addendum / x2;
                        stack.pop();
                    
                        // A zero divisor or an infinite quotient sets error 9, so both 1/0 and 0/0
                        // are rejected.
                        if (Double.isInfinite(val) || (x2 == 0.0)) {
                            errors.setError(9, null);
                            break;
                        }
                    } else if (opcodes[index][i] == Token.POWER) {
                        args = 2;
                        addendum = stack.peek();
    
                        // 0^0 is rejected with error 10 before pow is called; a NaN result from
                        // pow then gives error 11 and an infinite one error 19.
                        if ((addendum == 0.0) && (x2 == 0.0)) {
                            errors.setError(10, null);
                            break;
                        }

                        val = MathLib.pow(addendum, x2);
                        stack.pop();

                        if (Double.isNaN(val)) {
                            errors.setError(11, null);
                            break;
                        } else if (Double.isInfinite(val)) {
                            errors.setError(19, null);
                            break;
                        }
                    } else if (opcodes[index][i] == Token.EXPONENT) {
                        args = 2;
                        addendum = stack.peek();
                        // The scientific exponent scales the left operand: 2E3 pops 2 and 3 and
                        // pushes 2 * 10^3 = 2000.
                        val = addendum * MathLib.pow(10, x2);
                        stack.pop();
                    } else if (opcodes[index][i] == Token.LN) {
                        args = 1;

                        // Logarithms reject zero and negatives (errors 12 and 15), while square
                        // root and factorial reject only negatives (14 and 13).
                        if (x2 <= 0) {
                            errors.setError(12, null);
                            break;
                        }

                        val = MathLib.ln(x2);
                    } else if (opcodes[index][i] == Token.FAC) {
                        args = 1;

                        if (x2 < 0) {
                            errors.setError(13, null);
                            break;
                        }

                        // The argument is truncated before the product, so 3.7 gives 3! = 6.
                        val = factorial((int) x2);
                    } else if (opcodes[index][i] == Token.SQRT) {
                        args = 1;

                        if (x2 < 0) {
                            errors.setError(14, null);
                            break;
                        }

                        val = MathLib.sqrt(x2);
                    } else if (opcodes[index][i] == Token.LG) {
                        args = 1;

                        if (x2 <= 0) {
                            errors.setError(15, null);
                            break;
                        }

                        val = log10(x2);
                    
                    } else if (opcodes[index][i] == Token.ATANGENT) {
                        args = 2;
    
                        // In degree mode ('D') inverse trig results are converted from radians,
                        // and in the branches below trig arguments are converted to radians; any
                        // other angleUnit keeps radians.
                        addendum = (angleUnit == 'D') ? (180.0 / MathLib.PI) : 1.0;
                        val = MathLib.atan(x2) * addendum;
                    } else if (opcodes[index][i] == Token.ASINE) {
                        args = 2;

                        // asin and acos need an argument in -1..1; outside it errors 16 and 17 are
                        // set.
                        if ((x2 < -1) || (x2 > 1)) {
                            errors.setError(16, null);
                            break;
                        }

                        addendum = ((angleUnit == 'D')) ? (180.0 / MathLib.PI) : 1.0;
                        val = MathLib.asin(x2) * addendum;
                    } else if (opcodes[index][i] == Token.ACOSINE) {
                        args = 2;

                        if ((x2 < -1) || (x2 > 1)) {
                            errors.setError(17, null);
                            break;
                        }

                        addendum = ((angleUnit == 'D')) ? (180.0 / MathLib.PI) : 1.0;
                        val = MathLib.acos(x2) * addendum;
                    } else if (opcodes[index][i] == Token.SINE) {
                        args = 2;

                        addendum = ((angleUnit == 'D')) ? (MathLib.PI / 180.0) : 1.0;
                        val = MathLib.sin(x2 * addendum);
                    } else if (opcodes[index][i] == Token.COSINE) {
                        args = 2;

                        addendum = ((angleUnit == 'D')) ? (MathLib.PI / 180.0) : 1.0;
                        val = MathLib.cos(x2 * addendum);
                    } else if (opcodes[index][i] == Token.TANGENT) {
                        args = 2;

                        addendum = ((angleUnit == 'D')) ? (MathLib.PI / 180.0) : 1.0;
                        val = MathLib.tan(x2 * addendum);
                    } else if (opcodes[index][i] == Token.Yo) {
                        args = 1;
                        // Y1 and Y2 calls evaluate their own rows through evaluateFunction, which
                        // resets the error state and overwrites result before this row's
                        // evaluation continues.
                        val = evaluateFunction(0, x2);
                    } else if (opcodes[index][i] == Token.Yt) {
                        args = 1;
                        val = evaluateFunction(1, x2);
                    } else if (opcodes[index][i] == Token.ABS) {
                        args = 1;
                        val = MathLib.abs(x2);
                    } else if (opcodes[index][i] == Token.RAND) {
                        args = 1;
                        // The bound is the argument cast to int, so 6.9 gives a whole number from
                        // 0 to 6.
                        val = randomInt((int) x2);
                    } else if (opcodes[index][i] == Token.MODULO) {
                        args = 2;
                        addendum = stack.peek();
                        val = mod(addendum, x2);
                        stack.pop();
                    } else if (opcodes[index][i] == Token.PART) {
                        args = 1;
                        val = truncate(x2);
                    } else if (opcodes[index][i] == Token.DEG) {
                        args = 1;
                        val = Math.toDegrees(x2);
                    } else if (opcodes[index][i] == Token.RAD) {
                        args = 1;
                        val = Math.toRadians(x2);
                    } else if (opcodes[index][i] == Token.CIEL) {
                        args = 1;
                        val = Math.ceil(x2);
                    } else if (opcodes[index][i] == Token.FLOOR) {
                        args = 1;
                        val = Math.floor(x2);
                    } else if (opcodes[index][i] == Token.SINH) {
                        val = sinh(x2);
                        args = 1;
                    } else if (opcodes[index][i] == Token.COSH) {
                        val = cosh(x2);
                        args = 1;
                    } else if (opcodes[index][i] == Token.TANH) {
                        val = tanh(x2);
                        args = 1;
                    } else if (opcodes[index][i] == Token.COSEC) {
                        val = csc(x2);
                        args = 1;
                    } else if (opcodes[index][i] == Token.COT) {
                        val = cot(x2);
                        args = 1;
                    } else if (opcodes[index][i] == Token.SEC) {
                        val = sec(x2);
                        args = 1;
                    } else if (opcodes[index][i] == Token.SIG) {
                        val = sign(x2);
                        args = 1;
                    } else if (opcodes[index][i] == Token.Py) {
                        args = 1;
                        // Derivative opcodes give the slope of Y1 or Y2 at the argument, using the
                        // step search in derivative.
                        val = derivative(x2, 0);
                    } else if (opcodes[index][i] == Token.Pt) {
                        args = 1;
                        val = derivative(x2, 1);
                    } else if (opcodes[index][i] == Token.UNKNOWN) {
                        // An unknown token stops evaluation with error 6.
                        errors.setError(6, null);
                        break;
                    } 

                    // Fix near zero trigonometric values
                    if (isNearZero(val) && tokens.isTrigonometric(opcodes[index][i]) && (index == 0)) {
                        // Only calculator input (row 0) gets this: a nonzero trigonometric result
                        // within 1e-15 of zero becomes 0 when the argument, or with args 2 the
                        // angle factor, still has more than 13 significant digits after rounding
                        // to 14. Example: the sine of the full-length pi that substituteConstants
                        // inserts is about 1.2e-16 and becomes 0 if Token classes that opcode as
                        // trigonometric.
                        if (countDigits(roundTo(x2, 14)) > 13
                                || ((args == 2) && (countDigits(roundTo(addendum, 14)) > 13))) {
                            System.err.println("Almost Zero");
                            val = 0.0; // Round to zero result
                        }
                    }

                    stack.push(val);
                }
            }

            // The top of the stack is the answer; an infinite one sets error 19 and a NaN one
            // error 22.
            if (!errors.isError()) {
                if (Double.isInfinite(stack.peek())) {
                    errors.setError(19, null);
                }

                if (Double.isNaN(stack.peek())) {
                    errors.setError(22, null);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // An ArrayIndexOutOfBoundsException during evaluation is reported as error 20 unless
            // an error was already set.
            if (!errors.isError()) {
                errors.setError(20, null);
            }
        }

        // An empty stack at the end, as for a row holding only END, also gives error 20.
        if (stack.isEmpty() && !errors.isError()) {
            errors.setError(20, null);
        }

        if (!errors.isError()) {
            // result changes only on success, so an error keeps the previous value, which
            // getResult hides behind NaN.
            result = stack.peek();
        }
    }

    /**
     * Replace string tokens.
     *
     * @param expr Input expression
     * @param token Token to search for
     * @param replacement New token
     * @param startCompare Require that the match is not followed by a variable character
     * @return replaced
     */
    private String replaceToken(String expr, String token, String replacement, boolean startCompare) {
        String output = "";
        int i = 0;
        int p = 0;

        // Scans left to right, copying characters; at each occurrence of the token's first
        // character it measures how far the token matches, so token must not be empty.
        while (i < expr.length()) {
            if (expr.charAt(i) == token.charAt(0)) {
                p = 1;

                while (((i + p) < expr.length()) && (p < token.length())
                        && (expr.charAt(i + p) == token.charAt(p))) {
                    p++;
                }

                // A full match is replaced when startCompare is off, when it ends the text, or
                // when the next character is not a variable character; otherwise one character is
                // copied and the scan resumes after it. Example with startCompare: "Yo+Y" with
                // token "Y" and replacement "(2)" gives "Yo+(2)".
                if ((p == token.length()) && ((!startCompare) || (i + p == expr.length()) || (!isVariableChar(expr.charAt(i + p))))) {
                    output += replacement;
                    i += p;
                } else {
                    output += expr.charAt(i);
                    i++;
                }
            } else {
                output += expr.charAt(i);
                i++;
            }
        }

        return output;
    }

    /**
     * Round double.
     *
     * @param num Input
     * @param pres Target precision
     * @return Rounded input
     */
    public final double roundTo(double num, int pres) {
        // Keeps pres significant digits of |num| by adding half a unit in the last kept place and
        // then zeroing the digits after it; NaN and 0 return as they are, and the sign is restored
        // at the end. Example: roundTo(0.012345, 2) adds 0.0005 and gives 0.012.
        if (Double.isNaN(num)) {
            return Double.NaN;
        }

        if (num == 0.0) {
            return 0.0;
        }

        boolean flip = false;
        double round = 5;

        if (num < 0.0) {
            num *= -1;
            flip = true;
        }

        // Round 5
        for (int i = 0; i < pres; i++) {
            // round starts at 5 and becomes 5 * 10^-pres, e.g. 0.05 for pres 2.
            round /= 10;
        }

        // Count 0's
        String count = formatDouble(num, 0, precision);

        // Each zero before the first nonzero digit moves the half-unit one place further right,
        // giving 0.0005 for 0.012345.
        for (int i = 0; ((count.charAt(i) == '0') || (count.charAt(i) == '.')); i++) {
            if (count.charAt(i) == '0') {
                round /= 10;
            }
        }

        if (count.charAt(0) != 0) {
            // With a point in the text, each integer digit after the first moves the half-unit one
            // place left, e.g. 12.5 with pres 2 gets 0.5 and rounds to 13.
            for (int i = 0; i < count.indexOf('.') - 1; i++) {
                round *= 10;
            }
        }

        count = formatDouble(num + round, 0, precision);

        int loop = 0;
        boolean startCount = false;

        // Walks the rounded text, counting digits from the first nonzero one; at the pres-th digit
        // it keeps the text up to there.
        for (int i = 0; i < count.length(); i++) {
            if (isDigit(count.charAt(i)) && (count.charAt(i) != '0')) {
                startCount = true;
            }

            if (isDigit(count.charAt(i)) && (startCount)) {
                loop++;
            }

            if (loop == pres) {
                String rounded = count.substring(0, i + 1);

                // Digits between the kept part and the decimal point become zeros so the magnitude
                // stays, e.g. "12345.05" with pres 2 gives "12000"; digits after the point are
                // dropped.
                for (int x = 0; x < (count.length() - (i + 1)); x++) {
                    if (count.charAt((i + 1) + x) == '.') {
                        break;
                    }

                    rounded += "0";
                }

                return Double.parseDouble(rounded) * (((flip) ? -1 : 1));
            }
        }

        // Text with fewer than pres significant digits is parsed whole.
        return Double.parseDouble(count) * (((flip) ? -1 : 1));
    }

    /**
     * Iterative factorial.
     *
     * @param num Input
     * @return Factorialed input
     */
    private static double factorial(int num) {
        // 0 and 1 return 1.0 because the loop starts at 2.
        double f = 1.0;

        // Past 170! the product is infinite, so the loop stops there.
        for (int x = 2; x <= num && !Double.isInfinite(f); x++) {
            f *= x;
        }

        return f;
    }

    private double log10(double val) {
        // Base-10 logarithm as the ratio of two natural logarithms from MathLib.
        return MathLib.ln(val) / MathLib.ln(10);
    }

    /**
     * Add to history.
     *
     * @param input Input expression
     * @param result outut
     * @param label label
     */
    public final void addHistory(String input, double result, String label) {
        // History is a ring of historySize slots: the index advances before writing, so from the
        // initial 18 the first entry goes to slot 19 and the next to slot 0, and
        // substituteConstants reads Ans from the newest slot.
        historyIndex = (historyIndex + 1) % historySize;
        historyExpressions[historyIndex] = input;
        historyResults[historyIndex] = result;
        historyLabels[historyIndex] = label;
        // historyCount grows by one per entry up to historySize and stays there once old slots
        // start being overwritten.
        historyCount = Math.min(historySize, historyCount + 1);
    }
}
