package unnamed;

/**
 *
 * Contains the constants and definitions for tokens as well
 * as convenience functions for tokens.  So as to avoid using
 * Enumeration, or String-comparisons, simple constants are used.
 */
public final class Token {
	
	/*
	 * Constants for the token types.
	 * Token identities differ from tokens in that
	 * identities are simple integers, and tokens are objects
	 */
	public static final int NULL       = 0;
	/**
	 * Each value is its name's index in tokenNames, so adding a token means inserting it at the
	 * same position in both. isTrigonometric and isFunction rely on the ranges SINE..COT and SQRT..Pt.
	 */
	public static final int NUMBER     = 1;
	public static final int STOREOP    = 2;
	public static final int END        = 3;
	public static final int DECIMAL    = 4;
	public static final int OPENPARENS = 5;
	public static final int CLOSEPARENS= 6;	
	public static final int MINUS      = 7;
	public static final int PLUS       = 8;
	public static final int STAR       = 9;
	public static final int DIVIDE     = 10;
	public static final int POWER      = 11;
	public static final int MODULO     = 12;
	public static final int EXPONENT   = 13;
	public static final int PI         = 14;
	/**
	 * Shares the name E with EXPONENT, so idOf never returns it.
	 */
	public static final int NUMEULER   = 15;
	public static final int X          = 16;
	public static final int Y          = 17;
	public static final int Z          = 18;
	public static final int ANS        = 19;
	public static final int SQRT       = 20;
	public static final int SINE       = 21;
	public static final int COSINE     = 22;
	public static final int TANGENT    = 23;
	public static final int ASINE      = 24;
	public static final int ACOSINE    = 25;
	public static final int ATANGENT   = 26;
	public static final int SINH       = 27;
	public static final int COSH       = 28;
	public static final int TANH       = 29;
	public static final int COSEC      = 30;
	public static final int SEC        = 31;
	public static final int COT        = 32;
	public static final int LG         = 33;
	public static final int LN         = 34;
	public static final int FAC        = 35;
	public static final int ABS        = 36;
	public static final int Yo         = 37;
	public static final int Yt         = 38;
	public static final int RAND       = 39;
	public static final int PART       = 40;
	public static final int FLOOR      = 41;
	public static final int CIEL       = 42;
	public static final int SIG        = 43;
	public static final int DEG        = 44;
	public static final int RAD        = 45;
	public static final int Py         = 46;
	public static final int Pt         = 47;
	public static final int UNKNOWN    = 48;


	public final boolean isTrigonometric(int which) {
		// Sin through Cot.
		if (which >= SINE && which <= COT) {
			return true;
		}
		return false;
	}

	public final boolean isFunction(int which) {
		// Sqrt through Yt'.
		if (which >= SQRT && which <= Pt) {
			return true;
		}
		return false;
	}

	/**
	 * List of token names, the order of which must correspond
	 * to the order of the list declared above
	 */
	private static final String[] tokenNames = {
		"NULL",
		"NUMBER",
		">",
		"End",
		".",
		"(",
		")",
		"-",
		"+",
		"*",
		"/",
		"^",
		"%",
		"E",
		"Pi",
		"E",
		"X",
		"Y",
		"Z",
		"Ans",
		"Sqrt",
		"Sin",
		"Cos",
		"Tan",
		"Asin",
		"Acos",
		"Atan",
		"Sinh",
		"Cosh",
		"Tanh",
		"Csc",
		"Sec",
		"Cot",
		"Lg",
		"Ln",
		"Fac",
		"Abs",
		"Yo",
		"Yt",
		"Rand",
		"Part",
		"Floor",
		"Ciel",
		"Sig",
		"Deg",
		"Rad",
		"Yo\'",
		"Yt\'",
		"Unknown"
	};

	/**
	 * Retrieves the name of a token
	 * @param which The token identity whose name is returned
	 * @return The String describing the token
	 */
	public static String nameOf(int which) {
		// which must be 0 to 48.
		return tokenNames[which];
	}

	/**
	 * Determines the identity of a token based on its name
	 * @param which String name of token
	 * @return <code>NUMBER</code> if the token is automatically
	 * determined to be a numeric.  Otherwise, if the token matches
	 * a constant specified above the associated integer is returned.
	 * Otherwise, <code>UNKNOWN</code> is returned.
	 */
	public final int idOf(String which) {
		// The numeric test runs first, so "." alone comes back as NUMBER, not DECIMAL, while a
		// lone "-" is MINUS. Names match case-sensitively, and "" gives UNKNOWN.
		if (isNumeric(which)) {
			return NUMBER;
		}
		for (int i = 0; i < tokenNames.length; i++) {
			if (tokenNames[i].compareTo(which) == 0) {
				return i;
			}
		}
		return UNKNOWN;
	}

	/**
	 * Determines if a string looks like a number
	 * @param expr String to be tested for numericity
	 * @return True if expr is numeric
	 */
	private static boolean isNumeric(String expr) {
		// Only the characters are checked, not their shape, so "1-2.." and "--" count as numeric;
		// a lone "-" does not.
		for (int i = 0; i < expr.length(); i++) {
			if ((expr.charAt(i) < '0' || expr.charAt(i) > '9') && expr.charAt(i) != '.' && expr.charAt(i) != '-') {
				return false;
			}
		}
		if ((expr.length() == 1 && !(expr.charAt(0) == '-')) || expr.length() > 1) {
			return true;
		}
		return false;
	}


}
