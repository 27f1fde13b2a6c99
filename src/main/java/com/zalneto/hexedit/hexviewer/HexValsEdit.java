package com.zalneto.hexedit.hexviewer;

import com.zalneto.hexedit.Errors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

    /*
    An editable file. Overwrites stay in memory as blocks until save(); an overwrite past the end,
    an insert, a delete and a cut change the file at once. go_back() undoes the last change of any
    kind until clear() drops the history.
    */
public class HexValsEdit extends HexVals
{
    private static final int CHUNK = 65536;
    private static final int EDIT = 0, GROW = 1, INSERT = 2, DELETE = 3;

    /**
     * A pending overwrite. Blocks are sorted, never overlap and are never changed once made, so an
     * old list serves as an undo snapshot.
     */
    private static class Block
    {
        final long pos;
        final byte[] data;

        Block(long pos, byte[] data)
        {
            this.pos = pos;
            this.data = data;
        }

        long end()
        {
            return pos + data.length;
        }
    }

    /**
     * One step of the history: the blocks before it and what undoes its change of the file.
     */
    private static class Change
    {
        int type;
        long start;
        // INSERT: bytes inserted; DELETE: bytes removed; GROW: the old file size
        long len;
        // GROW: the old bytes from start to the old end
        byte[] bytes;
        // DELETE: the removed bytes
        File saved;
        ArrayList<Block> blocks;

        Change(int type, long start, long len)
        {
            this.type = type;
            this.start = start;
            this.len = len;
        }
    }

    // Replaced, never changed in place, so readers on other threads need no lock.
    private volatile ArrayList<Block> blocks = new ArrayList<>();
    private final ArrayList<Change> history = new ArrayList<>();

    public HexValsEdit(String filename)
    {
        super(filename);
    }

    /**
     * A file that can't be opened for reading is reported through updListener.onInitFailed and
     * leaves the tab unopened.
     */
    @Override
    public void init()
    {
        File file = new File(FILENAME);
        try
        {
            new FileInputStream(file).close();
        } catch (IOException e)
        {
            int error = file.exists() ? Errors.READ : Errors.NOT_FOUND;
            STATE = STATE_NO_OPENED;
            if (updListener != null)
                updListener.onInitFailed(Errors.get_error_string(error) + "\n" + FILENAME, error);
        }
    }

    /**
     * The file's bytes with the pending overwrites applied (read_b gives the file's own bytes).
     */
    @Override
    public int read(byte[] buffer, long pos, int mode)
    {
        ArrayList<Block> list = blocks;
        int n = read_b(buffer, pos, buffer.length);
        for (Block b : list)
        {
            long from = Math.max(b.pos, pos);
            long to = Math.min(b.end(), pos + n);
            if (from < to)
                System.arraycopy(b.data, (int) (from - b.pos), buffer, (int) (from - pos), (int) (to - from));
        }
        return n;
    }

    public boolean isEdited()
    {
        return !history.isEmpty();
    }

    /**
     * True when a pending overwrite covers pos (the view marks those bytes).
     */
    public boolean isEdited(long pos)
    {
        for (Block b : blocks)
            if (pos >= b.pos && pos < b.end())
                return true;
        return false;
    }

    public synchronized int edit_bytes(byte[] bytes, long start, int len)
    {
        if (start < 0 || start > FILE_SIZE)
            return Errors.OUT_OF_FILE;
        if (len <= 0)
            return 0;
        byte[] data = Arrays.copyOf(bytes, len);
        ArrayList<Block> list = cut(blocks, start, start + len, 0);
        Change c = new Change(EDIT, start, 0);
        if (start + len > FILE_SIZE)
        {
            // Past the end: written now, growing the file.
            c = new Change(GROW, start, FILE_SIZE);
            c.bytes = new byte[(int) (FILE_SIZE - start)];
            try (RandomAccessFile f = new RandomAccessFile(FILENAME, "rw"))
            {
                f.seek(start);
                f.readFully(c.bytes);
                f.seek(start);
                f.write(data);
            } catch (IOException e)
            {
                return Errors.WRITE;
            }
        } else
        {
            int i = 0;
            while (i < list.size() && list.get(i).pos < start)
                i++;
            list.add(i, new Block(start, data));
        }
        commit(c, list);
        return 0;
    }

    public synchronized int paste_block(long start, byte[] bytes)
    {
        if (start < 0 || start > FILE_SIZE)
            return Errors.OUT_OF_FILE;
        if (bytes.length == 0)
            return 0;
        try (RandomAccessFile f = new RandomAccessFile(FILENAME, "rw"))
        {
            move_tail(f, start, start + bytes.length);
            f.seek(start);
            f.write(bytes);
        } catch (IOException e)
        {
            return Errors.WRITE;
        }
        commit(new Change(INSERT, start, bytes.length), cut(blocks, start, start, bytes.length));
        return 0;
    }

    /**
     * Removes start..stop (inclusive; a stop past the end means up to the end).
     */
    public synchronized int delete_block(long start, long stop)
    {
        if (start < 0 || start >= FILE_SIZE || stop < start)
            return Errors.OUT_OF_FILE;
        long n = Math.min(stop, FILE_SIZE - 1) - start + 1;
        Change c = new Change(DELETE, start, n);
        try (RandomAccessFile f = new RandomAccessFile(FILENAME, "rw"))
        {
            c.saved = File.createTempFile("hexedit", ".undo");
            try (RandomAccessFile s = new RandomAccessFile(c.saved, "rw"))
            {
                copy(f, start, s, 0, n);
            }
            move_tail(f, start + n, start);
        } catch (IOException e)
        {
            if (c.saved != null)
                c.saved.delete();
            return Errors.WRITE;
        }
        commit(c, cut(blocks, start, start + n, -n));
        return 0;
    }

    /**
     * Cuts the file at length; the cut bytes come back with go_back().
     */
    public synchronized int edit_length(long length)
    {
        if (length == FILE_SIZE)
            return 0;
        return delete_block(length, FILE_SIZE - 1);
    }

    public synchronized int go_back()
    {
        if (history.isEmpty())
            return Errors.NOTHING_TO_UNDO;
        Change c = history.get(history.size() - 1);
        if (c.type != EDIT)
        {
            try (RandomAccessFile f = new RandomAccessFile(FILENAME, "rw"))
            {
                switch (c.type)
                {
                case GROW:
                    f.seek(c.start);
                    f.write(c.bytes);
                    f.setLength(c.len);
                    break;
                case INSERT:
                    move_tail(f, c.start + c.len, c.start);
                    break;
                case DELETE:
                    move_tail(f, c.start, c.start + c.len);
                    try (RandomAccessFile s = new RandomAccessFile(c.saved, "r"))
                    {
                        copy(s, 0, f, c.start, c.len);
                    }
                    c.saved.delete();
                    break;
                }
            } catch (IOException e)
            {
                return Errors.WRITE;
            }
        }
        history.remove(history.size() - 1);
        blocks = c.blocks;
        FILE_SIZE = new File(FILENAME).length();
        return 0;
    }

    public synchronized int save()
    {
        try (RandomAccessFile f = new RandomAccessFile(FILENAME, "rw"))
        {
            for (Block b : blocks)
            {
                f.seek(b.pos);
                f.write(b.data);
            }
        } catch (IOException e)
        {
            return Errors.WRITE;
        }
        return 0;
    }

    public synchronized void clear()
    {
        for (Change c : history)
            if (c.saved != null)
                c.saved.delete();
        history.clear();
        blocks = new ArrayList<>();
        FILE_SIZE = new File(FILENAME).length();
    }

    private void commit(Change c, ArrayList<Block> list)
    {
        c.blocks = blocks;
        history.add(c);
        blocks = list;
        FILE_SIZE = new File(FILENAME).length();
    }

    /**
     * The blocks without the bytes from..to (exclusive); those at or after to move by delta.
     * With from == to this only splits a block that crosses from.
     */
    private static ArrayList<Block> cut(ArrayList<Block> list, long from, long to, long delta)
    {
        ArrayList<Block> out = new ArrayList<>();
        for (Block b : split(split(list, from), to))
        {
            if (b.end() <= from)
                out.add(b);
            else if (b.pos >= to)
                out.add(delta == 0 ? b : new Block(b.pos + delta, b.data));
        }
        return out;
    }

    private static ArrayList<Block> split(ArrayList<Block> list, long pos)
    {
        ArrayList<Block> out = new ArrayList<>();
        for (Block b : list)
        {
            if (b.pos < pos && pos < b.end())
            {
                int k = (int) (pos - b.pos);
                out.add(new Block(b.pos, Arrays.copyOfRange(b.data, 0, k)));
                out.add(new Block(pos, Arrays.copyOfRange(b.data, k, b.data.length)));
            } else
                out.add(b);
        }
        return out;
    }

    /**
     * Moves the bytes from `from` to the end so they start at `to`. Moving back shortens the
     * file; moving on leaves a gap that the caller fills.
     */
    private static void move_tail(RandomAccessFile f, long from, long to) throws IOException
    {
        long size = f.length();
        byte[] buf = new byte[CHUNK];
        if (to > from)
        {
            for (long end = size; end > from; )
            {
                int n = (int) Math.min(CHUNK, end - from);
                end -= n;
                f.seek(end);
                f.readFully(buf, 0, n);
                f.seek(end + to - from);
                f.write(buf, 0, n);
            }
        } else
        {
            copy(f, from, f, to, size - from);
            f.setLength(size - from + to);
        }
    }

    private static void copy(RandomAccessFile in, long from, RandomAccessFile out, long to, long n) throws IOException
    {
        byte[] buf = new byte[(int) Math.min(CHUNK, n)];
        for (long done = 0; done < n; )
        {
            int k = (int) Math.min(buf.length, n - done);
            in.seek(from + done);
            in.readFully(buf, 0, k);
            out.seek(to + done);
            out.write(buf, 0, k);
            done += k;
        }
    }
}
