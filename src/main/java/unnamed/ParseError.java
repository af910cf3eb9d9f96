package unnamed;

/**
 * Keeps track of error code and message for use in showing messages
 * to the user
 */
public final class ParseError {

	/**
	 * Contains the error code
	 */
	public int code = 0;

	/**
	 * The error message
	 */
	public String message = null;

	/**
 	* List of messages
 	*/
	private static final String messages[] = {
		"",
		"|",
		"|",
		"Error: Bad start of expr.",
		"Error: Bad end of expr.",
		"Error: Bad store (>) value",
		"Error: Error with |",
		"Error: Bad Parenthesis",
		"Error: Bad value in Fn=|",
		"Error: Divide by zero!",
		"Error: Undefined power (0^0)",
		"Error: Bad power (^)",
		"Error: Bad Ln",
		"Error: Bad Fac",
		"Error: Sqrt of negative",
		"Error: Bad Lg",
		"Error: Invalid Asin argument",
		"Error: Invalid Acos argument ",
		"Error: Unknown token (|)",
		"Error: Infinity",
		"Error: Bad expression",
		"Error: Bad number (|)",
		"Error: Not a number",
		"Error: Unpermitted character (|)",
		"Error: Undefined function"
	};

	/**
 	* Determines if there is an error
 	*/
	public final boolean isError() {
		// Codes 0 to 2 are not errors; 1 and 2 print only the message.
		if (code >= 3) {
			return true;
		}
		return false;
	}

	/**
 	* Sets the error
 	*/
	public final void setError(int error, String message) {
		code = error;
		this.message = message;
	}

	/**
 	* Formats the message.  Replaces | with the message
 	* (such as a bad place in the list of characters, a constant, etc)
 	*/
	public final String formatMessage() {
		// Each | becomes message, so code 21 with "1.2.3" gives "Error: Bad number (1.2.3)". A
		// null message appears as the text null. code must index messages.
		String msg = "";
		for (int i = 0; i < messages[code].length(); i++) {
			if (messages[code].charAt(i) == '|') {
				msg = msg + message;
			} else {
				msg = msg + messages[code].charAt(i);
			}
		}
		return msg;
	}

}
