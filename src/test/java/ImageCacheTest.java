/*
 * Checks ImageCache, which turns a frame and a palette into an Image. The class setup reads the
 * first frame from the /m resource and the raw palette bytes from /p. The tests check three
 * things: the same image comes back for the same arrays, aged entries are dropped when memory runs
 * low, and a record store is written when a frame yields no image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen's cache, with the first frame of /m and the palettes of /p as GameScreen reads them. */
public class ImageCacheTest {

	private static ImageCache cache;
	private static byte[] frame;
	private static byte[] palettes;

	@BeforeClass
	public static void read() throws Exception {
		Phone.start();
		cache = Phone.screen.cache;
		byte[] m = Files.readAllBytes(Paths.get(ImageCacheTest.class.getResource("/m").toURI()));
		// The frame's data length is read as a big-endian int at offset 42, ByteBuffer's default
		// order.
		frame = Arrays.copyOfRange(m, 4, 4 + 38 + 12 + ByteBuffer.wrap(m, 42, 4).getInt());
		palettes = Files.readAllBytes(Paths.get(ImageCacheTest.class.getResource("/p").toURI()));
	}

	private static byte[] palette(int n) {
		// Palettes sit 20 bytes apart from offset 4, and each slice is 18 bytes: palette 1 is
		// bytes 4 to 21, palette 2 bytes 24 to 41.
		return Arrays.copyOfRange(palettes, (n - 1) * 20 + 4, n * 20 + 2);
	}

	@Test
	public void theSameArraysGiveTheSameImage() {
		byte[] palette = palette(1);
		Image image = cache.getImage(frame, palette);
		assertSame(image, cache.getImage(frame, palette));
		assertEquals(8, image.getWidth());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// getRGB returns ARGB, so the opaque first pixel is palette 1's colour with alpha 0xFF.
		assertEquals(0xFF000000 | Phone.palette(1), rgb[0]);
		assertNotSame(image, cache.getImage(frame, palette(2)));
	}

	@Test
	public void entriesUnusedPastTheirAgeAreDroppedWhenMemoryRunsLow() throws InterruptedException {
		byte[] stale = palette(3), fresh = palette(4);
		Image staleImage = cache.getImage(frame, stale);
		// Sleeping over a second makes the stale entry older than the fresh one before memory runs
		// low.
		Thread.sleep(1100);
		Image freshImage = cache.getImage(frame, fresh);
		ArrayList<byte[]> hog = new ArrayList<byte[]>();
		Runtime rt = Runtime.getRuntime();
		// Allocating 256 KB blocks until free memory falls below an eighth of the total puts the
		// next request into the cache's low-memory case.
		while (rt.freeMemory() >= rt.totalMemory() >> 3)
			hog.add(new byte[1 << 18]);
		cache.getImage(frame, palette(5));
		hog = null;
		assertSame(freshImage, cache.getImage(frame, fresh));
		// The fresh entry survives and comes back as the same object, while the stale one is
		// rebuilt.
		assertNotSame(staleImage, cache.getImage(frame, stale));
	}

	@Test
	public void aFrameThatMakesNoImageIsSavedToARecordStore() throws Exception {
		// no PNG signature
		byte[] broken = (byte[]) frame.clone();
		broken[5]++;
		assertNull(cache.getImage(broken, palette(6)));
		// The store is named after the counter's last used value, hence the minus one.
		RecordStore rs = RecordStore.openRecordStore((CachedImage.fileCounter - 1) + ".png", false);
		assertEquals(frame.length - 5 + 18 + 13 + 12, rs.getRecordSize(1));
		rs.closeRecordStore();
	}
}
