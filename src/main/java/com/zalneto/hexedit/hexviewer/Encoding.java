package com.zalneto.hexedit.hexviewer;

// TODO(issue 4) skeleton
public class Encoding
{
    public static int encoding_bytes = 1;

    public static String[] getCharsetList() { return new String[]{"ISO-8859-1"}; }

    public static String getCharsetByIndex(int i) { return getCharsetList()[i]; }

    public static void setCharset(String name) {}

    public static String getString(byte[] bytes, int off, int len) { return new String(bytes, off, len, java.nio.charset.StandardCharsets.ISO_8859_1); }
}
