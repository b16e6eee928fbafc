/*
 * Builds an LCDUI Image by splicing two byte arrays into one buffer, and records when it was last
 * used. The key is built from the two arrays' identity strings, so only the same array objects
 * match it. getImage refreshes the time that isExpired tests; if decoding fails, the spliced bytes
 * are saved to a new record store.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CachedImage {
    private byte[] rawData;
    private byte[] payload;
    private Image image;
    /**
     * Zero until getImage first runs, so an entry that is never read counts as expired.
     */
    private long lastUsed;
    private static final byte[] TRNS_CHUNK = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x74, (byte) 0x52,
            (byte) 0x4E, (byte) 0x53, (byte) 0x00, (byte) 0x40, (byte) 0xE6, (byte) 0xD8, (byte) 0x66 };
    private static final byte[] IEND_CHUNK = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x49, (byte) 0x45,
            (byte) 0x4E, (byte) 0x44, (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82 };
    /**
     * Shared by all instances; each failed decode takes the next value for its store name.
     */
    public static int fileCounter = 0;
    public String key;

    public final boolean isExpired(long maxAge) {
        // Strict test: with lastUsed 1000 and maxAge 500, this is true only from 1501 on.
        return System.currentTimeMillis() > (lastUsed + maxAge);
    }

    public final Image getImage() {
        lastUsed = System.currentTimeMillis();

        return image;
    }

    public CachedImage(byte[] rawData, byte[] payload) {
        // Array toString gives the type and identity hash, so different arrays with equal contents
        // give different keys.
        key = "" + rawData + "#" + payload;

        this.rawData = rawData;
        this.payload = payload;

        // rawData without its first 5 bytes, with payload and a tRNS chunk inserted after 33 bytes, followed by an IEND chunk
        byte[] imageData = new byte[this.rawData.length - 5 + this.payload.length + TRNS_CHUNK.length + IEND_CHUNK.length];

        // rawData needs at least 38 bytes or arraycopy throws; e.g. rawData 100 and payload 20
        // give a 140-byte buffer, with rawData[38..99] at 66 and IEND_CHUNK at 128.
        System.arraycopy(this.rawData, 5, imageData, 0, 33);
        System.arraycopy(this.payload, 0, imageData, 33, this.payload.length);
        System.arraycopy(TRNS_CHUNK, 0, imageData, 33 + this.payload.length, TRNS_CHUNK.length);
        System.arraycopy(this.rawData, 38, imageData, 33 + this.payload.length + TRNS_CHUNK.length, this.rawData.length - 38);
        System.arraycopy(IEND_CHUNK, 0, imageData, this.rawData.length - 5 + this.payload.length + TRNS_CHUNK.length, IEND_CHUNK.length);

        try {
            image = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            System.out.println("ERROR:Could not create image");

            try {
                RecordStore rs = RecordStore.openRecordStore("" + (fileCounter++) + ".png", true);

                rs.addRecord(imageData, 0, imageData.length);

                rs.closeRecordStore();
            } catch (Exception ex) {
                e.printStackTrace();
            }

            e.printStackTrace();
        }
    }
}
