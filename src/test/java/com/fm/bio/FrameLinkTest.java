/*
 * Checks that FrameLink relays scanner events to the app's handler as LIVESCAN_MSG_KEY messages:
 * plugging in, the permission broadcast and unplugging each yield one notice, in that order. The
 * handler records only arg1, and the list is checked after the main looper is idled, because the
 * broadcasts and messages queue there until then.
 */
package com.fm.bio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Scanner;

@RunWith(RobolectricTestRunner.class)
public class FrameLinkTest {

    @Test
    public void scannerNoticesReachTheHandler() {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> codes = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                assertEquals(ID_Fpr.LIVESCAN_MSG_KEY, msg.what);
                codes.add(msg.arg1);
            }
        };
        FrameLink link = new FrameLink(context, handler);
        Scanner scanner = new Scanner();
        // Plugging in only queues the attach broadcast; nothing reaches the handler before the
        // idle below.
        scanner.plugIn();
        assertEquals(-4, link.openDevice()); // asks for permission, which the stand-in grants
        // The permission broadcast, which the test expects to come out as LIVESCAN_MSG_PERMISSION.
        context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        scanner.unplug();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of((int) ID_Fpr.LIVESCAN_MSG_IN, (int) ID_Fpr.LIVESCAN_MSG_PERMISSION,
                (int) ID_Fpr.LIVESCAN_MSG_OUT), codes);
    }
}
