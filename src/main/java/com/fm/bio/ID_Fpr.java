/*
 * Wraps a fingerprint scanner behind a status-code API. A FingerprintModule built in the
 * constructor carries every device exchange, while the native ID_Fpr library does the challenge
 * response, image conversion, quality scoring and feature matching. LIVESCAN_Init must succeed
 * before any other device call: it reads the real resolution into deviceWidth and deviceHeight,
 * picks the small or large threshold and sets initialized, which every later device method checks
 * first. Captured images are always delivered at 256x360, and the BMP variants wrap them through
 * FrameLink.makeBmp. LIVESCAN_Close undoes Init and clears the flag so Init can run again.
 */
package com.fm.bio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.util.Arrays;

public class ID_Fpr {

    // Size of the images returned to the caller; the real scanner resolution may be smaller.
    public static int LIVESCAN_IMAGE_WIDTH = 256;
    /**
     * Together with the width this fixes the output size of 256*360 = 92160 bytes that every raw
     * buffer check uses. Both fields are public and non-final, so changing them changes every size
     * check and the BMP layout.
     */
    public static int LIVESCAN_IMAGE_HEIGHT = 360;


    // Match thresholds for the full-size and the small scanner
    private static float matchThresholdLarge = 0.4f;
    private static float matchThresholdSmall = 0.43f;
    public static int LIVESCAN_IMAGE_SCORE_THRESHOLD = 25;

    public static int LIVESCAN_FEATURE_SIZE = 512;

    /**
     * This is 54 bytes of BMP headers plus a 1024-byte palette, matching the pixel offset
     * FrameLink.makeBmp writes, so a BMP buffer needs 92160 + 1078 = 93238 bytes.
     */
    public static int LIVESCAN_IMAGE_HEADER = 1078;

    /**
     * FrameLink.notifyHandler puts this value into Message.what of every message it posts, and the
     * byte codes below go into arg1, as PermissionReceiver does with LIVESCAN_MSG_PERMISSION.
     */
    public static final int LIVESCAN_MSG_KEY = 8213;
    public static final byte LIVESCAN_MSG_PERMISSION = 17;
    public static final byte LIVESCAN_MSG_IN = 18;
    public static final byte LIVESCAN_MSG_OUT = 19;

    /* error descriptions */
    public static String LIVESCAN_S_EINVAL = "Invalid Parameter";
    public static String LIVESCAN_S_MEMORY = "Memory allocation failed";
    public static String LIVESCAN_S_FUN = "Function unrealized";
    public static String LIVESCAN_S_DEVICE = "The device does not exist";
    public static String LIVESCAN_S_INIT = "Device has not been initialized";
    public static String LIVESCAN_S_UNKOWN = "Unkown";
    public static String LIVESCAN_S_ELSE = "Other errors";
    public static String LIVESCAN_S_SUCCESS = "Success";

    /* error codes */
    public static final int LIVESCAN_EINVAL = -1;	// Invalid Parameter
    public static final int LIVESCAN_EMEMORY = -2;	// Memory allocation failed
    public static final int LIVESCAN_EFUN = -3;		// Function unrealized
    public static final int LIVESCAN_EDEVICE = -4;	// The device does not exist
    public static final int LIVESCAN_EINIT = -5;	// Device has not been initialized
    public static final int LIVESCAN_EUNKOWN = -6;	// Unkown
    public static final int LIVESCAN_EELSE = -9;	// Other errors
    public static final int LIVESCAN_SUCCESS = 1;	// Success
    /**
     * Zero is what the FingerprintModule calls return on success, and FP_Begin may also return it.
     * LIVESCAN_GetErrorInfo reports it as Success.
     */
    public static final int LIVESCAN_NONE = 0;

    /**
     * Created once per instance in the constructor and never replaced, so all device traffic of
     * this object goes through it.
     */
    private FingerprintModule scanner;
    // Globals for the resolution of the real scanner, may be different with LIVESCAN_IMAGE_WIDTH&HEIGHT.
    private int deviceWidth = 256;
    private int deviceHeight = 360;
    /**
     * Set when the device reports a width below 256 and a height below 288; it selects the 0.43
     * threshold instead of 0.4.
     */
    private boolean smallImage;
    /**
     * Only LIVESCAN_Init sets this flag and only LIVESCAN_Close clears it; every device method
     * returns an error while it is false.
     */
    private boolean initialized = false;


	/* Constructor */
    public ID_Fpr(Context context, Handler handler)	{
        scanner = new FingerprintModule(context, handler);
    }


    /**
     * Loads the native ID_Fpr library when the class is loaded.
     */
    static {
        // Runs once when the class is first initialized, before any constructor, so the FP_ native
        // methods can bind. If the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("ID_Fpr");
    }

    /**
  	 * Device Initialize
  	 * @return 	Returns LIVESCAN_SUCCESS(1) on success or error-code less than zero on error.
  	 */
   public int LIVESCAN_Init() {
	    int result = 0;
		byte[] buffer = new byte[1024];

		// A nonzero handshake result returns before any reset. Every later failure in this method
		// calls scanner.reset() first.
		if(LIVESCAN_NONE != scanner.handshake())
		{
			return LIVESCAN_EDEVICE;
		}

		if (LIVESCAN_NONE != scanner.readDeviceInfo(buffer))
		{
			scanner.reset();
			return LIVESCAN_EDEVICE;
		}
		else
		{
			DeviceInfo.parseInfo(buffer);
			// These values overwrite the 256x360 defaults and set the size at which
			// LIVESCAN_GetFPRawData reads images from the device.
			deviceWidth = DeviceInfo.getImageWidth();
			deviceHeight = DeviceInfo.getImageHeight();
		}

		// The real scanner resolution must be non-zero, a multiple of 4 and at most 256x360
		if (0==deviceWidth || deviceWidth > 256 || 0 != deviceWidth%4 ||
			0==deviceHeight || deviceHeight > 360 || 0 != deviceHeight%4)
		{
			scanner.reset();
			return LIVESCAN_EUNKOWN;
		}
		// Both dimensions must be below the limits. For example, 192x256 counts as small, while
		// 200x300 does not because 300 is not below 288.
		if (deviceWidth < 256 && deviceHeight < 288)
		{
			smallImage = true;
		}
		else
		{
			smallImage = false;
		}

		// Challenge-response authentication with the device
		byte[] challenge = new byte[32];
		byte[] response = new byte[16];
		// A 32-byte challenge is read from the device, FP_GetIHVCode turns it into a 16-byte
		// response, the response goes back to the device, and FP_SetIHVCode must then return
		// LIVESCAN_SUCCESS. The -10 value only marks a transport failure and is reported as
		// LIVESCAN_EUNKOWN.
		if (LIVESCAN_NONE != scanner.readSerialNumber(challenge))
		{
			result = -10;
		}
		else
		{
			FP_GetIHVCode(challenge, response);
			if (LIVESCAN_NONE != scanner.sendResponse(response))
			{
				result = -10;
			}
			else
			{
				result = FP_SetIHVCode(response);
			}
		}
	    if (result != LIVESCAN_SUCCESS)
		{
	    	scanner.reset();
	    	return LIVESCAN_EUNKOWN;
		}

		// FP_Begin may return 0 or 1; any other value resets the device and fails. LIVESCAN_Close
		// pairs this call with FP_End.
		result = FP_Begin();
		if (LIVESCAN_NONE != result && LIVESCAN_SUCCESS != result)
		{
			scanner.reset();
			return LIVESCAN_EUNKOWN;
		}

		// The flag is set only after every step has passed, so a failed Init leaves the instance
		// unusable but lets Init be called again.
		initialized = true;

		return LIVESCAN_SUCCESS;
  }


    /**
     * Device close
     * @return 	Returns LIVESCAN_SUCCESS(1).
     */
    public int LIVESCAN_Close() {
        // Before Init, or after an earlier Close, this does nothing, so repeated calls are
        // harmless; it always reports success.
        if (this.initialized) {
            scanner.reset();
            FP_End();
            this.initialized = false;
        }
        return LIVESCAN_SUCCESS;
    }


    /**
     * Get finger raw data.
     * Given a buffer of LIVESCAN_IMAGE_WIDTH*LIVESCAN_IMAGE_HEIGHT, which for width is
     * 256 and height is 360, if no fingerprint is pressed, then the buffer is
     * filled with 0xFF.
     * @param buffer Fingerprint raw data
     * @return Return error code, LIVESCAN_SUCCESS(1) on success.
     */
    public int LIVESCAN_GetFPRawData(byte[] buffer)	{
        if (!this.initialized) {
            return LIVESCAN_EDEVICE;
        }
        // The buffer must hold 256*360 = 92160 bytes even when the device resolution is smaller,
        // because the converted image always fills that size.
        if ((buffer == null) || (buffer.length < LIVESCAN_IMAGE_WIDTH*LIVESCAN_IMAGE_HEIGHT)) {
            return LIVESCAN_EINVAL;
        } else {
            int[] present = new int[1];
            // checkFingerPresent reports through the one-element array. A failed call here and a
            // failed image read below both map to LIVESCAN_EELSE.
            int result = scanner.checkFingerPresent(present);
            if (result != 0)
                return LIVESCAN_EELSE;
            // With no finger present, all 92160 bytes are set to 0xFF and the call still succeeds,
            // so callers must inspect the data to tell the difference.
            if (present[0] == 0) {
                Arrays.fill(buffer, 0, LIVESCAN_IMAGE_WIDTH*LIVESCAN_IMAGE_HEIGHT, (byte) 0xFF);
                return LIVESCAN_SUCCESS;
            }
            // The device image is read at its own resolution, for example 192x256 = 49152 bytes.
            // FP_ImageConvert, with needClip 0, then writes the 256x360 result into buffer.
            byte[] data = new byte[deviceWidth*deviceHeight];
            result = scanner.readImage(data, deviceWidth, deviceHeight);
            if (result != 0) {
                return LIVESCAN_EELSE;
            }

            FP_ImageConvert(data, deviceWidth, deviceHeight, 0, buffer);
            return LIVESCAN_SUCCESS;
        }
    }


    /**
     * Convert fingerprint raw data to Bitmap object.
     * @param buffer Fingerprint raw data
     * @return Android Bitmap
     */
    public Bitmap LIVESCAN_FPRawDataToBmp(byte[] buffer) {
        // There is no initialization check here. The buffer must carry at least 256*360 bytes, or
        // makeBmp's row copies throw. BitmapFactory returns null if it cannot decode the
        // 93238-byte BMP.
        byte[] data = FrameLink.makeBmp(buffer, LIVESCAN_IMAGE_WIDTH, LIVESCAN_IMAGE_HEIGHT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }


    /**
     * Get fingerprint bmp data.
     * @param buffer BMP data
     * @return Return error code, LIVESCAN_SUCCESS(1) on success.
     */
    public int LIVESCAN_GetFPBmpData(byte[] buffer)	{
        if (!this.initialized) {
            return LIVESCAN_EDEVICE;
        }
        // This needs 92160 + 1078 = 93238 bytes. The capture goes through LIVESCAN_GetFPRawData,
        // so a no-finger frame comes back as a BMP of 0xFF pixels, and its error codes are passed
        // through unchanged.
        if ((buffer == null) || (buffer.length < LIVESCAN_IMAGE_WIDTH*LIVESCAN_IMAGE_HEIGHT+LIVESCAN_IMAGE_HEADER)) {
            return LIVESCAN_EINVAL;
        } else {
            byte raw[] = new byte[LIVESCAN_IMAGE_WIDTH*LIVESCAN_IMAGE_HEIGHT];
            int result = LIVESCAN_GetFPRawData(raw);
            if (result == LIVESCAN_SUCCESS) {
                byte[] bmp = FrameLink.makeBmp(raw, LIVESCAN_IMAGE_WIDTH, LIVESCAN_IMAGE_HEIGHT);
                System.arraycopy(bmp, 0, buffer, 0, bmp.length);
                return LIVESCAN_SUCCESS;
            } else {
                return result;
            }
        }
    }


    /**
     * Get sdk version
     * @return sdk version string
     */
    public String LIVESCAN_GetSdkVersion() {
        byte[] version = new byte[5];
        String strVer = "FMIDFpr_Android_V1.2.1_Build[20190306]";
        FP_GetVersion(version);

        // Returns the same constant text whether or not Init has run.
        return strVer;
    }

    public String LIVESCAN_GetDevVersion() {
        // Returns an empty string before Init; afterwards it returns the id DeviceInfo holds from
        // the info block Init parsed.
        if (this.initialized == false)
            return "";

        return DeviceInfo.getDeviceId();
    }


    /**
     * Get the device serial number
     *
     * @param buffer Receives the device serial number.
     * @return Error code, LIVESCAN_SUCCESS(1) for success or LIVESCAN_EELSE for errors
     */
    public int LIVESCAN_GetDevSN(byte[] buffer)	{
        if (!this.initialized) {
            return LIVESCAN_EDEVICE;
        }
        // This uses scanner.readSerialNumber, the same call Init uses to fetch its challenge. The
        // buffer is passed unchecked, and any nonzero result becomes LIVESCAN_EELSE.
        int result = scanner.readSerialNumber(buffer);
        if (result != 0) {
            return LIVESCAN_EELSE;
        } else {
            return LIVESCAN_SUCCESS;
        }
    }


    /**
     * Error information
     * @param code Error code
     * @return Return error information according to the error code
     */
    public String LIVESCAN_GetErrorInfo(int code) {
        String strInfo = "";

        // Both LIVESCAN_NONE (0) and LIVESCAN_SUCCESS (1) read as Success. LIVESCAN_EELSE (-9) and
        // every unlisted code, such as -7 or 2, read as Other errors.
        switch (code) {
            case LIVESCAN_EMEMORY:
                strInfo = LIVESCAN_S_MEMORY;
                break;
            case LIVESCAN_EINVAL:
                strInfo = LIVESCAN_S_EINVAL;
                break;
            case LIVESCAN_EFUN:
                strInfo = LIVESCAN_S_FUN;
                break;
            case LIVESCAN_EDEVICE:
                strInfo = LIVESCAN_S_DEVICE;
                break;
            case LIVESCAN_EINIT:
                strInfo = LIVESCAN_S_INIT;
                break;
            case LIVESCAN_EUNKOWN:
                strInfo = LIVESCAN_S_UNKOWN;
                break;
            case LIVESCAN_NONE:
            case LIVESCAN_SUCCESS:
                strInfo = LIVESCAN_S_SUCCESS;
                break;
            case LIVESCAN_EELSE:
            default:
                strInfo = LIVESCAN_S_ELSE;
                break;
        }
        return strInfo;
    }


    /**
     * Encrypt data on the device.
     *
     * @param buffer Data to be encrypted, at least 16 bytes.
     * @return Error code, LIVESCAN_SUCCESS(1) for success or LIVESCAN_EELSE for errors
     */
    public int LIVESCAN_Encrypt(byte[] buffer) {
        if (!this.initialized) {
            return LIVESCAN_EDEVICE;
        }
        if (buffer == null) {
            return LIVESCAN_EINVAL;
        }
        // At least 16 bytes (8*2) are required. The buffer is then handed to scanner.encrypt,
        // and any nonzero result becomes LIVESCAN_EELSE.
        if (buffer.length < 8*2) {
            return LIVESCAN_EINVAL;
        }

        int result = scanner.encrypt(buffer);
        if (result != 0) {
            return LIVESCAN_EELSE;
        }

        return LIVESCAN_SUCCESS;
    }


    /**
     * Extract fingerprint feature.
     * If a finger is present, its feature is read from the device and returned in buffer.
     *
     * @param buffer The fingerprint feature
     * @return Error code, LIVESCAN_SUCCESS(1) for success or LIVESCAN_EELSE for errors
     */
    public int LIVESCAN_FeatureExtract(byte[] buffer) {
        if (!this.initialized) {
            return LIVESCAN_EDEVICE;
        }

        // Only a successful status call reporting 1 leads to reading the feature into buffer. A
        // failed call, any other status or a failed read all give LIVESCAN_EELSE, so an absent
        // finger and a device error look the same to the caller.
        int[] status = new int[1];
        int result = scanner.checkFingerStatus(status);
        if (result == 0) {
            if (status[0] == 1) {
                result = scanner.readFeature(buffer);
                if (result == 0) {
                    return LIVESCAN_SUCCESS;
                } else {
                    return LIVESCAN_EELSE;
                }
            }
            else {
                return LIVESCAN_EELSE;
            }
        }
        else {
            return LIVESCAN_EELSE;
        }
    }


    /**
     * The match threshold for the feature match score.
     *
     * @return Threshold for identification
     */
    public float LIVESCAN_GetMatchThreshold() {
        // Before Init, the error code comes back as the float -4.0, which is below both
        // thresholds.
        if (!this.initialized) {
            return LIVESCAN_EDEVICE;
        }
        if (smallImage) {
            return matchThresholdSmall;
        } else {
            return matchThresholdLarge;
        }
    }


    /**
     * Feature match.
     * Match two fingerprint feature:FeatureOne and FeatureTwo, receive feature match score.
     * The match score will be returned in [pfMatchScore]. Comparing it with the threshold
     * from LIVESCAN_GetMatchThreshold() tells whether the two features belong to the same finger.
     *
     * @param feature1 First fingerprint template
     * @param feature2 Second fingerprint template
     * @param pfMatchScore Return MatchScore
     * @return Error code from the matcher
     */
    public int LIVESCAN_FeatureMatch(byte[] feature1, byte[] feature2, float[] pfMatchScore) {
        if (!this.initialized) {
            return LIVESCAN_EDEVICE;
        }
        // Neither the features nor the score array are checked here; the native matcher's return
        // code is passed through unchanged.
        return FP_FeatureMatch(feature1, feature2, pfMatchScore);
    }


	/**
	 * After the initialization check, hands the raw image and the template buffer to the native
	 * FP_GetQualityScore and returns its code as is.
	 */
	public int LIVESCAN_GetQualityScore(byte[] rawData, byte[] tplBuf)
	{
		if (!this.initialized) {
			return LIVESCAN_EDEVICE;
		}

		return FP_GetQualityScore(rawData, tplBuf);
	}


    /**
     * Match given fingerprint feature one-to-many.
     * The match and identification results will be returned in [score] and [index].
     *
     * @param feature fingerprint feature to search for.
     * @param raws   fingerprint features.
     * @param cnt    fingerprint features count.
     * @param index  return identification index of the fingerprint features.
     * @param score  return match score.
     * @return Result code from the matcher
     */
    public int LIVESCAN_FeatureSearch(byte[] feature, byte[] raws, int cnt, int[] index, float[] score) {
        if (!this.initialized) {
            return LIVESCAN_EDEVICE;
        }
        // All arguments go to FP_FeatureSearch unchecked, and its return code is passed through.
        return FP_FeatureSearch(feature, raws, cnt, index, score);
    }



	/**
	 * These are implemented in the ID_Fpr native library. FP_Begin and FP_End bracket a session,
	 * which is opened at the end of LIVESCAN_Init and closed in LIVESCAN_Close.
	 */
	private native int FP_GetVersion(byte[] pucVersion);
	private native int FP_Begin();
	private native int FP_FeatureMatch(byte[] feature1, byte[] feature2, float[] pfMatchScore);
	private native int FP_FeatureSearch(byte[] pFM, byte[] regTable, int pplen, int[] index, float[] score);
	private native int FP_GetQualityScore(byte[] image, byte[] feature1);
	private native int FP_End();
	private native int FP_ImageConvert(byte[] src, int imageWidth, int imageHeight, int needClip, byte[] dst);
	private native int FP_GetIHVCode(byte[] challenge, byte[] response);
	private native int FP_SetIHVCode(byte[] response);
}
