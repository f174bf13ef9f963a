/*
 * Stand-in code, not the scanner maker's: the feature maker and the challenge rule that the native
 * ID_Fpr stand-in (ShadowID_Fpr) and the scanner stand-in (Scanner) share. A feature is the image
 * shrunk to 64 x 64 cells, one bit a cell (darker than the image's mean or not): 4096 bits, 512 bytes.
 */
package standin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class Features {
    public static final int SIZE = 512;
    private static final int CELLS = 64;

    private Features() {
    }

    /** The feature of a width x height 8-bit grey image. */
    public static byte[] make(byte[] image, int width, int height) {
        long total = 0;
        for (int i = 0; i < width * height; i++) {
            total += image[i] & 0xFF;
        }
        long mean = total / (width * height);
        byte[] feature = new byte[SIZE];
        for (int cy = 0; cy < CELLS; cy++) {
            for (int cx = 0; cx < CELLS; cx++) {
                long sum = 0;
                int count = 0;
                for (int y = cy * height / CELLS; y < (cy + 1) * height / CELLS; y++) {
                    for (int x = cx * width / CELLS; x < (cx + 1) * width / CELLS; x++) {
                        sum += image[y * width + x] & 0xFF;
                        count++;
                    }
                }
                if (count > 0 && sum < mean * count) {
                    int bit = cy * CELLS + cx;
                    feature[bit >> 3] |= (byte) (1 << (bit & 7));
                }
            }
        }
        return feature;
    }

    /** 2 x (the share of equal bits) - 1, clamped at 0: 1 for the same feature, near 0 for another. */
    public static float score(byte[] a, int aOffset, byte[] b, int bOffset) {
        int equal = 0;
        for (int i = 0; i < SIZE; i++) {
            equal += 8 - Integer.bitCount((a[aOffset + i] ^ b[bOffset + i]) & 0xFF);
        }
        return Math.max(0f, 2f * equal / (SIZE * 8) - 1f);
    }

    /** The challenge rule: the first 16 bytes of the SHA-256 of the input. */
    public static byte[] answer(byte[] input) {
        return Arrays.copyOf(sha256(input), 16);
    }

    static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
