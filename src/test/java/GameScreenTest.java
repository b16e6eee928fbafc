/*
 * Checks GameScreen's drawing and input one call at a time by painting the screen into an
 * offscreen 128 by 160 image and reading single pixels. The class setup starts the emulated phone,
 * enters play and then destroys the app. Before each test, sprites and overlay text are cleared
 * and scene 0 is reloaded, so every test starts on scene 0's plain background.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screen in play, with SimsApp's tick stopped, so that each call shows alone what it does. */
public class GameScreenTest {

	private static GameScreen s;

	@BeforeClass
	public static void play() throws InterruptedException {
		Phone.start();
		Phone.play();
		// Nulling the thread ends run's loop, so no tick decays keys or repaints between a test's
		// own calls.
		Phone.app.destroyApp(true);
		s = Phone.screen;
	}

	@Before
	public void clear() {
		s.clearSprites();
		s.clearOverlayLists();
		s.loadScene(0);
	}

	@Test
	public void keysAreSetOnPressAndDecay() {
		s.keyPressed(-6);
		s.keyPressed(-7);
		s.keyPressed(s.getKeyCode(Canvas.LEFT));
		// The flags show that a press takes effect only after one decay, that soft keys -6 and -7
		// set flags 13 and 14, and that a flag lasts for just one more decay.
		assertFalse(s.hasFlag(13));
		s.decayKeyStates();
		assertTrue(s.hasFlag(13));
		assertTrue(s.hasFlag(14));
		assertTrue(s.hasFlag(Canvas.LEFT));
		assertFalse(s.hasFlag(Canvas.FIRE));
		s.decayKeyStates();
		assertFalse(s.hasFlag(13));
	}

	@Test
	public void scenesShowTheirBackgroundAndColour() {
		// Each row holds a scene, its colour in the upper middle of the screen, and its colour
		// near the bottom; scene 11 fills both spots with the pause colour.
		int[][] scenes = { { 5, Phone.SCENE_5, 0 }, { 9, Phone.SCENE_9, 0xFFFFFF }, { 8, Phone.SCENE_8, 0x005599 },
				{ 11, Phone.PAUSE, Phone.PAUSE } };
		for (int i = 0; i < scenes.length; i++) {
			s.loadScene(scenes[i][0]);
			assertEquals(scenes[i][1], Phone.pixel(64, 60));
			assertEquals(scenes[i][2], Phone.pixel(64, 145));
		}
		// scene 6's frames in its own palette, 27 + 6
		s.loadScene(6);
		s.addSprite(0, 40, 40, 2, 0, 33, 0);
		assertEquals(Phone.SCENE_6_PALETTE, Phone.pixel(40, 35));
	}

	@Test
	public void levelFramesComeFromMBelowLevel12AndFromWAfter() {
		s.loadLevelFrames(3);
		s.addSprite(0, 40, 40, 1, 0, 0, 0);
		// Level 3's frame 0 ends at column 45, since column 46 shows the background; level 12's
		// frame reaches column 49.
		assertEquals(0xD597DD, Phone.pixel(45, 39));
		assertEquals(Phone.SCENE_0, Phone.pixel(46, 39));
		s.loadLevelFrames(12);
		s.addSprite(0, 40, 40, 1, 0, 0, 0);
		assertEquals(0xD8CA52, Phone.pixel(49, 39));
	}

	@Test
	public void spritesDrawAtTheirAnchorPlainOrMirroredUntilRemoved() {
		// 8 by 8, anchored at 2, 8
		Node plain = s.addSprite(0, 40, 40, 0, 322, 1, 0);
		// Mirrored, the anchor sits 6 from the left, so the frame spans columns 74 to 81 and rows
		// 36 to 43, and column 82 is background.
		Node mirrored = s.addSprite(0, 80, 44, 0, 322, 2, 1);
		assertEquals(Phone.palette(1), Phone.pixel(38, 32));
		// Column 38 and row 32 are the plain frame's first; 37 and 31 lie just outside it.
		assertEquals(Phone.SCENE_0, Phone.pixel(37, 32));
		assertEquals(Phone.SCENE_0, Phone.pixel(38, 31));
		assertEquals(Phone.palette(2), Phone.pixel(74, 43));
		assertEquals(Phone.SCENE_0, Phone.pixel(82, 43));
		s.removeSpriteFrom(mirrored, 0);
		s.removeSprite(plain);
		s.drawLayer(0, 0, 0, 128, 160, true, true);
		// After both removals, the spots the two sprites covered show only the background.
		assertEquals(Phone.SCENE_0, Phone.pixel(40, 35));
		assertEquals(Phone.SCENE_0, Phone.pixel(76, 40));
		s.addSprite(0, 40, 40, 0, 322, 1, 0);
		s.clearSprites();
		assertEquals(Phone.SCENE_0, Phone.pixel(40, 35));
	}

	@Test
	public void spritesSortByDepthWithFrames325To344Last() {
		s.addSprite(0, 40, 44, 0, 322, 1, 0);
		s.addSprite(0, 40, 40, 0, 322, 2, 0);
		// Both sprites cover 40, 38, and the one with the larger y is drawn on top, so depth
		// follows y.
		assertEquals(Phone.palette(1), Phone.pixel(40, 38));
		s.addSprite(0, 40, 42, 0, 330, 3, 0);
		// Frame 330 at y 42 is drawn over the sprite at y 44, because frames 325 to 344 come after
		// all others.
		assertEquals(Phone.palette(3), Phone.pixel(40, 38));
	}

	@Test
	public void textIsWrappedWithItsLabelsInSmallOrLargeFont() {
		// small glyphs 4 by 6, advancing 5, lines 8 apart; "~0" is label 0
		assertEquals(2, s.countLines(new String[] { "~0 ~0", "AAA" }, 20, 4));
		s.addTextSprite(0, 10, 20, new String[] { "~0 ~0", "AAA" }, 5, 20, 4);
		assertEquals(Phone.palette(5), Phone.pixel(23, 20));
		assertEquals(Phone.SCENE_0, Phone.pixel(24, 20));
		// Rows 26 and 27 are the gap below the 6-high first line.
		assertEquals(Phone.SCENE_0, Phone.pixel(10, 27));
		// The second line "AAA" starts its glyphs at 10, 15 and 20, so its last lit column is 23.
		assertEquals(Phone.palette(5), Phone.pixel(23, 28));
		// large glyphs 6 by 10, advancing 7, spaces 6, lines 12 apart
		s.addTextSprite(0, 10, 60, "A A AA", 6, 20, 0);
		// The first A spans 10 to 15 and the pen moves to 17; the space adds 6, so the second A
		// starts at 23. The 20-wide limit then sends "AA" to y 72, and row 70 stays empty below
		// the 10-high glyphs.
		assertEquals(Phone.SCENE_0, Phone.pixel(22, 60));
		assertEquals(Phone.palette(6), Phone.pixel(23, 60));
		assertEquals(Phone.SCENE_0, Phone.pixel(10, 70));
		assertEquals(Phone.palette(6), Phone.pixel(10, 72));
	}

	@Test
	public void aOneTakesTheWidthOfAZero() {
		assertEquals(s.measureText("0", 4), s.measureText("1", 4));
		// '1' is 2 wide, '0' follows 5 after it
		s.addTextSprite(0, 10, 20, "10", 1, 0, 4);
		// The '1' lights columns 10 and 11 and leaves 13 empty; the '0' starts at 15.
		assertEquals(Phone.palette(1), Phone.pixel(11, 20));
		assertEquals(Phone.SCENE_0, Phone.pixel(13, 20));
		assertEquals(Phone.palette(1), Phone.pixel(15, 20));
	}

	@Test
	public void textIsAlignedLeftCentredOrRight() {
		s.addTextSprite(0, 10, 20, "A", 7, 40, 4 | 2);
		// Right-aligned in a 40-wide box at x 10, an A that advances 5 starts at 10 + 40 - 5 = 45.
		assertEquals(Phone.SCENE_0, Phone.pixel(44, 20));
		assertEquals(Phone.palette(7), Phone.pixel(45, 20));
		s.addTextSprite(0, 0, 40, "A", 7, 0, 4 | 1);
		// With width 0, the screen's 128 columns are used: centred, the A starts at (128 - 5) / 2
		// = 61, and right-aligned at 128 - 5 = 123.
		assertEquals(Phone.SCENE_0, Phone.pixel(60, 40));
		assertEquals(Phone.palette(7), Phone.pixel(61, 40));
		s.addTextSprite(0, 0, 60, "A", 7, 0, 4 | 2);
		assertEquals(Phone.palette(7), Phone.pixel(123, 60));
	}

	@Test
	public void textBoxesAreDrawnAndRemovedWithTheirText() {
		Node boxed = s.addTextSprite(0, 20, 120, "A", 8, 0, 4 | 0x78);
		// Flags 0x78 draw a two-colour box edge at columns 18 and 19, just left of the text, and
		// removing the text node takes the box with it.
		assertEquals(0x383877, Phone.pixel(18, 122));
		assertEquals(0x585897, Phone.pixel(19, 122));
		assertEquals(Phone.palette(8), Phone.pixel(20, 122));
		s.removeOverlayNode(boxed);
		assertEquals(Phone.SCENE_0, Phone.pixel(18, 122));
		// text is drawn over sprites, but no longer this one
		s.addSprite(0, 22, 127, 0, 322, 1, 0);
		// Anchored 2, 8 at 22, 127, the sprite's frame starts at 20, 119 and so covers 20, 122.
		assertEquals(Phone.palette(1), Phone.pixel(20, 122));
		s.addTextSprite(0, 20, 120, "A", 8, 0, 4);
		assertEquals(Phone.palette(8), Phone.pixel(20, 122));
		s.clearOverlayLists();
		assertEquals(Phone.palette(1), Phone.pixel(20, 122));
	}
}
