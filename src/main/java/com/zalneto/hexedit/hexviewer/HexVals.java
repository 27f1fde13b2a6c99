/*
 * Holds the state of one opened file, namely its path, size, open state, a change range and view
 * positions, and reads byte ranges from it. Every read opens the file afresh, skips to the offset
 * and reads once, so no stream is held between calls. Two instances can be linked both ways for
 * compare mode, each pointing to the other through compare_vals.
 */
package com.zalneto.hexedit.hexviewer;

import java.io.File;
import java.io.FileInputStream;

    /*
    Class with base functions for file IO
    */
public class HexVals
{
    public static final int STATE_NO_OPENED = -1;
    public static final int STATE_OK = 0;

    public boolean CHANGE = false;
    public long START_CHANGE = 0;
    public long STOP_CHANGE = 0;

    public String FILENAME = null;
    public long FILE_SIZE = 0;

    public long NOW_POS = 0;
   /**
    * Always reports that the reader is not busy.
    */
   public boolean isReaderBusy(){ return false; }

    public int STATE = STATE_NO_OPENED;

    public HexVals compare_vals = null;

    public boolean isCompareModeEnabled()
    {
        return compare_vals != null;
    }

    /**
     * Clears the partner's link as well as this one.
     */
    public void disableCompareMode()
    {
        if (compare_vals != null)
        {
            compare_vals.compare_vals = null;
            compare_vals = null;
        }
    }

    /**
     * Links both sides, so either instance reports compare mode as enabled. A null argument leaves
     * everything unchanged.
     */
    public void enableCompareMode(HexVals vals)
    {
        if (vals != null)
        {
            vals.compare_vals = this;
            compare_vals = vals;
        }
    }

    public long NOW_POS_R = 0;


    public interface OnUpdateListener
    {
        public void onUpdate();


        public void onInitFailed(String message, int ID);


        public void onOpen(Object ob, boolean extended);


        public void onSelect(long start, long stop);
    }

    public HexVals(String filename)
    {
        FILENAME = filename;

        // File.length gives 0 for a path that doesn't exist, and STATE becomes STATE_OK either
        // way.
        FILE_SIZE = new File(filename).length();
        STATE = STATE_OK;
    }

    public HexVals()
    {
        FILENAME = "";
        FILE_SIZE = 0;
        STATE = STATE_NO_OPENED;
    }

    /**
     * mode is not used; the whole buffer length is requested.
     */
    public int read(byte[] buffer, long pos, int mode)
    {
        return read_b(buffer, pos, buffer.length);
    }

    public int read2(byte[] buffer, long pos, int len)
    {
        return read_b(buffer, pos, len);
    }




    public boolean isFileOpened()
    {
        return STATE == STATE_OK;
    }

    /**
     * Returns the count from a single FileInputStream.read: it may be less than len, -1 at end of
     * file, and -1000 for any exception, including a file that can't be opened. Example: a 16-byte
     * buffer at pos 100 of a 110-byte file gives at most 10.
     */
    public int read_b(byte[] buffer, long pos, int len)
    {
        try (FileInputStream fis = new FileInputStream(FILENAME))
        {
            fis.skip(pos);

            return fis.read(buffer, 0, len);
        } catch (Throwable e)
        {
        }

        return -1000;
    }


    public OnUpdateListener updListener;

    public void setOnUpdateListener(OnUpdateListener listener)
    {
        updListener = listener;
    }



    public void init()
    {
    }
}
