package com.fm.bio;

/* Driver types of the scanner's USB interface, as FrameLink picks it. */
final class ScannerConstants {
    public static final int DRIVER_DEFAULT = 0;
    public static final int DRIVER_HID = 2;
    public static final int DRIVER_MASS_STORAGE = 3;
}
