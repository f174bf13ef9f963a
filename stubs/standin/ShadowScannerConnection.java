/*
 * Stand-in for the scanner's end of a UsbDeviceConnection: a Robolectric shadow that hands OUT
 * bulk transfers to the plugged-in Scanner and fills IN transfers from it.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowScannerConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        Scanner scanner = Scanner.current;
        if (scanner == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return scanner.toHost(buffer, length);
        }
        return scanner.fromHost(buffer, length);
    }

    @Resetter
    public static void reset() {
        Scanner.current = null;
    }
}
