/*
 * Stand-in for the scanner maker's native ID_Fpr library, which cannot be had here: a Robolectric
 * shadow of com.fm.bio.ID_Fpr that serves each FP_ native method in Java. Listing it in
 * robolectric.properties makes Robolectric instrument ID_Fpr, so System.loadLibrary becomes a no-op.
 */
package standin;

import com.fm.bio.ID_Fpr;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ID_Fpr.class)
public class ShadowID_Fpr {
    private static final byte[] VERSION = {1, 0, 0, 0, 0};
    private static final int BLOCK = 8;
    private static final int RIDGE_CONTRAST = 32;

    private byte[] expectedReply;

    @Implementation
    protected int FP_GetVersion(byte[] version) {
        System.arraycopy(VERSION, 0, version, 0, VERSION.length);
        return ID_Fpr.LIVESCAN_SUCCESS;
    }

    @Implementation
    protected int FP_Begin() {
        return ID_Fpr.LIVESCAN_SUCCESS;
    }

    @Implementation
    protected int FP_End() {
        return ID_Fpr.LIVESCAN_SUCCESS;
    }

    @Implementation
    protected int FP_FeatureMatch(byte[] feature1, byte[] feature2, float[] score) {
        score[0] = Features.score(feature1, 0, feature2, 0);
        return ID_Fpr.LIVESCAN_SUCCESS;
    }

    @Implementation
    protected int FP_FeatureSearch(byte[] feature, byte[] table, int count, int[] index, float[] score) {
        index[0] = -1;
        score[0] = 0;
        for (int i = 0; i < count; i++) {
            float s = Features.score(feature, 0, table, i * Features.SIZE);
            if (index[0] < 0 || s > score[0]) {
                index[0] = i;
                score[0] = s;
            }
        }
        return ID_Fpr.LIVESCAN_SUCCESS;
    }

    /** The share (0 to 100) of 8 x 8 blocks with ridge contrast; the template is the image's feature. */
    @Implementation
    protected int FP_GetQualityScore(byte[] image, byte[] template) {
        int width = ID_Fpr.LIVESCAN_IMAGE_WIDTH;
        int height = ID_Fpr.LIVESCAN_IMAGE_HEIGHT;
        System.arraycopy(Features.make(image, width, height), 0, template, 0, Features.SIZE);
        int blocks = 0;
        int ridged = 0;
        for (int by = 0; by + BLOCK <= height; by += BLOCK) {
            for (int bx = 0; bx + BLOCK <= width; bx += BLOCK) {
                int min = 255;
                int max = 0;
                for (int y = by; y < by + BLOCK; y++) {
                    for (int x = bx; x < bx + BLOCK; x++) {
                        int v = image[y * width + x] & 0xFF;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                }
                blocks++;
                if (max - min > RIDGE_CONTRAST) {
                    ridged++;
                }
            }
        }
        return ridged * 100 / blocks;
    }

    /** The device image centred in LIVESCAN_IMAGE_WIDTH x LIVESCAN_IMAGE_HEIGHT, the rest 0xFF. */
    @Implementation
    protected int FP_ImageConvert(byte[] src, int width, int height, int needClip, byte[] dst) {
        int outWidth = ID_Fpr.LIVESCAN_IMAGE_WIDTH;
        int left = (outWidth - width) / 2;
        int top = (ID_Fpr.LIVESCAN_IMAGE_HEIGHT - height) / 2;
        Arrays.fill(dst, 0, outWidth * ID_Fpr.LIVESCAN_IMAGE_HEIGHT, (byte) 0xFF);
        for (int y = 0; y < height; y++) {
            System.arraycopy(src, y * width, dst, (top + y) * outWidth + left, width);
        }
        return ID_Fpr.LIVESCAN_SUCCESS;
    }

    @Implementation
    protected int FP_GetIHVCode(byte[] challenge, byte[] response) {
        byte[] answer = Features.answer(challenge);
        expectedReply = Features.answer(answer);
        System.arraycopy(answer, 0, response, 0, answer.length);
        return ID_Fpr.LIVESCAN_SUCCESS;
    }

    @Implementation
    protected int FP_SetIHVCode(byte[] reply) {
        boolean genuine = expectedReply != null && Arrays.equals(Arrays.copyOf(reply, 16), expectedReply);
        return genuine ? ID_Fpr.LIVESCAN_SUCCESS : ID_Fpr.LIVESCAN_EUNKOWN;
    }
}
