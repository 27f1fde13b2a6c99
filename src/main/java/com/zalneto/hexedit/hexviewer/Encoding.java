package com.zalneto.hexedit.hexviewer;

import java.nio.charset.Charset;

/**
 * The charset of the text column and of text copies. The settings store a position in
 * getCharsetList(), so the order of the list is fixed.
 */
public class Encoding
{
    private static final String[] CHARSETS = {
            "ISO-8859-1",
            "US-ASCII",
            "UTF-8",
            "UTF-16LE",
            "UTF-16BE",
            "GBK",
            "Big5",
            "Shift_JIS",
            "EUC-JP",
            "EUC-KR",
            "windows-1251",
            "windows-1252",
            "KOI8-R"};

    private static Charset charset = Charset.forName(CHARSETS[0]);

    // bytes of one code unit of the charset: 2 for UTF-16, else 1
    public static int encoding_bytes = 1;

    public static String[] getCharsetList()
    {
        return CHARSETS;
    }

    public static String getCharsetByIndex(int i)
    {
        return CHARSETS[i];
    }

    public static void setCharset(String name)
    {
        charset = Charset.forName(name);
        encoding_bytes = "0".getBytes(charset).length;
    }

    public static String getString(byte[] bytes, int off, int len)
    {
        return new String(bytes, off, len, charset);
    }
}
