/*
 * Stand-in for the USB fingerprint scanner, which cannot be had here. It plugs itself into
 * Robolectric's UsbManager as a mass-storage device with the ids FrameLink looks for, and answers
 * FrameLink's command blocks (through ShadowScannerConnection) as FrameLink and FingerprintModule
 * expect: a 31-byte 'USBC' block, a data phase, a 13-byte 'USBS' status. Command 0x87 reads the
 * handshake, 0x86 writes a frame, 0x85 reads the answer to the last frame.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

public final class Scanner {
    public static final String PRODUCT_CODE = "PC-00001";
    public static final String MODEL = "MODEL-01";
    public static final String SERIAL = "SN000001";

    private static final int NO_FINGER = 0x02;
    private static final int REFUSED = 0x03;
    private static final int UNKNOWN = 0x01;

    private final int width;
    private final int height;
    private final byte[] block = Features.sha256(SERIAL.getBytes());
    private final UsbDevice device;
    private byte[] finger;
    private byte[] feature = new byte[Features.SIZE];
    boolean plugged;

    // The state of the bulk-only link
    private byte[] command;
    private int expected;
    private ByteArrayOutputStream dataOut;
    private byte[] dataIn;
    private int dataPos;
    private boolean statusDue;
    private byte[] reply = new byte[0];
    private int replyPos;

    public Scanner() {
        this(256, 360);
    }

    public Scanner(int width, int height) {
        this.width = width;
        this.height = height;
        UsbInterface storage = new UsbInterface(0, 0, "storage", 0x08, 0x06, 0x50);
        storage.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "scanner", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {storage});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2109, 0x7638, 0, 0, 0, "stand-in",
                MODEL, "1.00", new UsbConfiguration[] {configuration}, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Adds the scanner to the UsbManager, without permission, and sends the attach broadcast. */
    public void plugIn() {
        ShadowScannerUsbManager usb = usbManager();
        plugged = true;
        usb.scanner = this;
        usb.addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    public void unplug() {
        ShadowScannerUsbManager usb = usbManager();
        plugged = false;
        usb.scanner = null;
        usb.removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    /** Puts a finger with this width x height 8-bit grey image on the sensor. */
    public void putFinger(byte[] image) {
        finger = image;
    }

    public void liftFinger() {
        finger = null;
    }

    /** The device's own fixed 32-byte block: its serial, and Init's challenge; its second half is the key. */
    public byte[] block() {
        return block.clone();
    }

    /** The application's UsbManager, new for each test, so that no test leaves a scanner behind. */
    private static ShadowScannerUsbManager usbManager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    private void broadcast(String action) {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** An OUT transfer: a command block, or the data phase of a write. */
    int fromHost(byte[] buffer, int length) {
        if (dataOut != null) {
            dataOut.write(buffer, 0, length);
            if (dataOut.size() >= expected) {
                answer(dataOut.toByteArray());
                dataOut = null;
                statusDue = true;
            }
            return length;
        }
        if (length != 31 || buffer[0] != 'U' || buffer[1] != 'S' || buffer[2] != 'B' || buffer[3] != 'C') {
            return -1;
        }
        command = Arrays.copyOf(buffer, 31);
        expected = (buffer[8] & 0xFF) | (buffer[9] & 0xFF) << 8 | (buffer[10] & 0xFF) << 16 | (buffer[11] & 0xFF) << 24;
        if ((buffer[12] & 0x80) == 0) {
            dataOut = new ByteArrayOutputStream();
        } else {
            dataIn = read(buffer[15] & 0xFF, expected);
            dataPos = 0;
        }
        return 31;
    }

    /** An IN transfer: the data phase of a read, or the status. */
    int toHost(byte[] buffer, int length) {
        if (dataIn != null) {
            int count = Math.min(length, dataIn.length - dataPos);
            System.arraycopy(dataIn, dataPos, buffer, 0, count);
            dataPos += count;
            if (dataPos == dataIn.length) {
                dataIn = null;
                statusDue = true;
            }
            return count;
        }
        if (!statusDue || length < 13) {
            return -1;
        }
        statusDue = false;
        byte[] status = {'U', 'S', 'B', 'S', command[4], command[5], command[6], command[7], 0, 0, 0, 0, 0};
        System.arraycopy(status, 0, buffer, 0, status.length);
        return status.length;
    }

    private byte[] read(int operation, int length) {
        byte[] out = new byte[length];
        if (operation == 0x87) {
            out[0] = 0x55;
        } else {
            int count = Math.max(0, Math.min(length, reply.length - replyPos));
            System.arraycopy(reply, replyPos, out, 0, count);
            replyPos += length;
        }
        return out;
    }

    /** Takes a frame in FingerprintModule.buildFrame's layout and prepares its answer. */
    private void answer(byte[] frame) {
        int length = ((frame[7] & 0xFF) << 8 | (frame[8] & 0xFF)) - 2;
        byte[] data = Arrays.copyOfRange(frame, 9, 9 + length);
        replyPos = 0;
        switch (data[0] & 0xFF) {
            case 0x01:
                reply = frame(finger == null ? NO_FINGER : 0, new byte[0]);
                break;
            case 0x0A:
                reply = finger != null ? finger : new byte[0];
                break;
            case 0x02:
                if (finger != null) {
                    feature = Features.make(finger, width, height);
                }
                reply = frame(finger == null ? NO_FINGER : 0, new byte[0]);
                break;
            case 0x08:
                reply = feature;
                break;
            case 0x16:
                reply = info();
                break;
            case 0x34:
                reply = frame(0, block);
                break;
            case 0x84: {
                byte[] response = Arrays.copyOfRange(data, 1, 17);
                boolean right = Arrays.equals(response, Features.answer(block));
                reply = right ? frame(0, Features.answer(response)) : frame(REFUSED, new byte[0]);
                break;
            }
            case 0x83:
                reply = frame(0, encipher(Arrays.copyOfRange(data, 1, 17)));
                break;
            default:
                reply = frame(UNKNOWN, new byte[0]);
        }
    }

    /** A reply frame: packet type 0x07, the code at byte 9, data from byte 10, then the checksum. */
    private static byte[] frame(int code, byte[] data) {
        int length = data.length + 3;
        byte[] frame = new byte[9 + length];
        byte[] head = {(byte) 0xEF, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07,
                (byte) (length >> 8), (byte) length, (byte) code};
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(data, 0, frame, 10, data.length);
        int sum = 0;
        for (int i = 6; i < frame.length - 2; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 2] = (byte) (sum >> 8);
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    /** The 128-byte device info block, laid out as DeviceInfo.parseInfo reads it. */
    private byte[] info() {
        byte[] info = new byte[128];
        System.arraycopy(PRODUCT_CODE.getBytes(), 0, info, 28, 8);
        System.arraycopy(SERIAL.getBytes(), 0, info, 36, 8);
        System.arraycopy(MODEL.getBytes(), 0, info, 52, 8);
        info[112] = (byte) (width >> 8);
        info[113] = (byte) width;
        info[114] = (byte) (height >> 8);
        info[115] = (byte) height;
        return info;
    }

    /** AES-128 with the device's key. */
    private byte[] encipher(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(block, 16, 16, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
