/*
 * Keeps one shell process shared by the whole app, started lazily. getShell returns the running
 * process, or starts "su" or "sh" according to the mode given to init. All methods are
 * synchronized on the class, so concurrent callers get the same process.
 */
package com.zalneto.hexedit;

import android.content.Context;

/**
 * One shell process for the app: "su" in root mode, otherwise "sh".
 */
public class Shell
{
    private static boolean root = false;
    private static Process process = null;

    public static void init(Context context, boolean root_mode)
    {
        root = root_mode;
    }

    public static synchronized Process getShell()
    {
        if (shellGetted())
            return process;
        try
        {
            // stderr is merged into stdout so that callers read a single stream. If starting
            // fails, process stays null and null is returned.
            process = new ProcessBuilder(root ? "su" : "sh").redirectErrorStream(true).start();
        } catch (Exception e)
        {
            process = null;
        }
        return process;
    }

    public static synchronized boolean shellGetted()
    {
        // A process that has exited counts as no shell, so the next getShell starts a new one.
        return process != null && process.isAlive();
    }

    public static synchronized void closeShell()
    {
        if (process != null)
            process.destroy();
        process = null;
    }
}
