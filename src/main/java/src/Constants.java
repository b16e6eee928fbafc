/**
 * Holds two mutable static settings: threshold 4 and a one-byte marker array.
 */
public final class Constants {
    public static int threshold = 4;
    public static byte[] markerBytes = new byte[] { 1 };
}
