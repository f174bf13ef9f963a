/*
 * How an app drives the scanner through ID_Fpr, run under Robolectric with the stand-ins of stubs/:
 *   mvn -q test -Dtest=ScanExample -Dimages=one.raw,two.raw
 * Each image is 8-bit grey, 256 x 360 bytes, the format of LIVESCAN_GetFPRawData.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fm.bio.ID_Fpr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Scanner;

/**
 * Assigned right after the handler is built and read inside it; no message can use it earlier,
 * because handler messages run only when the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    private ID_Fpr fpr;

    /**
     * Prints a call's return code together with the text LIVESCAN_GetErrorInfo gives for it, so a
     * failure shows both its number and its meaning.
     */
    private void report(String call, int code) {
        System.out.println(call + ": " + code + " (" + fpr.LIVESCAN_GetErrorInfo(code) + ")");
    }

    @Test
    public void run() throws IOException {
        // Images come from the -Dimages system property as a comma-separated list; without it the
        // run prints the usage and ends as a passing test.
        String images = System.getProperty("images", "");
        if (images.isEmpty()) {
            System.out.println("Usage: mvn -q test -Dtest=ScanExample -Dimages=one.raw,two.raw"
                    + " (8-bit grey raw images of 256 x 360 bytes)");
            return;
        }
        // The app's handler: open the scanner when it is plugged in or permitted, close it when unplugged
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Notices arrive with what set to LIVESCAN_MSG_KEY and the kind of event in arg1;
                // any other message is ignored.
                if (msg.what != ID_Fpr.LIVESCAN_MSG_KEY) {
                    return;
                }
                // Init is tried on plug-in and again on permission, because the tests show Init
                // returns LIVESCAN_EDEVICE while permission has only been requested, and a later
                // call succeeds.
                if (msg.arg1 == ID_Fpr.LIVESCAN_MSG_IN || msg.arg1 == ID_Fpr.LIVESCAN_MSG_PERMISSION) {
                    report("LIVESCAN_Init", fpr.LIVESCAN_Init());
                } else if (msg.arg1 == ID_Fpr.LIVESCAN_MSG_OUT) {
                    report("LIVESCAN_Close", fpr.LIVESCAN_Close());
                }
            }
        };
        // The scanner is plugged in only after this, so its attach notice finds the handler in
        // place.
        fpr = new ID_Fpr(RuntimeEnvironment.getApplication(), handler);

        Scanner scanner = new Scanner();
        scanner.plugIn();
        // Runs the queued attach broadcast and the handler messages it leads to, so Init has
        // finished before the version and serial calls below.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SDK version: " + fpr.LIVESCAN_GetSdkVersion());
        System.out.println("Device version: " + fpr.LIVESCAN_GetDevVersion());
        // 32 bytes, the size of the device's block that LIVESCAN_GetDevSN copies out.
        byte[] serial = new byte[32];
        report("LIVESCAN_GetDevSN", fpr.LIVESCAN_GetDevSN(serial));
        System.out.println("Serial: " + hex(serial));

        String[] names = images.split(",");
        // All features back to back, feature i at offset i * LIVESCAN_FEATURE_SIZE; with two
        // images the second starts at byte LIVESCAN_FEATURE_SIZE, the table layout
        // LIVESCAN_FeatureSearch takes.
        byte[] features = new byte[names.length * ID_Fpr.LIVESCAN_FEATURE_SIZE];
        for (int i = 0; i < names.length; i++) {
            File file = new File(names[i]);
            System.out.println("Image " + file);
            // The whole file goes onto the sensor as is; a file shorter than 256 x 360 bytes makes
            // the feature maker index past its end.
            scanner.putFinger(Files.readAllBytes(file.toPath()));

            // Pixel bytes plus the header and palette; the tests show the result is a bottom-up
            // 8-bit BMP.
            byte[] bmp = new byte[ID_Fpr.LIVESCAN_IMAGE_WIDTH * ID_Fpr.LIVESCAN_IMAGE_HEIGHT + ID_Fpr.LIVESCAN_IMAGE_HEADER];
            report("LIVESCAN_GetFPBmpData", fpr.LIVESCAN_GetFPBmpData(bmp));
            File saved = new File("target", file.getName() + ".bmp");
            Files.write(saved.toPath(), bmp);
            System.out.println("Saved " + saved);

            byte[] feature = new byte[ID_Fpr.LIVESCAN_FEATURE_SIZE];
            report("LIVESCAN_FeatureExtract", fpr.LIVESCAN_FeatureExtract(feature));
            // Stores this image's feature in slot i of the table.
            System.arraycopy(feature, 0, features, i * feature.length, feature.length);

            byte[] raw = new byte[ID_Fpr.LIVESCAN_IMAGE_WIDTH * ID_Fpr.LIVESCAN_IMAGE_HEIGHT];
            report("LIVESCAN_GetFPRawData", fpr.LIVESCAN_GetFPRawData(raw));
            // The second buffer also receives a feature from the quality call; it is discarded
            // here.
            System.out.println("Quality: " + fpr.LIVESCAN_GetQualityScore(raw, new byte[ID_Fpr.LIVESCAN_FEATURE_SIZE])
                    + " (enough from " + ID_Fpr.LIVESCAN_IMAGE_SCORE_THRESHOLD + ")");
            // With the finger lifted the sensor reports no finger until the next image is put
            // down.
            scanner.liftFinger();
        }

        float threshold = fpr.LIVESCAN_GetMatchThreshold();
        // The first image's feature is the probe every later one is matched against.
        byte[] first = Arrays.copyOf(features, ID_Fpr.LIVESCAN_FEATURE_SIZE);
        for (int i = 1; i < names.length; i++) {
            // Slot i of the table: bytes i * LIVESCAN_FEATURE_SIZE up to (i + 1) *
            // LIVESCAN_FEATURE_SIZE.
            byte[] other = Arrays.copyOfRange(features, i * ID_Fpr.LIVESCAN_FEATURE_SIZE, (i + 1) * ID_Fpr.LIVESCAN_FEATURE_SIZE);
            // One-element array that FeatureMatch fills with the score.
            float[] score = new float[1];
            report("LIVESCAN_FeatureMatch " + names[0] + " / " + names[i], fpr.LIVESCAN_FeatureMatch(first, other, score));
            // A score at or above the threshold counts as the same finger, as the tests expect for
            // two identical images.
            System.out.println("Score " + score[0] + (score[0] >= threshold ? " >= " : " < ") + "threshold " + threshold);
        }
        // Out parameters for the search: the best entry's index and its score.
        int[] index = new int[1];
        float[] score = new float[1];
        // The table holds the probe itself at slot 0, so an identical entry is among the
        // names.length entries searched.
        report("LIVESCAN_FeatureSearch", fpr.LIVESCAN_FeatureSearch(first, features, names.length, index, score));
        System.out.println("Best: index " + index[0] + ", score " + score[0]);

        // Unplugging queues the detach broadcast; idling delivers it, and the handler closes the
        // scanner.
        scanner.unplug();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each byte is masked to 0..255 so it prints as exactly two hex digits, e.g. -1 as FF.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
