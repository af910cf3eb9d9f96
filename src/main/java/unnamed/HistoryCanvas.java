package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The history lets you choose a previous expression to 
 * edit or recall.
 */
public final class HistoryCanvas extends Canvas implements Runnable {

	/**
	 * The owner canvas is where you go when Back or Select are pressed
	 */
	private CalcCanvas owner;

	private Font font;
	private int lineHeight;
	private int width, height;
	private double splitRatio;
	private String[] entries;
	private double[] values;

	/**
	 * mode = 0 for expression list, 
	 * mode = 1 for value list
	 */
	private int mode;

	/**
	 * Selected item index
	 */
	private int selected;

	/**
	 * Determines what line is at the top of the page
	 */
	private int topRow;

	/**
	 * Number of lines that are legible on the screen
	 */
	private int visibleRows;

	/**
	 * Thread that keeps scrolling while a key is held down
	 */
	private Thread scrollThread;

	/**
	 * Invoked by the scroll thread.  Scrolls with a nice
	 * delay between items.
	 */
	public final void run() {
		// Runs until stopScroll or a newer startScroll replaces scrollThread; the interrupt ends a
		// pending sleep. The first step waits 300 ms and later ones 100 ms, and topRow follows the
		// selection to keep it on screen.
		Thread thisThread = Thread.currentThread();
		try {
			boolean first = true;
			while (scrollThread == thisThread) {
				if (scrollDirection == -1) {
					selected = Math.max(0, selected - 1);
					if (selected < topRow) {
						topRow--;
						
					}
				} else {
					selected = Math.min(entries.length-1, selected + 1);
					if ((selected + 1) > topRow + visibleRows) {
						topRow++;
						
					}
				}
				repaint();
				Thread.sleep(first ? 300 : 100);
				first = false;
			}
		} catch (java.lang.InterruptedException e) {}
	}

	/**
	 * If scroll direction is -1 the item selected is moved up, 
	 * if it is 1 the item selected is moved down.
	 */
	private int scrollDirection;

	public HistoryCanvas(CalcCanvas owner) {
		this.owner = owner;
	}

	/**
	 * The owner of the canvas sets the list of items in the
	 * history list.
	 * @param buffer is the list of entries
	 * @param values are the values for the corresponding entry
	 */
	public final void setEntries(String[] buffer, double[] values) {
		// Must run before the canvas is shown, since paint and keyPressed read these fields.
		entries = buffer;
		this.values = values;
		height = getHeight();
		width = getWidth();
		font = owner.font;
		lineHeight = font.getHeight();
		
		// The answer column is as wide as the widest expected answer text plus 3 pixels; the rest
		// goes to expressions.
		splitRatio = ((double) (width - font.stringWidth("-5.555555E-99") - 3)) / ((double) width);
		mode = 0;
		selected = entries.length - 1;
		// The header and footer each take a line. E.g. height 160, lineHeight 16: (160-32-1)/16 =
		// 7 rows; with 10 entries topRow is 3, so the last one shows.
		visibleRows = (height - 2 * lineHeight - 1) / lineHeight;
		topRow = entries.length > visibleRows ? entries.length - visibleRows : 0;
	}

	private void paintBackground(Graphics p) {
		owner.setPaletteColor(p, owner.cBack);
		p.fillRect(0,0,width,height);
	}

	private void paintList(Graphics p, int offset) {
		if (entries.length > 0) {
			// Shift so that row topRow lands at offset, just under the header.
			p.translate(0, offset - topRow * lineHeight);
			// Paint selection box
			if (mode == 0) {
				owner.setPaletteColor(p, owner.cGraphX);
			 	p.fillRect(
					(int) (mode * width * splitRatio), 
					selected * lineHeight, 
					mode == 0 ? (int) (width * splitRatio) : (int) (width*(1-splitRatio)), 
					lineHeight); 
			}

			// Paint question text
			owner.setPaletteColor(p, owner.cForeInits);
			for (int i = topRow; i < entries.length; i++) {
				if ((i - topRow) < visibleRows) {
					p.drawString(owner.encodeInput(entries[i]), 3, i * lineHeight, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Paint answer text
			for (int i = topRow; i < entries.length; i++) {
				if ((i - topRow) < visibleRows) {

					owner.setPaletteColor(p, owner.cBack);
					// Clear the answer cell first, which also hides expression text running past
					// the divider.
					p.fillRect((int) (width*splitRatio) + 1, i * lineHeight + 1, (int) (width*(1-splitRatio)) - 1, lineHeight - 1);
					
					if (i == selected) {
						if (mode == 1) {
							owner.setPaletteColor(p, owner.cGraphX);
							p.fillRect(
								(int) (mode * width * splitRatio), 
								selected * lineHeight + 1, 
								mode == 0 ? (int) (width * splitRatio) : (int) (width*(1-splitRatio)), 
								lineHeight - 1); 
						}
					}

					owner.setPaletteColor(p, owner.cForeInits);
					// NaN values show as N/A.
					p.drawString(Double.isNaN(values[i]) ? "N/A" : owner.engine.formatDouble(owner.engine.roundTo(values[i],7), 1, 7),3+( int ) (width * splitRatio),i *  (lineHeight),  Graphics.TOP | Graphics.LEFT);
					owner.setPaletteColor(p, owner.cBorders);
					p.drawLine(0,(i+1) * lineHeight ,width - 1,(i+1) * lineHeight );

				}
			}

			owner.setPaletteColor(p, owner.cBorders);
			p.drawLine((int) (width*splitRatio) ,-offset,(int) (width*splitRatio) , lineHeight * entries.length);
			p.drawLine(0,-offset,0,lineHeight * entries.length);
			p.drawLine(width-1,-offset,width - 1,lineHeight * entries.length);

			p.translate(0,-(offset - topRow * lineHeight));
		} else {
			owner.setPaletteColor(p, owner.cForeInits);
			p.drawString("No Previous", width / 2, height / 2 - lineHeight, Graphics.TOP | Graphics.HCENTER);
			p.drawString("Entries", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void paint(Graphics p) {
		p.setFont(font);
		paintBackground(p);
		// The list is painted first so the header and footer bars cover rows scrolled beneath
		// them.
		paintList(p, lineHeight);

		owner.setPaletteColor(p, owner.cForeHlght);
		p.fillRect(0,0,width - 1,lineHeight);
		owner.setPaletteColor(p, owner.cForeDirect);
		p.drawRect(0,0,width-1,lineHeight);
		p.drawLine((int) (width*splitRatio),0 ,(int) (width*splitRatio),lineHeight);

		p.drawString("Expression" ,(int) (width*splitRatio / 2),1 ,Graphics.HCENTER | Graphics.TOP);

		p.drawString("Answer" ,(int) (width*splitRatio + width*(1-splitRatio) / 2),1 ,Graphics.HCENTER | Graphics.TOP);


		owner.setPaletteColor(p, owner.cForeHlght);
		p.fillRect(0,height - lineHeight - 2, width, lineHeight + 2);
		owner.setPaletteColor(p, owner.cForeDirect);
		p.drawLine(0,height - lineHeight - 2, width, height - lineHeight - 2);
		p.drawString(" Select",0,height,Graphics.BOTTOM | Graphics.LEFT);
		p.drawString("Back ",width,height,Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Starts the scroll thread
	 * @param dir -1 is up, 1 is down
	 */
	private void startScroll(int dir) {
		scrollDirection = dir;
		// A new thread starts on each press; an older one exits at its next check, since
		// scrollThread no longer refers to it.
		scrollThread = new Thread(this);
		scrollThread.start();
	}

	/**
	 * Interrupts the scroll thread. Notifying it that the
	 * scroll key is no longer pressed.
	 */
	private void stopScroll() {
		if (scrollThread != null) {
			scrollThread.interrupt();
			scrollThread = null;
			scrollDirection = 0;
		}
	}

	public final void keyReleased(int keyCode) {
		if (getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN) {
			stopScroll();
			return;
		}
	}

	public final void keyPressed(int keyCode) {
		if (entries.length > 0) {
			if (getGameAction(keyCode) == UP) { 
				startScroll(-1);
			} else if (getGameAction(keyCode) == DOWN) {
				startScroll(1);
			} else if (getGameAction(keyCode) == RIGHT && mode == 0) {
				mode = 1;
			} else if (getGameAction(keyCode) == LEFT && mode == 1) {
				mode = 0;
			} else if (getGameAction(keyCode) == FIRE 
						  || keyCode == owner.keyCodes[ 0]) {
				// In expression mode the editor text is replaced; in answer mode the value is
				// inserted, and nothing is inserted for NaN. Either way the calculator screen
				// returns.
				if (mode == 0) {
					owner.editor.text = entries[selected];
					owner.moveCursorToEnd();
				} else {
					if (!Double.isNaN(values[selected])) {
						owner.insertText(owner.engine.formatDouble(owner.engine.roundTo(values[selected],owner.engine.precision + 2),owner.engine.outputFormat, owner.engine.precision));
					}
				}
				owner.midlet.display.setCurrent(owner);
				owner.resetMode();
			}
		}
		// This key goes back without choosing, even when the list is empty.
		if (keyCode == owner.keyCodes[ 1]) {
			owner.midlet.display.setCurrent(owner);
			owner.resetMode();
		}
		repaint();
	}

}
