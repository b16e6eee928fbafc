import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts SimsApp in MicroEmulator's headless device, once for each test JVM, and reads what its screen paints. */
final class Phone {

	// colours of the placeholder data files
	static final int SCENE_0 = 0x538D6F, SCENE_5 = 0x9983C9, SCENE_6_PALETTE = 0x9A9458, SCENE_9 = 0x58E292,
			SCENE_8 = 0xDE68CC, TITLE_BAR = 0x592B21, STATUS_BAR = 0x9CB63E, PAUSE = 0x109C73;

	static SimsApp app;
	static GameScreen screen;

	static void start() {
		// Only the first call starts the emulator; every test class in the JVM shares it.
		if (app == null) {
			Headless.main(new String[] { "--usesystemclassloader", "SimsApp" });
			app = (SimsApp) MIDletBridge.getCurrentMIDlet();
			screen = (GameScreen) Display.getDisplay(app).getCurrent();
		}
	}

	/** presses FIRE on the title and waits for play */
	static void play() throws InterruptedException {
		screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
		// Waits at most 40 × 50 ms = 2 s for the tick to see FIRE.
		for (int i = 0; i < 40 && app.gameState != 2; i++)
			Thread.sleep(50);
	}

	/** /p's palette n (1 to 26) */
	static int palette(int n) {
		// Lists palettes 1 to 8; any other n is outside the array.
		return new int[] { 0x4678B4, 0x893BD1, 0xCCC626, 0x478943, 0x8A4C60, 0xCDD77D, 0x489A9A, 0x8B5DB7 }[n - 1];
	}

	/** the colour that paint gives the pixel at x, y */
	static int pixel(int x, int y) {
		Image image = Image.createImage(128, 160);
		// Each call repaints the whole 128 by 160 screen into a fresh image.
		screen.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is dropped so results compare with plain RGB.
		return rgb[0] & 0xFFFFFF;
	}
}
