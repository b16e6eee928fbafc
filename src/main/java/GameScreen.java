/*
 * Composes a 128-pixel-wide screen from three off-screen layer images: the scene (layer 0), a
 * 9-row bar (layer 1) and a 22-row panel (layer 2). Each layer is rebuilt from a background image,
 * a y-sorted sprite list and, for layers 0 and 1, a list of text overlays. Loaders read
 * length-prefixed blocks from resource streams into frame records, palettes, backgrounds, strings
 * and MIDI clips. Adding or removing a sprite or overlay links or unlinks a Node and then redraws
 * only the rectangle it covers, so the layers always hold the current picture, and paint just
 * copies regions of them. Text is drawn with glyph frames of frame file 0, so loadTitleFrames must
 * run before any text is measured or drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas {

	/**
	 * Turns a frame record and a palette into a drawable Image in drawSprite; the first argument
	 * works out to 64.
	 */
	public ImageCache cache = new ImageCache(16 << 2, 1000);
	/**
	 * One state per key: slots 0..12 hold game actions and slots 13 and 14 hold the two soft key
	 * codes. keyPressed sets bit 1, decayKeyStates moves it to bit 0, and hasFlag reads bit 0.
	 */
	private byte[] mKeyStates;

	/**
	 * Heights of layers 0, 1 and 2. This gives middleHeight = 160 - 22 - 9 = 129 and barY = 160 -
	 * 9 = 151.
	 */
	public static final int[] layerHeights = { 160, 9, 22 };
	public static final int middleHeight = layerHeights[0] - layerHeights[2] - layerHeights[1];
	public static final int barY = layerHeights[0] - layerHeights[1];
	/**
	 * Off-screen composites, one per layer and each 128 wide, which paint copies to the screen.
	 */
	private Image[] layerImages;

	/**
	 * Slot 0 holds the scene background. Slots 1 and 2 hold the bar and panel images read from /u.
	 */
	private Image[] backgroundImages;
	/**
	 * Indexed by frame file (0 for title and glyphs, 1 for level, 2 for scene), then by frame.
	 * Each record holds bytes 0..4 (first, width, height, x origin, y origin), then 33 point
	 * bytes, a 4-byte big-endian delta and delta + 8 payload bytes.
	 */
	private byte[][][] animFrames;
	/**
	 * Slot 0 holds the level palette from /q, slots 1..26 the menu palettes from /p, and slot 27 +
	 * sceneNum the palette of a scene.
	 */
	private byte[][] palettes;
	private byte[][] strings;
	/**
	 * Sprite lists are kept in ascending sortKey order, so sprites are drawn back to front.
	 * Overlay lists are newest first and exist only for layers 0 and 1.
	 */
	private Node[] spriteLists;
	private Node[] overlayLists;

	public boolean mbTitleMode, mbPanelVisible;

	private SimsApp app;

	// Music
	private byte[][] midiData;

	private Player player;
	private boolean loopMusic;

	/**
	 * Stays at -1 until the first loadScene. paint uses it to pick the fill color.
	 */
	public static int sceneId = -1;

	/**
	 * True once a press has been shifted down by one decayKeyStates call. The flag clears after a
	 * second call unless the key is pressed again.
	 */
	public final boolean hasFlag(int iNum) {
		if ((mKeyStates[iNum] & 1) != 0)
			return true;
		else
			return false;
	}

	/**
	 * A press sets bit 1. One shift makes it visible to hasFlag and the next one drops it, so each
	 * press is reported for one decay cycle.
	 */
	public final void decayKeyStates() {
		for (int i = 0; i < mKeyStates.length; i++)
			mKeyStates[i] = (byte) (mKeyStates[i] >> 1);
	}

	public GameScreen(SimsApp sa) {
		super();
		setFullScreenMode(true);

		app = sa;

		mKeyStates = new byte[15];
		layerImages = new Image[3];
		for (int i = 0; i < 3; i++) {
			// Layers start out blank. They get content only after the scene and UI loaders run.
			layerImages[i] = Image.createImage(128, layerHeights[i]);
		}
		backgroundImages = new Image[3];
		animFrames = new byte[3][][]; // 3 layers
		palettes = new byte[34][];
		spriteLists = new Node[3];
		overlayLists = new Node[2];
		mbTitleMode = false;
		mbPanelVisible = false;
	}

	public final void showNotify() {
	}

	public final void hideNotify() {
		// Pauses only when app.gameState is 2. In every other state, losing visibility has no
		// effect.
		if (app.gameState == 2)
			app.pauseGame();
	}

	// LOAD AND PLAY SOUND
	public final void loadMidiData() {
		try {
			// The stream holds a little-endian 16-bit clip count, then each clip as a
			// little-endian 16-bit length followed by its bytes. Any exception is ignored, which
			// leaves whatever was read so far.
			DataInputStream di = new DataInputStream(getClass().getResourceAsStream("/fx"));
			int midiCount = di.readUnsignedByte() + (di.readUnsignedByte() << 8);
			midiData = new byte[midiCount][];
			for (int n = 0; n < midiCount; n++) {
				int len = di.readUnsignedByte() + (di.readUnsignedByte() << 8);
				midiData[n] = new byte[len];
				di.readFully(midiData[n]);
			}
		} catch (Exception e) {
		}
	}

	public final synchronized void playMusic(int midiNum, int numLoops, boolean loop) {
		// While a looping track is still playing, later requests are ignored, so it keeps playing
		// until releasePlayer closes it.
		if (player != null && loopMusic && player.getState() == Player.STARTED)
			return;
		releasePlayer();
		if (numLoops == 0)
			numLoops = -1;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(midiData[midiNum]), "audio/midi");
			player.realize();
			player.setLoopCount(numLoops);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Records whether this track should block later playMusic calls while it plays.
		loopMusic = loop;
	}

	public final synchronized void stopMusic(int num) {
		releasePlayer();
	}

	public final synchronized void releasePlayer() {
		if (player != null) {
			// Closing frees the device player. Clearing the field makes the next playMusic build a
			// fresh one and lets the loop check see no player.
			player.close();
			player = null;
		}
	}

	/**
	 * Reads one frame and returns the number of stream bytes it consumed. The frame is 5 header
	 * bytes, 33 point bytes, the 4-byte delta and delta + 8 payload bytes. For example, delta 100
	 * gives size 112, a 150-byte record, and a return value of 150.
	 */
	private int readFrame(int aFileNum, int aFrame, DataInputStream d) throws IOException {
		int first = d.readUnsignedByte();
		int w = d.readUnsignedByte();
		int h = d.readUnsignedByte();
		byte x = d.readByte();
		byte y = d.readByte();
		byte[] points = new byte[33];
		d.readFully(points);
		int delta = (d.readUnsignedByte() << 24) + (d.readUnsignedByte() << 16) + (d.readUnsignedByte() << 8)
				+ d.readUnsignedByte();
		int size = 8 + delta + 4;
		animFrames[aFileNum][aFrame] = new byte[5 + points.length + size];
		animFrames[aFileNum][aFrame][0] = (byte) first;
		animFrames[aFileNum][aFrame][1] = (byte) w;
		animFrames[aFileNum][aFrame][2] = (byte) h;
		animFrames[aFileNum][aFrame][3] = x;
		animFrames[aFileNum][aFrame][4] = y;
		System.arraycopy(points, 0, animFrames[aFileNum][aFrame], 5, points.length);
		// The delta is stored back big-endian at offsets 38..41, so the record keeps the stream's
		// layout. The payload then fills offsets 42 through the end of the record exactly.
		animFrames[aFileNum][aFrame][5 + points.length] = (byte) ((delta & 0xFF000000) >> 24);
		animFrames[aFileNum][aFrame][6 + points.length] = (byte) ((delta & 0x00FF0000) >> 16);
		animFrames[aFileNum][aFrame][7 + points.length] = (byte) ((delta & 0x0000FF00) >> 8);
		animFrames[aFileNum][aFrame][8 + points.length] = (byte) (delta & 0x000000FF);
		d.readFully(animFrames[aFileNum][aFrame], 9 + points.length, size - 4);
		return 5 + size + points.length;
	}

	/**
	 * Reads a single group: a little-endian 16-bit byte length, then frames until that length is
	 * used up or nFrames are stored.
	 */
	private void readFrames(int aFileNum, int nFrames, DataInputStream d) throws IOException {
		animFrames[aFileNum] = null;
		animFrames[aFileNum] = new byte[nFrames][];
		int aFrame = 0;
		int len = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
		while (len > 0 && aFrame < nFrames)
			len -= readFrame(aFileNum, aFrame++, d);
	}

	/**
	 * Reads a group count, then each group with its own length. Frame numbers run on across
	 * groups, and parsing stops once nFrames frames are stored.
	 */
	private void readFrameGroup(int aFileNum, int nFrames, DataInputStream d) throws IOException {
		animFrames[aFileNum] = null;
		animFrames[aFileNum] = new byte[nFrames][];
		int numGroups = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
		int aFrame = 0;
		for (int g = 0; g < numGroups; g++) {
			if (aFrame >= nFrames)
				break;
			int len = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
			while (len > 0 && aFrame < nFrames)
				len -= readFrame(aFileNum, aFrame++, d);
		}
	}

	private void loadFrames(int aFileNum, int nFrames, String file) {
		try {
			DataInputStream d = new DataInputStream(getClass().getResourceAsStream(file));
			readFrameGroup(aFileNum, nFrames, d);
			d.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Skips the first fSkip length-prefixed blocks, then stores blocks first..last-1 into palettes
	 * under the same indexes. IOException is ignored.
	 */
	public final void loadFrameData(int first, int last, String file, int fSkip) {
		try {
			DataInputStream d = new DataInputStream(getClass().getResourceAsStream(file));
			// group count, unused
			d.readUnsignedByte();
			d.readUnsignedByte();
			while (fSkip > 0) {
				int len = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
				d.skip(len);
				fSkip--;
			}
			for (int n = first; n < last; n++) {
				int len = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
				byte[] data = new byte[len];
				d.readFully(data);
				palettes[n] = data;
			}
			d.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Reads one length-prefixed block from the current stream position into palettes[n].
	 */
	public final void readFrameData(int n, DataInputStream d) {
		try {
			int len = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
			byte[] data = new byte[len];
			d.readFully(data);
			palettes[n] = data;
		} catch (IOException e) {
		}
	}

	public final void loadTitleFrames() {
		// File 0 holds the glyph frames (small ones from 0, large ones from 161) that drawText and
		// measureText need.
		loadFrames(0, 357, "/g");
	}

	public final void loadMenuFrames() {
		loadFrameData(1, 27, "/p", 0);
	}

	public final void loadLevelFrames(int levelNum) {
		String file = "/w";
		// Levels 0..11 read their frames from /m and later levels from /w. Either way, palette 0
		// is block number levelNum of /q.
		if (levelNum < 12)
			file = "/m";
		loadFrames(1, 21, file);
		loadFrameData(0, 1, "/q", levelNum);
	}

	public final void loadScene(int sceneNum) {
		sceneId = sceneNum;
		backgroundImages[0] = null;
		// The background is 128 x 141. Scene 11 is a solid fill, scene 8 uses a per-locale image
		// from /b, and every other scene reads from /o.
		backgroundImages[0] = Image.createImage(128, 141);
		if (sceneNum == 11) {
			Graphics g = backgroundImages[0].getGraphics();
			g.setColor(0x109C73);
			g.fillRect(0, 0, 128, 141);
		} else if (sceneNum == 8) {
			try {
				DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/b"));
				// scene count, unused
				d.readUnsignedByte();
				d.readUnsignedByte();
				// /b holds one length-prefixed image per locale, so localeIndex blocks are
				// skipped. skip may move fewer bytes than asked, so the inner loop repeats until
				// each block is fully passed.
				int skip = SimsApp.localeIndex;
				while (skip > 0) {
					int len = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
					while (len > 0)
						len -= d.skip(len);
					skip--;
				}
				int len = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
				byte[] data = new byte[len];
				d.readFully(data);
				backgroundImages[0] = Image.createImage(data, 0, data.length);
				// Requests collection of the raw bytes now that they are decoded.
				System.gc();
				d.close();
			} catch (IOException e) {
			}
			// A fresh layer image is created so that nothing from the previous scene remains.
			layerImages[0] = Image.createImage(128, layerHeights[0]);
		} else {
			try {
				DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/o"));
				// scene count, unused
				d.readUnsignedByte();
				d.readUnsignedByte();
				// Each scene in /o takes three length-prefixed blocks: image, frame group and
				// palette. Scenes above 8 subtract 3, so scene 9 skips 24 blocks, the same count
				// scene 8 would; scene 8 has no blocks here.
				int skip = sceneNum * 3;
				if (sceneNum > 8)
					skip -= 3;
				while (skip > 0) {
					int len = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
					while (len > 0)
						len -= d.skip(len);
					skip--;
				}
				int len = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
				byte[] data = new byte[len];
				d.readFully(data);
				backgroundImages[0] = Image.createImage(data, 0, data.length);
				System.gc();
				// frame count per scene, packed as 4-bit values
				int nSceneFrames = (int) ((0x01422338L >> (sceneNum << 2)) & 0xF);
				readFrames(2, nSceneFrames, d);
				// A palette is read only for scenes with frames. It goes to slot 27 + sceneNum,
				// next to the menu palettes.
				if (nSceneFrames > 0)
					readFrameData(27 + sceneNum, d);
				d.close();
			} catch (IOException e) {
			}
			layerImages[0] = Image.createImage(128, layerHeights[0]);
		}
		// Draws only the background and sprites for the whole scene layer. Overlays are not drawn
		// here.
		drawLayerBase(0, 0, 0, 128, layerHeights[0], true, true);
	}

	public final void loadUiImages() {
		try {
			// The first image becomes the panel background (layer 2) and the second the bar
			// background (layer 1). Both layers are then composited in full.
			DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/u"));
			// file count, unused
			d.readUnsignedByte();
			d.readUnsignedByte();
			int len = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
			byte[] data = new byte[len];
			d.readFully(data);
			backgroundImages[2] = Image.createImage(data, 0, len);
			System.gc();
			len = d.readUnsignedByte() + (d.readUnsignedByte() << 8);
			data = new byte[len];
			d.readFully(data);
			backgroundImages[1] = Image.createImage(data, 0, len);
			System.gc();
			d.close();
		} catch (IOException e) {
		}
		drawLayer(2, 0, 0, 128, layerHeights[2], true, true);
		drawLayer(1, 0, 0, 128, layerHeights[1], true, true);
	}

	public final void loadStrings() {
		try {
			// The file starts with a 16-bit count, followed by modified-UTF-8 strings. Each string
			// is kept as bytes in the platform's default encoding, and getString decodes those
			// bytes with the same encoding.
			DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/" + SimsApp.locale + "_s"));
			strings = new byte[d.readShort()][];
			for (int i = 0; i < strings.length; i++)
				strings[i] = d.readUTF().getBytes();
			d.close();
		} catch (IOException e) {
		}
	}

	public final String getString(int n) {
		return new String(strings[n]);
	}

	/**
	 * Repaints one rectangle of a layer. The background is drawn first, then every sprite in list
	 * order, so later (lower) sprites cover earlier ones, then the text overlays of layers 0 and
	 * 1. Any exception stops the repaint without being reported.
	 */
	public final void drawLayer(int aLayer, int x, int y, int w, int h, boolean drawBG, boolean drawSprites) {
		try {
			if (drawBG && backgroundImages[aLayer] != null) {
				Graphics g = layerImages[aLayer].getGraphics();
				g.setClip(x, y, w, h);
				g.drawImage(backgroundImages[aLayer], 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			if (drawSprites) {
				Node current = spriteLists[aLayer];
				while (current != null) {
					drawSprite(aLayer, x, y, w, h, current.x, current.y, current.fileNumOrWidth,
							current.frameOrShowLines, current.image, current.drawBits, false);
					current = current.next;
				}
			}

			if (aLayer < 2) {
				Node current = overlayLists[aLayer];
				while (current != null) {
					// A box is drawn when any border bit from 0x08 to 0x40 is set. It starts one
					// row below the text and is as tall as numLines lines of the font chosen by
					// bit 4.
					if ((current.drawBits & 0x78) != 0)
						drawBox(aLayer, x, y, w, h, current.x, current.y + 1, current.fileNumOrWidth,
								current.numLines * lineHeight(current.drawBits & 4), current.drawBits);
					drawWrappedText(aLayer, x, y, w, h, current.x, current.y, current.labels, current.image,
							current.fileNumOrWidth, current.frameOrShowLines, current.numLines, current.drawBits, true);
					current = current.next;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Works like drawLayer but never draws overlays, and it prints exceptions instead of hiding
	 * them.
	 */
	public final void drawLayerBase(int aLayer, int x, int y, int w, int h, boolean drawBG, boolean drawSprites) {
		try {
			if (drawBG && backgroundImages[aLayer] != null) {
				Graphics g = layerImages[aLayer].getGraphics();
				g.setClip(x, y, w, h);
				g.drawImage(backgroundImages[aLayer], 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			if (drawSprites) {
				Node current = spriteLists[aLayer];
				while (current != null) {
					drawSprite(aLayer, x, y, w, h, current.x, current.y, current.fileNumOrWidth,
							current.frameOrShowLines, current.image, current.drawBits, false);
					current = current.next;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the rectangle a frame covers and repaints it. Unmirrored frames go left by the x
	 * origin; mirrored frames go left by width minus origin. For example, width 20, origin 5 and
	 * aX 50 give left edge 45 unmirrored or 35 mirrored. With aClearBG false the background is not
	 * redrawn, and sprites are painted over the current pixels.
	 */
	private void drawFrame(int aLayer, int aX, int aY, int aFileNum, int aFrame, int aDrawBits, boolean aClearBG) {

		byte[] pDrawPoints = animFrames[aFileNum][aFrame];
		switch (aDrawBits) {
		case 0: // no mirror
			aX -= pDrawPoints[3];
			break;
		case 1: // mirrored
			aX -= pDrawPoints[1] - pDrawPoints[3];
			break;
		default:
			break;
		}
		aY -= pDrawPoints[4];

		drawLayer(aLayer, aX, aY, pDrawPoints[1], pDrawPoints[2], aClearBG, true);
	}

	private void drawPanel(int aLayer, int x, int y, String[] mpLabels, int aDrawWidth, int aNumLines,
			int aFontNum, boolean drawImage) {
		// Grows the panel rectangle by 2 pixels at the sides, 1 at the top and 3 at the bottom.
		// Two lines of large text give a height of 24 + 4 = 28.
		drawLayer(aLayer, x - 2, y - 1, aDrawWidth + 4, aNumLines * lineHeight(aFontNum) + 4, true, true);
	}

	private void drawPanelDirect(int aLayer, int x, int y, String[] mpLabels, int aDrawWidth, int aNumLines,
			int aFontNum, boolean drawImage) {
		drawLayerBase(aLayer, x - 2, y - 1, aDrawWidth + 4, aNumLines * lineHeight(aFontNum) + 4, true, true);
	}

	/**
	 * Bits 0x08, 0x10, 0x20 and 0x40 request left, right, top and bottom borders, and each border
	 * adds a 2-pixel margin. The box is then cut to the repaint rectangle. A border is dropped
	 * once its edge is cut off, and nothing is drawn if the box becomes empty.
	 */
	private void drawBox(int aLayer, int x0, int y0, int aW, int aH, int aX, int aY, int aDrawWidth, int aDrawHeight,
			int aDrawBits) {
		boolean lineL = false;
		boolean lineR = false;
		boolean lineT = false;
		boolean lineB = false;
		if ((aDrawBits & 8) != 0) {
			lineL = true;
			aDrawWidth += 2;
			aX -= 2;
		}
		if ((aDrawBits & 0x10) != 0) {
			lineR = true;
			aDrawWidth += 2;
		}
		if ((aDrawBits & 0x20) != 0) {
			lineT = true;
			aDrawHeight += 2;
			aY -= 2;
		}
		if ((aDrawBits & 0x40) != 0) {
			lineB = true;
			aDrawHeight += 2;
		}
		if (aX < x0) {
			aDrawWidth -= x0 - aX;
			aX = x0;
			lineL = false;
		}
		if (aX + aDrawWidth > x0 + aW) {
			aDrawWidth = x0 + aW - aX;
			lineR = false;
		}
		if (aDrawWidth <= 0)
			return;
		if (aY < y0) {
			aDrawHeight -= y0 - aY;
			aY = y0;
			lineT = false;
		}
		if (aY + aDrawHeight > y0 + aH) {
			aDrawHeight = y0 + aH - aY;
			lineB = false;
		}
		if (aDrawHeight <= 0)
			return;
		Image dest = layerImages[aLayer];
		Graphics g = dest.getGraphics();
		g.setClip(0, 0, 128, layerHeights[aLayer]);
		if (lineL) {
			g.setColor(0x383877);
			g.drawLine(aX, aY, aX, aY + aDrawHeight);
			aX++;
			aDrawWidth--;
		}
		if (lineR) {
			g.setColor(0x383877);
			g.drawLine(aX + aDrawWidth - 1, aY, aX + aDrawWidth - 1, aY + aDrawHeight);
			aDrawWidth--;
		}
		if (lineT) {
			g.setColor(0x383877);
			g.drawLine(aX, aY, aX + aDrawWidth, aY);
			aY++;
			aDrawHeight--;
		}
		if (lineB) {
			g.setColor(0x383877);
			g.drawLine(aX, aY + aDrawHeight - 1, aX + aDrawWidth, aY + aDrawHeight - 1);
			aDrawHeight--;
		}
		g.setColor(0x585897);
		g.fillRect(aX, aY, aDrawWidth, aDrawHeight);
	}

	/**
	 * Draws one frame into a layer, clipped to the rectangle (x0, y0, aW, aH). drawBits 0 and 1
	 * place the frame like drawFrame; any other value leaves aX unadjusted.
	 */
	private void drawSprite(int aLayer, int x0, int y0, int aW, int aH, int aX, int aY, int aFileNum, int aFrame,
			int aImageNum, int aDrawBits, boolean aClearBG) {

		byte[] pDrawPoints = animFrames[aFileNum][aFrame];
		int w = pDrawPoints[1];
		int h = pDrawPoints[2];
		int clipX = 0;
		int clipY = 0;
		boolean doClip = false;
		switch (aDrawBits) {
		case 0: // no mirror
			aX -= pDrawPoints[3];
			break;
		case 1: // mirrored, clipped through the graphics clip
			doClip = true;
			aX -= pDrawPoints[1] - pDrawPoints[3];
			break;
		default:
			break;
		}
		aY -= pDrawPoints[4];

		// For unmirrored frames the clip is applied by hand, keeping a source offset. For example,
		// x0 40 and a left edge of 35 give clipX 5 and a width of 20 - 5 = 15 starting at 40.
		if (!doClip) {
			if (aX < x0) {
				clipX = x0 - aX;
				w -= clipX;
				aX = x0;
			}
			if (aX + w > x0 + aW)
				w = x0 + aW - aX;
			if (w <= 0)
				return;
			if (aY < y0) {
				clipY = y0 - aY;
				h -= clipY;
				aY = y0;
			}
			if (aY + h > y0 + aH)
				h = y0 + aH - aY;
			if (h <= 0)
				return;
		}

		Graphics g = layerImages[aLayer].getGraphics();
		Image frame = cache.getImage(pDrawPoints, palettes[aImageNum]);
		if (doClip == false) {
			drawImagePart(g, frame, clipX, clipY, aX, aY, w, h);
		} else {
			// Mirrored frames skip the manual clip. The whole frame is drawn flipped, and the
			// graphics clip cuts it to the repaint rectangle.
			g.setClip(x0, y0, aW, aH);
			drawImageRegion(g, frame, clipX, clipY, aX, aY, w, h);
		}
	}

	private int charIndex(char aChar) {
		if (aChar >= '!' && aChar <= '~') {
			return aChar - '!';
		} else {
			int i;
			if (aChar == '\u00A9')
				i = 0;
			else if (aChar == '\u00A1')
				i = 1;
			else
				i = aChar - '\u00BF' + 2;
			return i + ('~' - '!' + 1);
		}
	}

	private void drawText(int aLayer, int x0, int y0, int aW, int aH, int aX, int aY, String aText, int aImage,
			int mSmallText) {
		for (int i = 0; i < aText.length(); i++) {
			char c = aText.charAt(i);
			if (c == ' ') {
				// A space draws nothing and only advances the pen: 6 pixels for large text, 4 for
				// small.
				aX += mSmallText != 0 ? 4 : 6;
			} else {
				int cInfo = charIndex(c);
				if (cInfo >= 0) {
					// Large glyphs are frame 161 + index of file 0 and small glyphs are frame
					// index. The pen then moves by the glyph width plus 1 pixel.
					drawSprite(aLayer, x0, y0, aW, aH, aX, aY, 0, (mSmallText == 0 ? 161 : 0) + cInfo, aImage, 0, true);
					// '1' advances by the width of '0'
					if (c == '1')
						cInfo = charIndex('0');
					if (mSmallText == 0)
						aX += animFrames[0][161 + cInfo][1] + 1;
					else
						aX += animFrames[0][cInfo][1] + 1;
				}
			}
		}
	}

	/**
	 * Word-wraps the labels into lines no wider than aDrawWidth and returns the number of lines
	 * reached. aLine starts at -aShowLines, so that many leading lines are counted but not drawn.
	 * Wrapping stops after aNumLines lines past them. aClearBG works only as a switch to draw.
	 */
	private int drawWrappedText(int aLayer, int x0, int y0, int aW, int aH, int aX, int aY, String[] mpLabels,
			int aImage, int aDrawWidth, int aShowLines, int aNumLines, int aDrawBits, boolean aClearBG) {
		int aLine = -aShowLines;
		int aLineLimit = aNumLines + aShowLines;
		int aStyle = aDrawBits & 3;
		int mSmallText = aDrawBits & 4;
		StringBuffer aRawText = new StringBuffer();
		int i = 0;
		// "~n" is replaced by mpLabels[1 + n]
		while (i < mpLabels[0].length()) {
			char aC = mpLabels[0].charAt(i++);
			if (aC == '~') {
				// Only one digit is read after '~', so placeholders run from ~0 to ~9.
				aRawText.append(mpLabels[1 + (mpLabels[0].charAt(i++) - '0')]);
			} else {
				aRawText.append(aC);
			}
		}
		String aText = aRawText.toString();
		String aLineText = "";
		int j = 0;
		while (j < aText.length()) {
			String aWord;
			int i2 = aText.indexOf(' ', j);
			if (i2 < 0)
				i2 = aText.length();
			aWord = aText.substring(j, i2);
			// When two spaces are adjacent the word is empty. It becomes a single space so the
			// spacing is kept.
			if (i2 == j)
				aWord = " ";
			// A word breaks the line when it would overflow a non-empty line or when it starts
			// with '\n'. An overflowing word that is the first on its line stays on that line.
			if (aLineText.length() > 0 && measureText(aLineText + aWord, mSmallText) > aDrawWidth
					|| aWord.charAt(0) == '\n') {
				if (aClearBG && aLine >= 0) {
					// Alignment adds (slack * style) >> 1, where style comes from bits 0..1. With
					// width 100 and a 60-pixel line, the slack is 40, so style 0 adds 0, style 1
					// centers at +20 and style 2 right-aligns at +40. The measure leaves out the
					// trailing space.
					drawText(aLayer, x0, y0, aW, aH, aX + ((aDrawWidth - measureText(aLineText, 0,
							aLineText.length() - 1, mSmallText)) * aStyle >> 1), aY + aLine * lineHeight(mSmallText),
							aLineText, aImage, mSmallText);
				}
				aLine++;
				aLineLimit--;
				if (aLineLimit == 0)
					return aLine;
				if (!aWord.equals("") && aWord.charAt(0) == '\n')
					aWord = aWord.substring(1);
				if (aWord.equals(" ")) {
					aLineText = aWord;
				} else {
					aLineText = aWord + " ";
				}
			} else {
				if (aWord.equals(" ")) {
					aLineText += aWord;
				} else {
					aLineText += aWord + " ";
				}
			}
			j = i2 + 1;
		}
		if (aLineText.length() > 0) {
			if (aClearBG && aLine >= 0) {
				drawText(aLayer, x0, y0, aW, aH, aX + ((aDrawWidth - measureText(aLineText, 0,
						aLineText.length() - 1, mSmallText)) * aStyle >> 1), aY + aLine * lineHeight(mSmallText),
						aLineText, aImage, mSmallText);
			}
			aLine++;
		}
		return aLine;
	}

	/**
	 * Adds glyph widths plus 1 for each character in from..to, with to capped at the string
	 * length. '1' is measured as '0' to match drawText. An empty range gives 0.
	 */
	public final int measureText(String aText, int from, int to, int mSmallText) {
		int width = 0;

		if (aText.length() < to)
			to = aText.length();
		for (int i = from; i < to;) {
			char ch = aText.charAt(i);
			if (ch == '1')
				ch = '0';
			if (ch == ' ') {
				width += mSmallText == 0 ? 6 : 4;
			} else {
				int bInfo = charIndex(ch);
				if (bInfo >= 0) {
					if (mSmallText == 0)
						width += animFrames[0][161 + bInfo][1] + 1;
					else
						width += animFrames[0][bInfo][1] + 1;
				}
			}
			i++;
		}
		return width;
	}

	public final int measureText(String aText, int mSmallText) {
		return measureText(aText, 0, aText.length(), mSmallText);
	}

	/**
	 * Any non-zero argument selects the small font, so bit value 4 passed straight in works.
	 */
	public final int lineHeight(int mSmallText) {
		if (mSmallText == 0)
			return 12;
		else
			return 8;
	}

	public final int countLines(String[] mpLabels, int aDrawWidth, int aDrawBits) {
		// Runs the wrapper without drawing and with a limit of 32767 lines, so the result is the
		// full line count.
		return drawWrappedText(0, 0, 0, 0, 0, 0, 0, mpLabels, 0, aDrawWidth, 0, 32767, aDrawBits, false);
	}

	/* sprites of file 0 with frames 325..344 always sort to the end of the list */
	private int sortKey(int aY, int aFileNum, int aFrame) {
		if (aFileNum == 0 && aFrame >= 0x145 && aFrame <= 0x158)
			return Integer.MAX_VALUE;
		else
			return aY;
	}

	public final synchronized Node addSprite(int aLayer, int aX, int aY, int aFileNum, int aFrame, int aImage,
			int aDrawBits) {
		// The new node goes before the first node whose key is not less than its own, so among
		// equal y values the newest sprite is drawn first and lies underneath.
		int aKey = sortKey(aY, aFileNum, aFrame);
		Node prev = null, current = spriteLists[aLayer];
		while (current != null && sortKey(current.y, current.fileNumOrWidth, current.frameOrShowLines) < aKey) {
			prev = current;
			current = current.next;
		}
		Node ret = new Node(current, aX, aY, aFileNum, aFrame, 0, aImage, aDrawBits, null);
		if (prev == null)
			spriteLists[aLayer] = ret;
		else
			prev.next = ret;
		// Draws the new sprite and every sprite overlapping it over the existing pixels, without
		// redrawing the background.
		drawFrame(aLayer, aX, aY, aFileNum, aFrame, aDrawBits, false);
		return ret;
	}

	/**
	 * Unlinks the node from one layer's list and repaints its rectangle with the background, which
	 * erases it. Does nothing if the node is not found there.
	 */
	public final synchronized void removeSpriteFrom(Node aNode, int aLayer) {
		if (aNode == null)
			return;
		Node current = spriteLists[aLayer];
		if (current == aNode) {
			spriteLists[aLayer] = current.next;
			drawFrame(aLayer, aNode.x, aNode.y, aNode.fileNumOrWidth, aNode.frameOrShowLines, aNode.drawBits, true);
			return;
		}
		while (current != null) {
			if (current.next == aNode) {
				current.next = current.next.next;
				drawFrame(aLayer, aNode.x, aNode.y, aNode.fileNumOrWidth, aNode.frameOrShowLines, aNode.drawBits, true);
				return;
			}
			current = current.next;
		}
	}

	/**
	 * Searches all three layers and stops at the first match.
	 */
	public final synchronized void removeSprite(Node aNode) {
		if (aNode == null)
			return;
		for (int layer = 0; layer < 3; layer++) {
			Node current = spriteLists[layer];
			if (current == aNode) {
				spriteLists[layer] = current.next;
				drawFrame(layer, aNode.x, aNode.y, aNode.fileNumOrWidth, aNode.frameOrShowLines, aNode.drawBits, true);
				return;
			}
			while (current != null) {
				if (current.next == aNode) {
					current.next = current.next.next;
					drawFrame(layer, aNode.x, aNode.y, aNode.fileNumOrWidth, aNode.frameOrShowLines, aNode.drawBits,
							true);
					return;
				}
				current = current.next;
			}
		}
	}

	public final synchronized void clearSprites() {
		// Empties every sprite list, then repaints 160 rows of each layer. This is more than the
		// bar and panel need, and the clip trims the excess. Overlays are repainted too.
		spriteLists = new Node[3];
		for (int layer = 0; layer < 3; layer++)
			drawLayer(layer, 0, 0, 128, layerHeights[0], true, true);
	}

	/**
	 * A width of 0 means the labels are measured, capped at 124. Bit 1 then centers the panel and
	 * bit 2 puts its right edge at 128; width 60 gives x 34 or 68. A line count of 0x7FFF means
	 * the lines are counted.
	 */
	public final synchronized Node addTextSprite(int aLayer, int aX, int aY, String[] mpLabels, int aImage,
			int aDrawWidth, int aShowLines, int aNumLines, int aDrawBits) {
		int aW, aPanelX;
		aW = aDrawWidth;
		aPanelX = aX;
		if (aDrawWidth == 0) {
			aW = Math.min(124, measureText(mpLabels[0], aDrawBits & 4));
			if ((aDrawBits & 1) != 0)
				aPanelX = (128 - aW) / 2;
			else if ((aDrawBits & 2) != 0)
				aPanelX += (128 - aX - aW);
		}
		if (aNumLines == 0x7FFF)
			aNumLines = countLines(mpLabels, aW, aDrawBits);

		// New overlays are added at the front of the list and returned, so the caller can remove
		// them later.
		overlayLists[aLayer] = new Node(overlayLists[aLayer], aPanelX, aY, aW, aShowLines, aNumLines, aImage, aDrawBits,
				mpLabels);

		// Repaints the panel's area, which draws the new overlay along with the content under it.
		drawPanel(aLayer, aPanelX, aY, mpLabels, aW, aNumLines, aDrawBits & 4, false);

		return overlayLists[aLayer];
	}

	public final synchronized Node addTextSprite(int aLayer, int aX, int aY, String[] mpLabels, int aImage,
			int aDrawWidth, int aDrawBits) {
		// Starts from the first line and counts lines from the text.
		return addTextSprite(aLayer, aX, aY, mpLabels, aImage, aDrawWidth, 0, 0x7FFF, aDrawBits);
	}

	public final synchronized Node addTextSprite(int aLayer, int aX, int aY, String aText, int aImage, int aDrawWidth,
			int aDrawBits) {
		return addTextSprite(aLayer, aX, aY, new String[] { aText }, aImage, aDrawWidth, aDrawBits);
	}

	/**
	 * Unlinks the overlay from layer 0 or 1 and repaints its area with background and sprites
	 * only.
	 */
	public final synchronized void removeOverlayNode(Node aNode) {
		if (aNode == null)
			return;
		for (int layer = 0; layer < 2; layer++) {
			Node current = overlayLists[layer];
			if (current == aNode) {
				overlayLists[layer] = current.next;
				drawPanelDirect(layer, aNode.x, aNode.y, aNode.labels, aNode.fileNumOrWidth, aNode.numLines,
						aNode.drawBits & 4, true);
				return;
			}
			while (current != null) {
				if (current.next == aNode) {
					current.next = current.next.next;
					drawPanelDirect(layer, aNode.x, aNode.y, aNode.labels, aNode.fileNumOrWidth, aNode.numLines,
							aNode.drawBits & 4, true);
					return;
				}
				current = current.next;
			}
		}
	}

	public final synchronized void clearOverlayLists() {
		overlayLists = new Node[2];
		for (int layer = 0; layer < 2; layer++)
			drawLayer(layer, 0, 0, 128, layerHeights[0], true, true);
	}

	/**
	 * Cuts drawing to the destination rectangle and shifts the image by the source offset, so only
	 * that part of it shows.
	 */
	private void drawImagePart(Graphics g, Image img, int srcX, int srcY, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	private void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int x, int y, int w, int h) {
		// Copies the region mirrored horizontally at (x, y).
		g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final synchronized void paint(Graphics g) {
		// Clears any translation left from an earlier draw, so all coordinates are absolute.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		try {
			// With no app the screen still paints normally. Otherwise, a paused game shows the
			// pause screen.
			if (app == null || SimsApp.paused == false) {
				if (mbTitleMode) {
					g.setColor(0);
					g.fillRect(0, 0, 128, 0);
					// Title mode shows the top 129 rows of the scene layer with the panel layer
					// below them.
					drawImagePart(g, layerImages[0], 0, 0, 0, 0, 128, middleHeight);
					drawImagePart(g, layerImages[2], 0, 0, 0, middleHeight, 128, layerHeights[2]);
				} else {
					switch (sceneId) {
					case -1:
					case 7:
					case 9:
						g.setColor(0xFFFFFF);
						break;
					case 8:
						g.setColor(0x005599);
						break;
					case 11:
						g.setColor(0x109C73);
						break;
					default:
						g.setColor(0);
						break;
					}
					g.fillRect(0, 0, 128, 0);
					drawImagePart(g, layerImages[0], 0, 0, 0, 0, 128, barY);
				}
				// While the panel is visible, the 10 rows above the bar are filled with the
				// current color and the bar layer is drawn at row 151. Otherwise the bottom 9 rows
				// of the scene layer are shown.
				if (mbPanelVisible) {
					if (!mbTitleMode) {
						g.setClip(0, barY - 10, 128, 10);
						g.fillRect(0, barY - 10, 128, 10);
					}
					g.setClip(0, barY, 128, layerHeights[1]);
					drawImagePart(g, layerImages[1], 0, 0, 0, barY, 128, layerHeights[1]);
				} else {
					drawImagePart(g, layerImages[0], 0, barY, 0, barY, 128, layerHeights[1]);
				}
			} else {
				g.setColor(0x109C73);
				g.fillRect(0, 0, 128, 160);
				// Strings 331 and 214 are centered and placed at the bottom right. loadStrings
				// must have run before a pause, or this lookup throws and the catch below swallows
				// it.
				String text = getString(331);
				try {
					g.setFont(Font.getFont(Font.FONT_STATIC_TEXT));
				} catch (Exception e2e) {
					// ignore font compatibility problems
				}
				int textWidth = g.getFont().stringWidth(text);
				int textHeight = g.getFont().getHeight();
				g.setColor(0x30A0);
				g.fillRect(((128 - textWidth) >> 1) - 2, ((160 - textHeight) >> 1) - 2, textWidth + 4, textHeight + 4);
				g.setColor(0xFFFF00);
				g.drawString(text, ((128 - textWidth) >> 1), ((160 - textHeight) >> 1), Graphics.TOP | Graphics.LEFT);
				String backText = getString(214);
				try {
					g.setFont(Font.getFont(8));
				} catch (Exception e) {
					// ignore font compatibility problems
				}
				int backTextWidth = g.getFont().stringWidth(backText);
				int backTextHeight = g.getFont().getHeight();
				g.setColor(0x666699);
				g.fillRect(0, (160 - backTextHeight - 4), 128, backTextHeight + 4);
				g.setColor(0xFFFF00);
				g.drawString(backText, (128 - backTextWidth - 2), (160 - backTextHeight - 2),
						Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void keyPressed(int keyCode) {
		// While paused, only key code -7 is handled, and it resumes the game.
		if (SimsApp.paused == true && keyCode == -7) {
			app.resumeGame();
			return;
		}

		int key = 0;

		switch (keyCode) {
		case -6:
			key = 13;
			mKeyStates[key] |= 2;
			break;
		case -7:
			key = 14;
			mKeyStates[key] |= 2;
			break;
		case -10:
			return;
		default:
			// MIDP game action constants fit in 0..12, so they index the state array directly.
			// Anything else is ignored.
			key = getGameAction(keyCode);
			if (key >= 0 && key < 13) {
				mKeyStates[key] |= 2;
			}
			break;
		}

	}

	public final void keyReleased(int keyCode) {
	}
}
