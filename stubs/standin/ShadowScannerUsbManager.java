/*
 * Stand-in for Android's USB permission dialog: a Robolectric shadow of UsbManager whose
 * requestPermission does what Android does when the user allows, granting the device and sending
 * the PendingIntent with EXTRA_PERMISSION_GRANTED true. It also hands the plugged-in Scanner to
 * each connection it opens.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowScannerUsbManager extends ShadowUsbManager {
    /** The scanner plugged in now, if any. */
    Scanner scanner;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        grantPermission(device);
        Intent grant = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, grant);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        ShadowScannerConnection shadow = Shadow.extract(connection);
        shadow.scanner = scanner;
        return connection;
    }
}
