/*
 * Stand-in for the scanner's end of a UsbDeviceConnection: a Robolectric shadow that hands OUT
 * bulk transfers to the Scanner it was opened to, while that is plugged in, and fills IN transfers
 * from it.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowScannerConnection extends ShadowUsbDeviceConnection {
    /** The scanner this connection was opened to. */
    Scanner scanner;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (scanner == null || !scanner.plugged) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return scanner.toHost(buffer, length);
        }
        return scanner.fromHost(buffer, length);
    }
}
