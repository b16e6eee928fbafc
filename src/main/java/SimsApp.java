/*
 * Runs the game as a MIDlet. The first startApp builds the GameScreen, loads its assets, shows
 * title scene 8 with music and starts a thread. Later startApp calls only show the screen again.
 * The thread's run loop ticks every 50 ms: it decays key states, turns a FIRE press on the title
 * into play, and repaints. The static paused flag, set by pauseGame and cleared by resumeGame,
 * stops that switch into play.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SimsApp extends MIDlet implements Runnable {

	public static String locale = "en";
	public static int localeIndex;
	public static boolean paused;

	// 1 on the title, 2 in play
	public int gameState;

	private GameScreen screen;
	private Thread thread;

	public final void startApp() {
		// A null screen marks the first launch, so a resume after a pause neither reloads assets
		// nor starts a second thread.
		if (screen == null) {
			screen = new GameScreen(this);
			screen.loadStrings();
			screen.loadMidiData();
			screen.loadTitleFrames();
			screen.loadMenuFrames();
			screen.loadUiImages();
			screen.loadScene(8);
			screen.mbTitleMode = true;
			gameState = 1;
			Display.getDisplay(this).setCurrent(screen);
			screen.playMusic(0, 0, true);
			thread = new Thread(this);
			thread.start();
		} else {
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	public final void pauseApp() {
		screen.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
		// Clearing the field ends run's loop, which keeps going only while this field holds the
		// looping thread.
		thread = null;
		screen.releasePlayer();
	}

	public final void pauseGame() {
		paused = true;
		screen.repaint();
	}

	public final void resumeGame() {
		paused = false;
		screen.repaint();
	}

	public final void run() {
		while (thread == Thread.currentThread()) {
			screen.decayKeyStates();
			// While paused, FIRE is ignored, so play cannot start from behind a pause.
			if (!paused && gameState == 1 && screen.hasFlag(Canvas.FIRE)) {
				screen.stopMusic(0);
				screen.loadLevelFrames(0);
				screen.loadScene(0);
				screen.mbTitleMode = false;
				screen.mbPanelVisible = true;
				gameState = 2;
			}
			screen.repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}
}
