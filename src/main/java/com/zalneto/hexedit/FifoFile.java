package com.zalneto.hexedit;

/**
 * Keeps the folder where the app's pipes are made.
 */
public class FifoFile
{
    private static String fifo_dir = "";

    public static void setFifoDir(String dir)
    {
        fifo_dir = dir;
    }
}
