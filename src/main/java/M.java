import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. The first startApp creates the GameCanvas, makes it current
 * and schedules its first run() with callSerially, after which run() reschedules itself. A
 * later startApp comes back from pauseApp with the canvas still current, so the canvas is told
 * it is shown again and showNotify resumes the game.
 */
public final class M extends MIDlet {

	private static M instance;

	private GameCanvas canvas;

	public M() {
		instance = this;
	}

	protected final void startApp() {
		Display display = Display.getDisplay(this);
		if (canvas == null) {
			canvas = new GameCanvas(display);
			display.setCurrent(canvas);
			display.callSerially(canvas);
			return;
		}
		canvas.showNotify();
	}

	protected final void pauseApp() {
		GameCanvas.pauseGame();
	}

	protected final void destroyApp(boolean unconditional) {
		GameCanvas.saveGame();
	}

	/**
	 * Saves and ends the MIDlet; called from the exit screen and the pause menu.
	 */
	public static final void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
