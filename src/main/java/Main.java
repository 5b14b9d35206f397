/*
 * Runs the MIDlet lifecycle: the first startApp creates the GameCanvas and runs it on its own
 * thread. Later startApp calls resume it through showNotify, pauseApp calls hideNotify, and
 * destroyApp drops the static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	/** GameCanvas. */
	protected static GameCanvas gameLoop;

	/** The Display. */
	protected static Display display;

	/** The Thread for GameCanvas. */
	protected static Thread gameThread;


	/**
	 * Constructor.
	 */
	public Main() {
		display = Display.getDisplay(this);
	}


	/** Start. */
	public final void startApp() {

		// A null gameLoop marks a first start; otherwise this is a resume after pause.
		if (gameLoop == null) {

			gameLoop = new GameCanvas(this);
			gameThread = new Thread(gameLoop);
			try {
				gameThread.start();
			} catch (Exception e) { /* */ }
		} else {
			gameLoop.showNotify();
		}

	}


	/** Destroy. */
	public final void destroyApp(boolean unconditional) {
		gameLoop = null;
		gameThread = null;
		display = null;
	}


	/** Pause. */
	public final void pauseApp() {

		gameLoop.hideNotify();

	}


}
