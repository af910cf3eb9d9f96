package unnamed;

public final class TextBuffer {

	public String[] lines;
	public String text = "";
	public Point savedPosition = new Point(0,0);
	public Point position = new Point(0,0);
	public int lineWidth;
	public String lastEntry = "";
	/**
	 * Prepended to every stored line by append.
	 */
	public char separator = (char) 115;

	public TextBuffer(int maxLines, int lineWidth) {
		lines = new String[maxLines];
		clearLines();
		this.lineWidth = lineWidth;
	}

	private void clearLines() {
		for (int i = 0; i < lines.length; i++) {
			lines[i] = "";
		}
	}

	public final void insert(String symbols, int position) {
		// position must lie within 0..text.length(), or substring throws.
		text = text.substring(0, position) + symbols + text.substring(position, text.length());
	}

	public final void delete(int position, int length) {
		text = text.substring(0, position) + text.substring(position + length, text.length());
	}

	private void growLines() {
		System.err.println("Doubling text-array to " + (2 * lines.length));
		// Copies into an array twice the size; e.g. 10 lines become 20.
		String[] newLines = new String[2 * lines.length ];
		for (int i = 0; i < newLines.length; i++) {
			newLines[i] = "";
		}

		for (int i = 0; i < lines.length; i++) {
			newLines[i] = lines[i];
		}

		lines = newLines;
	}

	/**
	 * Flush the text stored in the text-entry buffer to the
	 * permanent storage array
	 */
	public final void commit() {
		append(text);
		lastEntry = text;
		text = "";
	}

	/**
	 * Signify begin a new line in the array
	 */
	public final void newLine() {
		// Advance only if the current row holds text, so repeated calls add no blank rows.
		if (!(position.x == 0)) {
			position.y++;
			position.x = 0;
		}
		// Grow when the row reaches lines.length - 2.
		if (position.y == (lines.length - 2)) {
			growLines();
		}
	}

	/**
	 * Saves the cursor position
	 */
	public final void snapshotPosition() {
		savedPosition = new Point(position.x, position.y);
		if (savedPosition.x == lineWidth + 1) {
			savedPosition.x = 0;
			savedPosition.y++;
		}
	}

	/**
	 * Add text to permanent storage array.
	 * @param value String representing the text to add
	 */
	public final void append(String value) {
		// Wraps after lineWidth characters; the separator does not count toward the width.
		for (int i = 0; i < value.length(); i++) {
			if (position.x == 0) {
				lines[position.y] = lines[position.y] + separator;
			}
			lines[position.y] = lines[position.y] + value.charAt(i);
			position.x++;
			if (position.x == lineWidth) {
				position.x = 0;
				position.y++;
				if (position.y == (lines.length - 2)) {
					growLines();
				}
			}
		}
	}


}
