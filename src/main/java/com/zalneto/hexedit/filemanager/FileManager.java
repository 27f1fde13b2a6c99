/*
 * Keeps the registered FileFragmentTemplates and the shared progress rows in static lists guarded
 * by the class lock. Listing, creating and renaming run on the caller's thread and report errors
 * with InfoDialog. Each copy, move or delete starts an Operation thread that adds a row and
 * updates it through step and report. When a target already exists, the operation asks the owner
 * fragment and blocks until an Answer arrives. At the end it marks its row done, clears all rows
 * if it was the last one running, and reloads every list.
 */
package com.zalneto.hexedit.filemanager;

import android.content.Context;

import com.zalneto.hexedit.Errors;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.InfoDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File operations of the file manager. Copy, move and delete run on a worker thread each and
 * report to every fragment that has a view: the operations button, one progress row per running
 * operation and a list reload at the end. The question about an existing target and the failure
 * message go to the fragment of the activity that started the operation.
 */
public class FileManager
{
    /**
     * addFragment ignores duplicates; all() hands out a copy so callers can loop without the lock
     * while other threads register or remove fragments.
     */
    private static final ArrayList<FileFragmentTemplate> fragments = new ArrayList<FileFragmentTemplate>();

    // Progress rows of the operations since the last moment none was running.
    private static final ArrayList<Long> ids = new ArrayList<Long>();
    /**
     * Parallel lists indexed by row: text, progress so far, total, and true while the operation
     * runs. All five must grow and be cleared together.
     */
    private static final ArrayList<String> messages = new ArrayList<String>();
    private static final ArrayList<Integer> cur = new ArrayList<Integer>();
    private static final ArrayList<Integer> maxes = new ArrayList<Integer>();
    private static final ArrayList<Boolean> sost = new ArrayList<Boolean>();
    /**
     * next_id keeps growing across clears, so row ids stay distinct; running counts the Operations
     * between their start and their end.
     */
    private static long next_id = 0;
    private static int running = 0;

    private static final int COPY = 0, MOVE = 1, DELETE = 2;

    public static synchronized void addFragment(FileFragmentTemplate fragment)
    {
        if (!fragments.contains(fragment)) fragments.add(fragment);
    }

    public static synchronized void removeFragment(FileFragmentTemplate fragment)
    {
        fragments.remove(fragment);
    }

    private static synchronized ArrayList<FileFragmentTemplate> all()
    {
        return new ArrayList<FileFragmentTemplate>(fragments);
    }

    /**
     * The fragment shown by context, or else the first one registered.
     */
    private static synchronized FileFragmentTemplate owner(Context context)
    {
        for (FileFragmentTemplate f : fragments)
            if (f.context == context) return f;
        // Returns null only when no fragment is registered.
        return fragments.isEmpty() ? null : fragments.get(0);
    }

    /**
     * Lists dir into out: folders first, then by sort1 (0 name, 1 size, 2 date), ascending when
     * sort2 is 0 and descending when it is 1; equal keys go by name. Returns 0 or Errors.LIST_DIR.
     */
    public static int getFilesList(Context context, String dir, final int sort2, final int sort1, ArrayList<FileHolder> out)
    {
        File[] files = new File(dir).listFiles();
        // listFiles gives null when dir is not a readable folder; out is then left untouched.
        if (files == null) return Errors.LIST_DIR;
        Arrays.sort(files, new Comparator<File>()
        {
            public int compare(File a, File b)
            {
                boolean dir_a = a.isDirectory();
                // Folders come first in both directions, because this return happens before the
                // negation below; a folder "z" precedes a file "a" whether sort2 is 0 or 1.
                if (dir_a != b.isDirectory()) return dir_a ? -1 : 1;
                int r = 0;
                if (sort1 == 1) r = Long.compare(a.length(), b.length());
                else if (sort1 == 2) r = Long.compare(a.lastModified(), b.lastModified());
                if (r == 0) r = a.getName().compareToIgnoreCase(b.getName());
                // The negation also reverses the name tie-break. With sort1 1 and sort2 1, a 10 KB
                // file comes before a 5 KB one, and two files of the same size come in reverse
                // name order.
                return sort2 == 1 ? -r : r;
            }
        });
        for (File f : files)
        {
            boolean is_dir = f.isDirectory();
            int type = is_dir ? 0 : 1;
            // A link adds 2 to its type: a folder link becomes 2 and a file link becomes 3.
            // Folders always get size 0.
            if (Utils.isLink(f)) type += 2;
            // Rows are appended, so the caller must clear out first if it wants only this folder.
            out.add(new FileHolder(type, is_dir ? 0 : f.length(), f.getName(), false));
        }
        return 0;
    }

    /**
     * Shows the error text with the name on a second line and returns the code, so callers can
     * write return fail(...).
     */
    private static int fail(Context context, int code, String name)
    {
        InfoDialog.getInstance(Errors.get_error_string(code) + "\n" + name, true).show(context);
        return code;
    }

    public static int newFile(Context context, String path)
    {
        File f = new File(path);
        if (f.exists()) return fail(context, Errors.EXISTS, f.getName());
        try
        {
            // A false result from createNewFile and an IOException both end in CREATE_FILE.
            if (f.createNewFile()) return 0;
        } catch (IOException e)
        {
        }
        return fail(context, Errors.CREATE_FILE, f.getName());
    }

    public static int newDir(Context context, String path)
    {
        File f = new File(path);
        if (f.exists()) return fail(context, Errors.EXISTS, f.getName());
        // mkdir creates only the last folder, so a missing parent ends in CREATE_DIR.
        if (f.mkdir()) return 0;
        return fail(context, Errors.CREATE_DIR, f.getName());
    }

    /**
     * Renames the first of names (the one the dialog was filled with) and reloads the lists.
     */
    public static void renameFile(Context context, ArrayList<String> names, String dir, String new_name)
    {
        if (names.isEmpty()) return;
        File src = new File(dir, names.get(0));
        File dst = new File(dir, new_name);
        // The lists are reloaded below even when the rename failed.
        if (dst.exists()) fail(context, Errors.EXISTS, new_name);
        else if (!src.renameTo(dst)) fail(context, Errors.RENAME, src.getName());
        for (FileFragmentTemplate f : all()) f.view_files_list_ui();
    }

    public static void copyFile(Context context, ArrayList<String> names, String from_dir, String to_dir)
    {
        new Thread(new Operation(context, COPY, names, from_dir, to_dir)).start();
    }

    public static void moveFile(Context context, ArrayList<String> names, String from_dir, String to_dir)
    {
        new Thread(new Operation(context, MOVE, names, from_dir, to_dir)).start();
    }

    /**
     * now_dir is the folder the fragment shows; every list is reloaded at the end.
     */
    public static void deleteFile(Context context, ArrayList<String> names, String dir, String now_dir)
    {
        new Thread(new Operation(context, DELETE, names, dir, now_dir)).start();
    }

    /**
     * Sends the rows to every fragment; a progress dialog that opens asks for them too.
     */
    static synchronized void report()
    {
        // Passes the shared lists themselves and holds the class lock while every fragment reads
        // them.
        for (FileFragmentTemplate f : all()) f.updateProgress(ids, messages, cur, maxes, sost);
    }

    /**
     * One copy, move or delete of a list of names. Progress counts kilobytes (a folder counts 1)
     * for copy and move, names for delete.
     */
    private static class Operation implements Runnable
    {
        /**
         * ASK means no answer has been given yet; answer_all leaves ASK only once "apply to all"
         * is checked.
         */
        private static final int ASK = 0, SKIP = 1, OVERWRITE = 2, CANCEL = 3;

        private final Context context;
        private final int kind;
        private final ArrayList<String> names;
        private final String from, to;
        /**
         * Index of this operation's row. It stays valid while the operation runs, because rows are
         * cleared only when running drops to zero.
         */
        private int row;
        private int answer, answer_all = ASK;
        /**
         * done counts the units finished so far; last_report holds the time of the last report,
         * used to limit reports.
         */
        private long done;
        private long last_report;

        Operation(Context context, int kind, ArrayList<String> names, String from, String to)
        {
            this.context = context;
            this.kind = kind;
            // The fragment keeps changing its own list.
            this.names = new ArrayList<String>(names);
            this.from = from;
            this.to = to;
        }

        public void run()
        {
            String title = kind == COPY ? "Copy" : kind == MOVE ? "Move" : "Delete";
            long max = 0;
            // The total is computed before the row is added, by walking every tree: one unit per
            // name for delete, and units of each source for copy and move.
            if (kind == DELETE) max = names.size();
            else for (String name : names) max += units(new File(from, name));
            synchronized (FileManager.class)
            {
                running++;
                // The row index is the list size before adding, which keeps all five lists
                // aligned.
                row = ids.size();
                ids.add(next_id++);
                messages.add(title + " " + label(names) + (kind == DELETE ? "" : " to " + to));
                cur.add(0);
                // The total is clamped to int, so a tree larger than Integer.MAX_VALUE kilobytes
                // still fits.
                maxes.add((int) Math.min(max, Integer.MAX_VALUE));
                sost.add(true);
            }
            for (FileFragmentTemplate f : all()) f.show_action_button();
            report();

            String failed = "";
            for (String name : names)
            {
                File src = new File(from, name);
                if (kind == DELETE)
                {
                    if (!Utils.delete(src.getPath())) failed += "\n" + name;
                    step(1);
                    continue;
                }
                File dst = new File(to, name);
                // Absolute paths are compared as strings, and the added "/" stops "/a/bc" from
                // counting as inside "/a/b". Copying "/sd/a" into "/sd/a" gives d "/sd/a/a", which
                // starts with s + "/", so that name is failed.
                String s = src.getAbsolutePath(), d = dst.getAbsolutePath();
                // A folder can't go into itself, a file can't replace itself, and a target can't
                // be a folder that holds the source.
                if (d.equals(s) || d.startsWith(s + "/") || s.startsWith(d + "/"))
                {
                    failed += "\n" + name;
                    continue;
                }
                if (dst.exists())
                {
                    // The first conflict asks the user; after "apply to all" the stored answer is
                    // reused without a dialog. CANCEL stops the remaining names without listing
                    // them as failed.
                    int a = answer_all != ASK ? answer_all : ask(name);
                    if (a == CANCEL) break;
                    if (a == SKIP) continue;
                    // The existing target is removed before writing; the result of the delete is
                    // not checked.
                    Utils.delete(d);
                }
                boolean ok;
                // A move tries a rename first and counts the whole tree at once. If the rename
                // fails, it falls back to copying, and the && deletes the source only after a
                // complete copy.
                if (kind == MOVE && src.renameTo(dst))
                {
                    ok = true;
                    step(units(dst));
                } else
                    ok = copy(src, dst) && (kind == COPY || Utils.delete(s));
                if (!ok) failed += "\n" + name;
            }

            if (!failed.isEmpty())
            {
                FileFragmentTemplate f = owner(context);
                if (f != null) f.showInfo(Errors.get_error_string(kind == COPY ? Errors.COPY : kind == MOVE ? Errors.MOVE : Errors.DELETE) + ":" + failed);
            }
            boolean last;
            synchronized (FileManager.class)
            {
                // The row is marked finished and reported while the lock is held, so no other
                // operation can clear the lists in between.
                sost.set(row, false);
                report();
                last = --running == 0;
                if (last)
                {
                    ids.clear();
                    messages.clear();
                    cur.clear();
                    maxes.clear();
                    sost.clear();
                }
            }
            // Runs after the lock is released; every list reloads, and the operations button is
            // hidden only when nothing is left running.
            for (FileFragmentTemplate f : all())
            {
                f.view_files_list_ui();
                if (last) f.hide_action_button();
            }
        }

        private static String label(ArrayList<String> names)
        {
            // ["a.txt"] gives "a.txt"; three names give "3 items".
            return names.size() == 1 ? names.get(0) : names.size() + " items";
        }

        private static long units(File f)
        {
            File[] children = f.listFiles();
            // A file counts its whole kilobytes plus one, so an empty file counts 1 and a
            // 2048-byte file counts 3. A folder counts 1 plus its children; an unreadable folder
            // is counted like a file.
            if (children == null) return f.length() / 1024 + 1;
            long n = 1;
            for (File c : children) n += units(c);
            return n;
        }

        private void step(long n)
        {
            done += n;
            long now = System.currentTimeMillis();
            synchronized (FileManager.class)
            {
                // cur is updated on every step, but a report goes out at most once per 100 ms; run
                // reports the final state when it finishes.
                cur.set(row, (int) Math.min(done, Integer.MAX_VALUE));
                if (now - last_report < 100) return;
                last_report = now;
                report();
            }
        }

        /**
         * Copies a file or a folder with all it holds.
         */
        private boolean copy(File src, File dst)
        {
            File[] children = src.listFiles();
            if (children != null)
            {
                // mkdir fails when dst already exists, which fails this whole folder.
                if (!dst.mkdir()) return false;
                step(1);
                boolean ok = true;
                // &= always evaluates the right side, so every child is still copied after an
                // earlier one fails.
                for (File c : children) ok &= copy(c, new File(dst, c.getName()));
                return ok;
            }
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
            {
                byte[] buf = new byte[65536];
                int n, part = 0;
                // Units are sent after each mebibyte or more and the remainder at the end. Because
                // the final step adds one, a file read in full 64 KiB blocks adds up to the same
                // count that units gave it.
                while ((n = in.read(buf)) > 0)
                {
                    out.write(buf, 0, n);
                    part += n;
                    if (part >= 1024 * 1024)
                    {
                        step(part / 1024);
                        part = 0;
                    }
                }
                step(part / 1024 + 1);
                return true;
            } catch (IOException e)
            {
                return false;
            }
        }

        /**
         * Asks through the owner's dialog and waits for the answer; "apply to all" keeps it for
         * the names that follow.
         */
        private int ask(String name)
        {
            FileFragmentTemplate f = owner(context);
            // Reset before asking, so an answer from an earlier name is not reused.
            answer = ASK;
            if (f == null || !f.showUserRequestDialog("'" + name + "' already exists in " + to, "Cancel", "Skip", "Overwrite", "Apply to all",
                    new Answer(CANCEL), new Answer(SKIP), new Answer(OVERWRITE)))
                return CANCEL;
            synchronized (this)
            {
                // Waits on this Operation's monitor until an Answer changes the value; the loop
                // covers spurious wakeups, and an interrupt counts as Cancel.
                while (answer == ASK)
                {
                    try
                    {
                        wait();
                    } catch (InterruptedException e)
                    {
                        return CANCEL;
                    }
                }
                return answer;
            }
        }

        private class Answer implements FileFragmentTemplate.UserRequest
        {
            private final int value;

            Answer(int value)
            {
                this.value = value;
            }

            /**
             * checked is the "apply to all" state. Both fields are set under the same lock the
             * worker waits on, and notifyAll then wakes the worker.
             */
            public void onClick(boolean checked)
            {
                synchronized (Operation.this)
                {
                    if (checked) answer_all = value;
                    answer = value;
                    Operation.this.notifyAll();
                }
            }
        }
    }
}
