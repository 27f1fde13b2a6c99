package com.zalneto.hexedit;

/**
 * Values shared by every screen of the app for the life of the process.
 */
public class HexStaticVals
{
    public static String libspath = "";
    public static boolean first_launch = false;
    // 0 phone, 1 tablet
    public static int device = 0;
    // -1 until read from the settings; 0 light, 1 dark
    public static int theme = -1;
    public static int std_theme = 0;
    // The app's own copy buffer
    public static byte[] CLIPBORD = null;
}
