/*
 * Holds one device's identity fields and image size in static fields. parseInfo fills them from a
 * raw info response, and the getters read them back. All callers share these fields, so each
 * parseInfo call replaces what earlier callers saw. Until parseInfo runs, getDeviceId and the size
 * getters return zeros.
 */
package com.fm.bio;

public final class DeviceInfo {

    private static byte[] chipId = new byte[4];
    private static byte[] randomA = new byte[8];
    private static byte[] productCode = new byte[8];
    private static byte[] serialCode = new byte[8];
    private static byte[] authKey = new byte[8];
    private static byte[] modelName = new byte[8];
    private static byte[] vendorId = new byte[4];
    private static byte[] firmwareId = new byte[4];
    private static byte[] extraInfo = new byte[36];
    private static short imageWidth;
    private static short imageHeight;

    /**
     * Size of the info response that FingerprintModule.readDeviceInfo asks the link for; it covers
     * offset 115, the highest byte parseInfo reads.
     */
    public static int responseLength = 128;

    /**
     * Joins productCode, modelName and serialCode, in that order, into 24 bytes and decodes them
     * with the platform default charset, so any unfilled bytes stay in the string.
     */
    public static String getDeviceId() {
        byte[] deviceId = new byte[productCode.length + modelName.length + serialCode.length];
        System.arraycopy(productCode, 0, deviceId, 0, productCode.length);
        System.arraycopy(modelName, 0, deviceId, productCode.length, modelName.length);
        System.arraycopy(serialCode, 0, deviceId, (modelName.length + productCode.length), serialCode.length);
        return new String(deviceId);
    }

    public static short getImageWidth() {
        return imageWidth;
    }

    public static short getImageHeight() {
        return imageHeight;
    }

    /**
     * Copies fixed ranges out of the response, so the array must hold at least 116 bytes; the
     * result is always true.
     */
    public static Boolean parseInfo(byte[] deviceInfo) {
        System.arraycopy(deviceInfo, 8, chipId, 0, chipId.length);
        System.arraycopy(deviceInfo, 20, randomA, 0, randomA.length);
        System.arraycopy(deviceInfo, 28, productCode, 0, productCode.length);
        System.arraycopy(deviceInfo, 36, serialCode, 0, serialCode.length);
        System.arraycopy(deviceInfo, 44, authKey, 0, authKey.length);
        System.arraycopy(deviceInfo, 52, modelName, 0, modelName.length);
        System.arraycopy(deviceInfo, 60, vendorId, 0, vendorId.length);
        System.arraycopy(deviceInfo, 64, firmwareId, 0, firmwareId.length);
        System.arraycopy(deviceInfo, 74, extraInfo, 0, extraInfo.length);

        // Width and height are big-endian unsigned 16-bit values; bytes 0x01 and 0x40 give 0x0100
        // + 0x40 = 320.
        imageWidth = (short) (deviceInfo[112] & 0xFF);
        imageWidth = (short) (imageWidth << 8);
        imageWidth += (deviceInfo[113] & 0xFF);

        imageHeight = (short) (deviceInfo[114] & 0xFF);
        imageHeight = (short) (imageHeight << 8);
        imageHeight += (deviceInfo[115] & 0xFF);

        return true;
    }
}
