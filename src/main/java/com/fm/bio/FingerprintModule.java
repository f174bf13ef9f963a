/*
 * Drives a fingerprint sensor through a FrameLink. Most operations pack a command with buildFrame,
 * write it with cmd[0] set to 0x86, and read the reply with cmd[0] set to 0x85. The reply is
 * checked with isValidFrame before the status byte at index 9 is read. handshake is the only
 * method that opens the link, and reset closes it. Results come back as int codes (0 success, -5
 * failed write, -6 failed read, -8 bad frame) and through caller-supplied arrays.
 */
package com.fm.bio;

import android.content.Context;
import android.os.Handler;

public final class FingerprintModule {
    /**
     * Single link used for every write and read.
     */
    private FrameLink link;

    public FingerprintModule(Context context, Handler handler) {
        link = new FrameLink(context, handler);
    }

    // Frame layout: EF 01, FF FF FF FF address, 01 packet type, 2-byte length, data, 2-byte checksum over bytes 6..end of data
    private static void buildFrame(byte[] data, int dataLen, byte[] frame, int[] frameLen) {
        // bodyLen counts the data plus the two checksum bytes. Sending the single byte 0x34 gives
        // bodyLen 3, a checksum of 0x01+0x00+0x03+0x34 = 0x38 and a 12-byte frame; frame must hold
        // dataLen + 11 bytes.
        int i = 0, bodyLen = dataLen + 2, checkSum = 0;

        frame[i++] = (byte) 0xef;
        frame[i++] = 0x01;
        frame[i++] = (byte) 0xff;
        frame[i++] = (byte) 0xff;
        frame[i++] = (byte) 0xff;
        frame[i++] = (byte) 0xff;
        frame[i++] = 0x01;
        frame[i++] = (byte) (bodyLen >> 8);
        frame[i++] = (byte) bodyLen;

        if (dataLen > 0) {
            System.arraycopy(data, 0, frame, i, dataLen);
            i += dataLen;
        }
        // checkSum is an int, but only its low 16 bits are written, so carries past 0xFFFF are
        // dropped.
        for (int j = 6; j < i; j++) checkSum += frame[j] & 0xFF;

        frame[i++] = (byte) (checkSum >> 8);
        frame[i++] = (byte) checkSum;
        // frameLen is a one-element out parameter holding the total number of bytes to send.
        frameLen[0] = i;
    }

    // Accepts only response frames (packet type 0x07 or 0x08) whose checksum matches
    private static boolean isValidFrame(byte[] frame) {
        int i = 0, len;
        if ((frame[i++] & 0xFF) != 0xef) {
            return false;
        }
        if ((frame[i++] & 0xFF) != 0x01) {
            return false;
        }

        // Bytes 2 to 5, the address, are not compared.
        i = 6;
        if ((frame[i++] & 0xFF) != 0x07) {
            // frame[6] is read again here because i has already moved past it.
            if ((frame[6] & 0xFF) != 0x08) {
                return false;
            }
        }

        // The length field counts data plus checksum, so the checksum sits at len + 7 and len + 8.
        // With len 3, the sum covers bytes 6 to 9 and the checksum is bytes 10 and 11.
        len = (frame[i++] & 0xFF) << 8;
        len += frame[i++] & 0xFF;

        if (len > frame.length - 9) {
            return false;
        }

        int checkSum = 0;
        for (int j = 6; j < 9 + len - 2; j++) {
            checkSum += frame[j] & 0xFF;
        }

        if ((checkSum & 0xFFFF) != (((frame[len + 7] & 0xFF) << 8) | (frame[len + 8] & 0xFF))) {
            return false;
        }

        return true;
    }

    public final int checkFingerPresent(int[] fingerPresent) {
        int[] frameLen = new int[1];

        byte[] cmd = new byte[10];
        byte[] sendData = new byte[512];
        byte[] sendFrame = new byte[512];
        byte[] recvBytes = new byte[64];

        cmd[0] = (byte) 0x86;
        sendData[0] = 1;
        buildFrame(sendData, 1, sendFrame, frameLen);

        if (link.writeData(cmd, sendFrame, frameLen[0]) != 0) {
            return -5;
        }

        cmd[0] = (byte) 0x85;
        if (link.readData(cmd, recvBytes, 64) != 0) {
            return -6;
        }

        if (isValidFrame(recvBytes)) {
            // Status byte 0 is reported as 1 and any other status as 0; the method still returns 0
            // because the frame itself was valid.
            fingerPresent[0] = (recvBytes[9] == 0) ? 1 : 0;
            return 0;
        } else {
            return -8;
        }
    }

    public final int readSerialNumber(byte[] data) {
        int[] frameLen = new int[1];

        byte[] cmd = new byte[10];
        byte[] sendData = new byte[512];
        byte[] sendFrame = new byte[512];
        byte[] recvBytes = new byte[512];

        cmd[0] = (byte) 0x86;
        sendData[0] = 0x34;
        buildFrame(sendData, 1, sendFrame, frameLen);

        if (link.writeData(cmd, sendFrame, frameLen[0]) != 0) {
            return -5;
        }

        cmd[0] = (byte) 0x85;
        if (link.readData(cmd, recvBytes, 64) != 0) {
            return -6;
        }

        if (isValidFrame(recvBytes)) {
            if (recvBytes[9] != 0) {
                return -8;
            }
        } else {
            return -8;
        }

        // data must hold at least 32 bytes; they are copied from just after the status byte.
        System.arraycopy(recvBytes, 10, data, 0, 32);
        return 0;
    }

    public final int readImage(byte[] imgData, int width, int height) {
        int[] frameLen = new int[1];

        byte[] cmd = new byte[10];
        byte[] sendData = new byte[512];
        byte[] sendFrame = new byte[512];
        byte[] recvBytes = new byte[256 * 360];

        cmd[0] = (byte) 0x86;
        sendData[0] = 0x0A;
        buildFrame(sendData, 1, sendFrame, frameLen);

        if (link.writeData(cmd, sendFrame, frameLen[0]) != 0) {
            return -5;
        }

        // The image arrives in two halves
        cmd[0] = (byte) 0x85;
        // imgData must hold width * height bytes. At 160 by 160, each read brings 12800 bytes, the
        // first filling the front half and the second the back half.
        if (link.readData(cmd, recvBytes, width * height / 2) != 0) {
            return -6;
        }
        System.arraycopy(recvBytes, 0, imgData, 0, width * height / 2);

        if (link.readData(cmd, recvBytes, width * height / 2) != 0) {
            return -6;
        }
        System.arraycopy(recvBytes, 0, imgData, (width * height / 2), (width * height / 2));

        return 0;
    }

    public final int checkFingerStatus(int[] status) {
        int[] frameLen = new int[1];

        byte[] cmd = new byte[10];
        byte[] sendData = new byte[512];
        byte[] sendFrame = new byte[512];
        byte[] recvBytes = new byte[512];

        cmd[0] = (byte) 0x86;
        sendData[0] = 0x02;
        sendData[1] = 0x01;
        buildFrame(sendData, 2, sendFrame, frameLen);

        if (link.writeData(cmd, sendFrame, frameLen[0]) != 0) {
            return -5;
        }

        cmd[0] = (byte) 0x85;
        if (link.readData(cmd, recvBytes, 64) != 0) {
            return -6;
        }

        if (isValidFrame(recvBytes)) {
            // Same mapping as checkFingerPresent but sent as a two-byte command; a bad frame
            // returns -8 and leaves status unchanged.
            if (recvBytes[9] == 0) {
                status[0] = 1;
            } else {
                status[0] = 0;
            }
        } else {
            return -8;
        }

        return 0;
    }

    public final int readFeature(byte[] recvBytes) {
        int[] frameLen = new int[1];

        byte[] cmd = new byte[10];
        byte[] sendData = new byte[512];
        byte[] sendFrame = new byte[512];

        cmd[0] = (byte) 0x86;
        sendData[0] = 0x08;
        sendData[1] = 0x01;
        buildFrame(sendData, 2, sendFrame, frameLen);

        if (link.writeData(cmd, sendFrame, frameLen[0]) != 0) {
            return -5;
        }

        cmd[0] = (byte) 0x85;
        // The 512-byte reply goes to the caller as received, with no isValidFrame or status check,
        // so the caller must parse the frame.
        if (link.readData(cmd, recvBytes, 512) != 0) {
            return -6;
        }

        return 0;
    }

    public final int handshake() {
        // Opening the device is part of the handshake; a failed open and a reply whose first byte
        // is not 0x55 both give -2.
        if (this.link.openDevice() != 0) {
            return -2;
        }
        byte[] cmd = new byte[10];
        byte[] handshakeData = new byte[10];
        cmd[0] = (byte) 0x87;
        if (this.link.readData(cmd, handshakeData, 2) == 0 &&
                (handshakeData[0] & 0xFF) == 0x55) {
            return 0;
        }
        return -2;
    }

    public final int reset() {
        // Closes the link and always reports 0.
        this.link.close();
        return 0;
    }

    public final int readDeviceInfo(byte[] recvBytes) {
        int[] frameLen = new int[1];

        byte[] cmd = new byte[10];
        byte[] sendData = new byte[512];
        byte[] sendFrame = new byte[512];

        cmd[0] = (byte) 0x86;
        sendData[0] = 0x16;
        buildFrame(sendData, 1, sendFrame, frameLen);

        if (link.writeData(cmd, sendFrame, frameLen[0]) != 0) {
            return -5;
        }

        cmd[0] = (byte) 0x85;
        // Reads the raw reply without validation into recvBytes, which must hold
        // DeviceInfo.responseLength bytes.
        if (link.readData(cmd, recvBytes, DeviceInfo.responseLength) != 0) {
            return -6;
        }

        return 0;
    }


    public final int encrypt(byte[] data) {
        int[] frameLen = new int[1];

        byte[] cmd = new byte[10];
        byte[] sendData = new byte[512];
        byte[] sendFrame = new byte[512];
        byte[] recvBytes = new byte[512];

        cmd[0] = (byte) 0x86;
        sendData[0] = (byte) 0x83;
        // data must hold at least 16 bytes; the 17-byte payload is the command byte followed by
        // them.
        System.arraycopy(data, 0, sendData, 1, 16);
        buildFrame(sendData, 17, sendFrame, frameLen);

        if (this.link.writeData(cmd, sendFrame, frameLen[0]) != 0) {
            return -5;
        }

        cmd[0] = (byte) 0x85;
        if (this.link.readData(cmd, recvBytes, 64) != 0) {
            return -6;
        }

        if (isValidFrame(recvBytes)) {
            if (recvBytes[9] == 0) {
                // On success the 16 input bytes are overwritten in place with the 16 bytes after
                // the status byte; a nonzero status gives -249 and leaves data untouched.
                System.arraycopy(recvBytes, 10, data, 0, 16);
                return 0;
            }
            return -249;
        }

        return -8;
    }

    public final int sendResponse(byte[] response) {
        int[] frameLen = new int[1];

        byte[] cmd = new byte[10];
        byte[] sendData = new byte[512];
        byte[] sendFrame = new byte[512];
        byte[] recvBytes = new byte[512];

        cmd[0] = (byte) 0x86;
        sendData[0] = (byte) 0x84;
        // Same exchange as encrypt with a different command byte: response is sent and, on status
        // 0, replaced by the reply's 16 bytes.
        System.arraycopy(response, 0, sendData, 1, 16);
        buildFrame(sendData, 17, sendFrame, frameLen);

        if (this.link.writeData(cmd, sendFrame, frameLen[0]) != 0) {
            return -5;
        }

        cmd[0] = (byte) 0x85;
        if (this.link.readData(cmd, recvBytes, 64) != 0) {
            return -6;
        }

        if (isValidFrame(recvBytes)) {
            if (recvBytes[9] == 0) {
                System.arraycopy(recvBytes, 10, response, 0, 16);
                return 0;
            } else {
                return -249;
            }
        }

        return -8;
    }
}
