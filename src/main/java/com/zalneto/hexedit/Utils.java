/*
 * Static helpers for the app: extracting a zip stream into a folder, display size in pixels, a
 * pressed tint for views, dp-to-pixel conversion, and recursive deletion that does not follow
 * symbolic links. unzip stops quietly at the first exception and keeps any files already written,
 * and isLink returns false when a path cannot be resolved.
 */
package com.zalneto.hexedit;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils
{
    /**
     * Extracts every entry of the zip stream under dir, making folders as needed.
     */
    public static void unzip(InputStream in, String dir)
    {
        try
        {
            ZipInputStream zin = new ZipInputStream(in);
            File base = new File(dir);
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            // Entries come in stream order, and a file may come before its folder's entry, so
            // parent folders are also made for each file.
            while ((entry = zin.getNextEntry()) != null)
            {
                // Names resolve relative to dir. For example, "a/b.txt" under "/x" becomes
                // /x/a/b.txt.
                File out = new File(base, entry.getName());
                if (entry.isDirectory())
                {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(out);
                int n;
                // read returns -1 at the end of the current entry, not of the whole zip, so each
                // file gets only its own bytes.
                while ((n = zin.read(buffer)) > 0)
                    fos.write(buffer, 0, n);
                fos.close();
            }
            zin.close();
        } catch (Exception e)
        {
        }
    }

    public static int get_display_width(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int get_display_height(Context context)
    {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Darkens the view's background while it is pressed.
     */
    public static void buttonEffect(View button)
    {
        button.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                Drawable background = v.getBackground();
                if (background == null)
                    return false;
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    // SRC_ATOP paints the filter colour only where the background is drawn, so its
                    // shape is kept.
                    background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    background.clearColorFilter();
                    v.invalidate();
                    break;
                }
                // Returning false leaves the event to the view, so normal click handling still
                // runs.
                return false;
            }
        });
    }

    public static int dp_to_px(Context context, int dp)
    {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 5 dp at density
        // 1.5 is 7.5, plus 0.5 gives 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Deletes a file or a folder with all it holds.
     */
    public static boolean delete(String path)
    {
        File file = new File(path);
        // listFiles returns null for a plain file or an unreadable folder, so only a folder's
        // contents are removed first.
        File[] children = file.listFiles();
        // Children of a symbolic link are skipped so that nothing it points to is removed. The
        // link itself is deleted below.
        if (children != null && !isLink(file))
            for (File child : children)
                delete(child.getPath());
        // A folder that still holds anything, such as a child that failed to delete, makes this
        // return false.
        return file.delete();
    }

    /**
     * True for a symbolic link: a link to a folder is deleted, not what it points to.
     */
    public static boolean isLink(File f)
    {
        try
        {
            // Compares the fully resolved path with the resolved parent plus the file's own name.
            // The two differ only when the last part is itself a link, because resolving the
            // parent first cancels out links higher up in the path.
            return !f.getCanonicalFile().equals(new File(f.getParentFile().getCanonicalFile(), f.getName()));
        } catch (IOException e)
        {
            return false;
        }
    }
}
