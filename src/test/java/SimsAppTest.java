/*
 * Walks through one run of the game on the shared emulated phone. NAME_ASCENDING turns the a, b
 * and c prefixes into a fixed order, and each test relies on the state the one before left: the
 * title, then FIRE into play, then pause and resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start, play and pause, in this order, as a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimsAppTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void a_startShowsTheTitleAndReadsTheStrings() {
		assertEquals(1, Phone.app.gameState);
		assertEquals(Phone.SCENE_8, Phone.pixel(64, 60));
		assertEquals(Phone.TITLE_BAR, Phone.pixel(64, 140));
		assertEquals("Paused", Phone.screen.getString(331));
		assertEquals("Resume", Phone.screen.getString(214));
		// no pause on the title
		MIDletBridge.getMIDletAccess(Phone.app).pauseApp();
		assertFalse(SimsApp.paused);
	}

	@Test
	public void b_fireStartsPlay() throws InterruptedException {
		Phone.play();
		assertEquals(2, Phone.app.gameState);
		assertEquals(Phone.SCENE_0, Phone.pixel(64, 60));
		// In play, the bottom rows change to black at row 145 and the status-bar colour at row
		// 155.
		assertEquals(0, Phone.pixel(64, 145));
		assertEquals(Phone.STATUS_BAR, Phone.pixel(64, 155));
	}

	@Test
	public void c_pauseInPlayResumesOnTheRightSoftKeyOnly() {
		MIDletBridge.getMIDletAccess(Phone.app).pauseApp();
		assertEquals(Phone.PAUSE, Phone.pixel(2, 2));
		// The left soft key leaves the pause colour in the corner; only -7 brings scene 0 back.
		Phone.screen.keyPressed(-6);
		assertEquals(Phone.PAUSE, Phone.pixel(2, 2));
		Phone.screen.keyPressed(-7);
		assertEquals(Phone.SCENE_0, Phone.pixel(2, 2));
	}
}
