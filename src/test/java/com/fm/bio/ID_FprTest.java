/*
 * Exercises ID_Fpr against the Scanner class, which answers its USB traffic: opening a session
 * through the attach and permission notices, refusing calls with no session or short buffers,
 * capture and BMP layout, version, serial and encryption read from the device, and feature
 * extraction, matching and search. Each test builds an app with newApp, whose handler records
 * every notice and runs Init on plug-in and permission, keeping the result in lastInit. open plugs
 * a scanner in and idles the main looper so that Init has run and succeeded before the test goes
 * on. Fingers are computed ridge patterns, so equal arguments give byte-equal images.
 */
package com.fm.bio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.Scanner;
import standin.ShadowID_Fpr;

@RunWith(RobolectricTestRunner.class)
public class ID_FprTest {
    /**
     * The default sensor's size; RAW is one 8-bit grey capture, 256 x 360 = 92160 bytes.
     */
    private static final int WIDTH = 256;
    private static final int HEIGHT = 360;
    private static final int RAW = WIDTH * HEIGHT;

    /**
     * Written only by the handler, so it changes only when the main looper is idled.
     */
    private int lastInit;
    /**
     * arg1 of every notice, in arrival order.
     */
    private final List<Integer> notices = new ArrayList<>();
    /**
     * One default-size Scanner per test; extract puts fingers on this one, so a test that plugs in
     * another Scanner puts its fingers there directly.
     */
    private final Scanner scanner = new Scanner();

    /** The app's part: Init on LIVESCAN_MSG_IN and on LIVESCAN_MSG_PERMISSION. */
    private ID_Fpr newApp() {
        // One-element holder: the handler has to reach the ID_Fpr that is built with that very
        // handler, and the anonymous class can only capture an effectively final variable.
        ID_Fpr[] fpr = new ID_Fpr[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notices.add(msg.arg1);
                if (msg.arg1 == ID_Fpr.LIVESCAN_MSG_IN || msg.arg1 == ID_Fpr.LIVESCAN_MSG_PERMISSION) {
                    lastInit = fpr[0].LIVESCAN_Init();
                }
            }
        };
        fpr[0] = new ID_Fpr(RuntimeEnvironment.getApplication(), handler);
        return fpr[0];
    }

    private ID_Fpr open(Scanner plugged) {
        ID_Fpr fpr = newApp();
        // Plugging in queues the attach broadcast; idle delivers it, the handler runs Init, and
        // the assertion stops the test if the session did not open.
        plugged.plugIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, lastInit);
        return fpr;
    }

    /** A finger: ridges of the given period and angle. */
    private static byte[] finger(int width, int height, double angle, double period) {
        byte[] image = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Ridges follow a sine across the direction given by angle, period pixels from
                // ridge to ridge; values run 28 to 228, e.g. phase 0 gives 128, and the byte cast
                // stores values above 127 as negatives, which readers undo with & 0xFF.
                double phase = (x * Math.cos(angle) + y * Math.sin(angle)) * 2 * Math.PI / period;
                image[y * width + x] = (byte) (128 + 100 * Math.sin(phase));
            }
        }
        return image;
    }

    private byte[] capture(ID_Fpr fpr) {
        byte[] raw = new byte[RAW];
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, fpr.LIVESCAN_GetFPRawData(raw));
        return raw;
    }

    private byte[] extract(ID_Fpr fpr, byte[] image) {
        // The finger stays on the sensor afterwards, so a later capture sees the same image.
        scanner.putFinger(image);
        byte[] feature = new byte[ID_Fpr.LIVESCAN_FEATURE_SIZE];
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, fpr.LIVESCAN_FeatureExtract(feature));
        return feature;
    }

    @Test
    public void initOpensTheScannerOnlyAfterTheGrant() {
        ID_Fpr fpr = newApp();
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_Init()); // nothing plugged
        scanner.plugIn();
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_Init()); // permission only requested
        // Idling lets the handler run Init on the queued notices, and the last of those runs
        // succeeds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, lastInit);
    }

    @Test
    public void initRefusesABadSize() {
        newApp();
        // This sensor reports a width of 250 in its info block, and Init is expected to reject it
        // with LIVESCAN_EUNKOWN.
        new Scanner(250, 360).plugIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ID_Fpr.LIVESCAN_EUNKOWN, lastInit);
    }

    /** The native side answers the device's challenge wrongly, so the device refuses. */
    @Implements(ID_Fpr.class)
    public static class ShadowWrongResponse extends ShadowID_Fpr {
        @Implementation
        @Override
        protected int FP_GetIHVCode(byte[] challenge, byte[] response) {
            int result = super.FP_GetIHVCode(challenge, response);
            // Flipping the low bit of the first byte makes the response differ from the first 16
            // bytes of the SHA-256 of the device's block, which Scanner checks for command 0x84,
            // so Scanner replies with its refused code.
            response[0] ^= 1;
            return result;
        }
    }

    @Test
    @Config(shadows = ShadowWrongResponse.class)
    public void initFailsWhenTheDeviceRefusesTheResponse() {
        newApp();
        scanner.plugIn();
        shadowOf(Looper.getMainLooper()).idle();
        // Init is expected to turn the device's refusal into LIVESCAN_EUNKOWN.
        assertEquals(ID_Fpr.LIVESCAN_EUNKOWN, lastInit);
    }

    @Test
    public void deviceCallsNeedInit() {
        ID_Fpr fpr = newApp();
        // Large enough for a capture with its BMP header, so the buffer size does not decide the
        // expected code.
        byte[] buffer = new byte[RAW + ID_Fpr.LIVESCAN_IMAGE_HEADER];
        float[] score = new float[1];
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_GetFPRawData(buffer));
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_GetFPBmpData(buffer));
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_GetDevSN(buffer));
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_Encrypt(buffer));
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_FeatureExtract(buffer));
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_FeatureMatch(buffer, buffer, score));
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_GetQualityScore(buffer, buffer));
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_FeatureSearch(buffer, buffer, 1, new int[1], score));
        // With no session the threshold call returns the LIVESCAN_EDEVICE code itself, as a float.
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_GetMatchThreshold(), 0f);
        // The version call returns a String, and with no session that String is empty.
        assertEquals("", fpr.LIVESCAN_GetDevVersion());
    }

    @Test
    public void closeEndsTheSessionAndInitWorksAgain() {
        ID_Fpr fpr = open(scanner);
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, fpr.LIVESCAN_Close());
        assertEquals(ID_Fpr.LIVESCAN_EDEVICE, fpr.LIVESCAN_GetFPRawData(new byte[RAW]));
        assertEquals("", fpr.LIVESCAN_GetDevVersion());
        // The scanner stays plugged in and permitted, so Init reopens it directly, with no new
        // notice.
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, fpr.LIVESCAN_Init());
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, fpr.LIVESCAN_GetFPRawData(new byte[RAW]));
        fpr.LIVESCAN_Close();
        // Cleared so that only notices after the last Close count.
        notices.clear();
        scanner.unplug(); // the receivers are released
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), notices);
    }

    @Test
    public void rawImageIsTheDevicesImageOrBlank() {
        ID_Fpr fpr = open(scanner);
        byte[] blank = new byte[RAW];
        // A capture with no finger is all 0xFF, white in a grey image.
        Arrays.fill(blank, (byte) 0xFF);
        assertArrayEquals(blank, capture(fpr));
        byte[] image = finger(WIDTH, HEIGHT, 0.3, 14);
        scanner.putFinger(image);
        // With a finger down the capture is the image byte for byte, since the sensor has the
        // default size.
        assertArrayEquals(image, capture(fpr));
    }

    @Test
    public void shortOrNullBuffersAreRefused() {
        ID_Fpr fpr = open(scanner);
        assertEquals(ID_Fpr.LIVESCAN_EINVAL, fpr.LIVESCAN_GetFPRawData(null));
        // One byte short of a capture is refused with LIVESCAN_EINVAL.
        assertEquals(ID_Fpr.LIVESCAN_EINVAL, fpr.LIVESCAN_GetFPRawData(new byte[RAW - 1]));
        // Exactly one capture is too short for BMP data, which needs room for the header as well.
        assertEquals(ID_Fpr.LIVESCAN_EINVAL, fpr.LIVESCAN_GetFPBmpData(new byte[RAW]));
        assertEquals(ID_Fpr.LIVESCAN_EINVAL, fpr.LIVESCAN_Encrypt(null));
        // 15 bytes, less than one 16-byte AES block, are refused.
        assertEquals(ID_Fpr.LIVESCAN_EINVAL, fpr.LIVESCAN_Encrypt(new byte[15]));
    }

    @Test
    public void bmpWrapsTheCaptureBottomUpWithAGreyPalette() {
        ID_Fpr fpr = open(scanner);
        byte[] image = finger(WIDTH, HEIGHT, 1.1, 18);
        scanner.putFinger(image);
        // 1078 bytes of header and palette plus 92160 pixel bytes: 1078 + 92160 = 93238.
        byte[] bmp = new byte[93238];
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, fpr.LIVESCAN_GetFPBmpData(bmp));
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        // Bytes 10 to 29, little-endian: pixel data offset 1078 (54, 4), info header size 40,
        // width 256 (0, 1), height 360 (104, 1), one plane, 8 bits per pixel.
        assertArrayEquals(new byte[] {54, 4, 0, 0, 40, 0, 0, 0, 0, 1, 0, 0, 104, 1, 0, 0, 1, 0, 8, 0},
                Arrays.copyOfRange(bmp, 10, 30));
        // The palette starts at 54 with four bytes per entry, so entry 200 sits at 54 + 800 and
        // holds blue, green and red 200 and a zero byte: palette index equals grey level.
        assertArrayEquals(new byte[] {(byte) 200, (byte) 200, (byte) 200, 0}, Arrays.copyOfRange(bmp, 54 + 800, 58 + 800));
        // Rows are stored bottom-up: the image's top row is the file's last row, starting at 1078
        // + 359 * 256.
        assertArrayEquals(Arrays.copyOfRange(image, 0, WIDTH), Arrays.copyOfRange(bmp, 1078 + 359 * WIDTH, 93238));
        // and image row 359, the bottom one, comes first at 1078.
        assertArrayEquals(Arrays.copyOfRange(image, 359 * WIDTH, RAW), Arrays.copyOfRange(bmp, 1078, 1078 + WIDTH));
    }

    @Test
    public void rawDataBecomesAGreyBitmap() {
        // No scanner is plugged in: converting raw data to a Bitmap needs only the given bytes.
        ID_Fpr fpr = newApp();
        byte[] image = finger(WIDTH, HEIGHT, 0.7, 16);
        Bitmap bitmap = fpr.LIVESCAN_FPRawDataToBmp(image);
        assertEquals(WIDTH, bitmap.getWidth());
        assertEquals(HEIGHT, bitmap.getHeight());
        // Pixel (37, 100) is byte 100 * 256 + 37 = 25637; the mask turns the signed byte back into
        // 0..255, and the pixel must be that grey in all three channels.
        int v = image[100 * WIDTH + 37] & 0xFF;
        assertEquals(Color.rgb(v, v, v), bitmap.getPixel(37, 100));
    }

    @Test
    public void sdkVersionIsItsText() {
        assertEquals("FMIDFpr_Android_V1.2.1_Build[20190306]", newApp().LIVESCAN_GetSdkVersion());
    }

    @Test
    public void deviceVersionAndSerialComeFromTheDevice() {
        ID_Fpr fpr = open(scanner);
        // The product code, model and serial that Scanner writes into its info block, joined with
        // no separator.
        assertEquals(Scanner.PRODUCT_CODE + Scanner.MODEL + Scanner.SERIAL, fpr.LIVESCAN_GetDevVersion());
        byte[] serial = new byte[32];
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, fpr.LIVESCAN_GetDevSN(serial));
        // The serial is the device's whole 32-byte block.
        assertArrayEquals(scanner.block(), serial);
    }

    @Test
    public void errorTexts() {
        ID_Fpr fpr = newApp();
        assertEquals("Invalid Parameter", fpr.LIVESCAN_GetErrorInfo(ID_Fpr.LIVESCAN_EINVAL));
        assertEquals("Memory allocation failed", fpr.LIVESCAN_GetErrorInfo(ID_Fpr.LIVESCAN_EMEMORY));
        assertEquals("Function unrealized", fpr.LIVESCAN_GetErrorInfo(ID_Fpr.LIVESCAN_EFUN));
        assertEquals("The device does not exist", fpr.LIVESCAN_GetErrorInfo(ID_Fpr.LIVESCAN_EDEVICE));
        assertEquals("Device has not been initialized", fpr.LIVESCAN_GetErrorInfo(ID_Fpr.LIVESCAN_EINIT));
        assertEquals("Unkown", fpr.LIVESCAN_GetErrorInfo(ID_Fpr.LIVESCAN_EUNKOWN));
        assertEquals("Other errors", fpr.LIVESCAN_GetErrorInfo(ID_Fpr.LIVESCAN_EELSE));
        // A code with no text of its own, here 2, gets the text for other errors.
        assertEquals("Other errors", fpr.LIVESCAN_GetErrorInfo(2));
        assertEquals("Success", fpr.LIVESCAN_GetErrorInfo(ID_Fpr.LIVESCAN_SUCCESS));
        // LIVESCAN_NONE shares the success text.
        assertEquals("Success", fpr.LIVESCAN_GetErrorInfo(ID_Fpr.LIVESCAN_NONE));
    }

    @Test
    public void encryptIsDoneWithTheDevicesKey() throws Exception {
        ID_Fpr fpr = open(scanner);
        // Exactly 16 bytes, one AES block, as AES/ECB/NoPadding needs.
        byte[] plain = "sixteen bytes!!!".getBytes();
        byte[] buffer = plain.clone();
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, fpr.LIVESCAN_Encrypt(buffer));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        // The key is the second half of the device's block, bytes 16 to 31; decrypting with it
        // must give the plain text back.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(scanner.block(), 16, 16, "AES"));
        assertArrayEquals(plain, cipher.doFinal(buffer));
    }

    @Test
    public void featureIsTheFingersOrNone() {
        ID_Fpr fpr = open(scanner);
        // Extracting with no finger on the sensor fails with LIVESCAN_EELSE.
        assertEquals(ID_Fpr.LIVESCAN_EELSE, fpr.LIVESCAN_FeatureExtract(new byte[ID_Fpr.LIVESCAN_FEATURE_SIZE]));
        byte[] feature = extract(fpr, finger(WIDTH, HEIGHT, 0.3, 14));
        byte[] template = new byte[ID_Fpr.LIVESCAN_FEATURE_SIZE];
        // The quality call fills template with a feature, which for the same finger equals the one
        // extract produced.
        assertTrue(fpr.LIVESCAN_GetQualityScore(capture(fpr), template) >= ID_Fpr.LIVESCAN_IMAGE_SCORE_THRESHOLD);
        assertArrayEquals(feature, template);
    }

    @Test
    public void blankImageScoresBelowTheQualityThreshold() {
        ID_Fpr fpr = open(scanner);
        // An all-white capture scores below the threshold.
        assertTrue(fpr.LIVESCAN_GetQualityScore(capture(fpr), new byte[ID_Fpr.LIVESCAN_FEATURE_SIZE])
                < ID_Fpr.LIVESCAN_IMAGE_SCORE_THRESHOLD);
    }

    @Test
    public void smallSensorHasItsThresholdAndACentredCapture() {
        // A 192 x 256 sensor, whose capture is padded out to the default 256 x 360.
        Scanner small = new Scanner(192, 256);
        ID_Fpr fpr = open(small);
        // The threshold depends on the sensor size: 0.43 here, 0.4 on the default one.
        assertEquals(0.43f, fpr.LIVESCAN_GetMatchThreshold(), 0f);
        byte[] image = finger(192, 256, 0.5, 12);
        small.putFinger(image);
        byte[] raw = capture(fpr);
        // The corner lies outside the finger image and keeps the blank 0xFF.
        assertEquals((byte) 0xFF, raw[0]);
        // Centred: x offset (256 - 192) / 2 = 32 and y offset (360 - 256) / 2 = 52, so image row 0
        // lands at 52 * 256 + 32 up to 52 * 256 + 224.
        assertArrayEquals(Arrays.copyOfRange(image, 0, 192), Arrays.copyOfRange(raw, 52 * WIDTH + 32, 52 * WIDTH + 224));
    }

    @Test
    public void matchTellsFingersApart() {
        ID_Fpr fpr = open(scanner);
        float threshold = fpr.LIVESCAN_GetMatchThreshold();
        assertEquals(0.4f, threshold, 0f);
        // first and again come from byte-equal images; other differs in both angle and period.
        byte[] first = extract(fpr, finger(WIDTH, HEIGHT, 0.3, 14));
        byte[] again = extract(fpr, finger(WIDTH, HEIGHT, 0.3, 14));
        byte[] other = extract(fpr, finger(WIDTH, HEIGHT, 1.4, 22));
        float[] score = new float[1];
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, fpr.LIVESCAN_FeatureMatch(first, again, score));
        assertTrue(score[0] >= threshold);
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, fpr.LIVESCAN_FeatureMatch(first, other, score));
        assertTrue(score[0] < threshold);
    }

    @Test
    public void searchFindsTheBestOfMany() {
        ID_Fpr fpr = open(scanner);
        byte[] table = new byte[3 * ID_Fpr.LIVESCAN_FEATURE_SIZE];
        // Entry i gets angle angles[i] and period 14 + 4i: (1.4, 14), (0.3, 18), (2.4, 22).
        double[] angles = {1.4, 0.3, 2.4};
        for (int i = 0; i < angles.length; i++) {
            byte[] feature = extract(fpr, finger(WIDTH, HEIGHT, angles[i], 14 + 4 * i));
            System.arraycopy(feature, 0, table, i * ID_Fpr.LIVESCAN_FEATURE_SIZE, feature.length);
        }
        // The probe, angle 0.3 and period 18, is the same finger as entry 1.
        byte[] probe = extract(fpr, finger(WIDTH, HEIGHT, 0.3, 18));
        int[] index = new int[1];
        float[] score = new float[1];
        assertEquals(ID_Fpr.LIVESCAN_SUCCESS, fpr.LIVESCAN_FeatureSearch(probe, table, 3, index, score));
        // So entry 1 is the best, with the full score 1.
        assertEquals(1, index[0]);
        assertEquals(1f, score[0], 0f);
    }
}
