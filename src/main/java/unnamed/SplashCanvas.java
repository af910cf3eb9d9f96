package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * SplashCanvas displays a splash-screen with the version,
 * the registration state and the current status of the loading.
 */
public final class SplashCanvas extends Canvas {

	private String version;

	/**
	 * 0 shows "Unregistered", and any other value shows "Registered".
	 */
	private int registered;

	/**
	 * Stores the current progress of the loading (percentage)
	 */
	private int progress = 0;

	/**
	 * A message describing the status of the loading procedure
	 */
	private String status = "";

	/**
	 * Small font used to display the status of loading, as well as version number,
	 * and site address
	 */
	private Font smallFont = Font.getFont(Font.FACE_MONOSPACE,
													  Font.STYLE_PLAIN,
													  Font.SIZE_MEDIUM);
	/**
	 * Large font used to display the title, Calcuphone
	 */
	private Font largeFont = Font.getFont(Font.FACE_MONOSPACE,
													  Font.STYLE_PLAIN,
													  Font.SIZE_LARGE);

	public SplashCanvas(String version, int registered) {
		this.version = version;
		this.registered = registered;
	}

	public final void paint(Graphics p) {
		p.setFont(smallFont);
		p.setColor(0,0,0);
		p.fillRect(0,0,getWidth(),getHeight());
		p.setColor(150,150,150);
		p.drawString("Version: " + version, getWidth()/2, 0, Graphics.HCENTER | Graphics.TOP);
		p.drawString((registered == 0 ? "Unregistered" : "Registered"), getWidth()/2, smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
		p.setFont(largeFont);
		p.setColor(255,255,255);
		// The title sits a quarter font height above centre, and the loading line the same
		// distance below.
		p.drawString("Calcuphone", getWidth()/2, getHeight()/2 - largeFont.getHeight()/4, Graphics.HCENTER | Graphics.BOTTOM);
		p.setFont(smallFont);
		p.setColor(255,0,0);
		p.drawString("Loading, please wait...", getWidth()/2, getHeight()/2 + largeFont.getHeight()/4, Graphics.HCENTER | Graphics.TOP);
		p.setColor(150,150,150);
		p.drawString("www.pocketcalc.example",getWidth()/2,getHeight() - smallFont.getHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);

		p.setColor(255,0,0);
		// progress is a percentage of the screen width, e.g. 50 on a 176-pixel screen fills 88
		// pixels; the bar sits behind the status line drawn next.
		p.fillRect(0,getHeight() - smallFont.getHeight() - 1, (int) (getWidth() * (progress / 100.0)), smallFont.getHeight() );
		p.setColor(255,255,255);
		p.drawString(status, getWidth() /2, getHeight() , Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Call with prog from 0 to 100; repaint only requests a redraw.
	 */
	public final void setProgress(int prog, String stat) {
		status = stat;
		progress = prog;
		repaint();
	}

}
