/*
 * Ties a TerminalSession and its view to a child process. start_shell sends each typed line to the
 * process's stdin, and a background thread copies its output into the client until the stream
 * ends. The end of the stream disconnects the session, which finishes the activity. Across a
 * configuration change the session and process pass to the new instance through the
 * non-configuration object, and onDestroy skips destroying the process when that hand-over
 * happened.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.os.Bundle;

import com.zalneto.hexedit.terminal.TerminalLocalClient;
import com.zalneto.hexedit.terminal.TerminalSession;
import com.zalneto.hexedit.terminal.TerminalView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * A terminal on a `sh` process: its output (stdout and stderr) shows in the view, the lines typed
 * there go to its input. Leaving the screen ends the process; a rotation keeps it.
 */
public class TerminalEmulatorActivity extends Activity
{
    private TerminalSession session;
    private Process process;
    /**
     * Becomes true only when a recreation is under way, which lets onDestroy tell a rotation from
     * leaving the screen.
     */
    private boolean retained = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(HexStaticVals.theme == 1 ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setTitle("Terminal");

        // Holds {session, process} from onRetainNonConfigurationInstance, or null on a fresh
        // start.
        Object[] kept = (Object[]) getLastNonConfigurationInstance();
        session = kept == null ? new TerminalSession() : (TerminalSession) kept[0];
        process = kept == null ? null : (Process) kept[1];
        final TerminalView view = new TerminalView(this, session);
        // Set again on every creation so that the callbacks resize this instance's view and finish
        // this activity.
        session.setSessionListener(new TerminalSession.SessionListener()
        {
            public void onConnect()
            {
                view.updateWindowSize();
            }

            public void onTitleChanged()
            {
            }

            public void onDisconnect()
            {
                // onDisconnect is called from the reader thread, so finish is posted to the UI
                // thread.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        finish();
                    }
                });
            }
        });
        setContentView(view);
        view.requestFocus();
        // Only a fresh start launches sh. A recreated screen keeps the retained process, whose
        // reader thread still writes through the same session.
        if (kept == null)
            start_shell();
    }

    private void start_shell()
    {
        final TerminalLocalClient client = new TerminalLocalClient(session);
        session.setClient(client);
        try
        {
            process = new ProcessBuilder("sh").redirectErrorStream(true).start();
        } catch (IOException e)
        {
            // On failure the message goes to the terminal, and the session is never connected.
            client.write("Error: can not start sh: " + e.getMessage() + "\n");
            return;
        }
        final OutputStream stdin = process.getOutputStream();
        client.setInputListener(new TerminalLocalClient.InputListener()
        {
            public void onInput(String line)
            {
                try
                {
                    // Each line is sent with a newline so that sh runs it as a command. flush
                    // pushes it out at once.
                    stdin.write((line + "\n").getBytes("UTF-8"));
                    stdin.flush();
                } catch (IOException e)
                {
                    client.write("Error: " + e.getMessage() + "\n");
                }
            }
        });
        final InputStreamReader out = new InputStreamReader(process.getInputStream());
        new Thread(new Runnable()
        {
            public void run()
            {
                char[] buf = new char[4096];
                try
                {
                    // The loop ends when read returns -1 at the end of the output. An IOException
                    // also ends it, and both cases go on to disconnect.
                    for (int n; (n = out.read(buf)) > 0; )
                        client.write(new String(buf, 0, n));
                } catch (IOException e)
                {
                }
                // The shell has ended (exit typed, or the screen was left).
                session.disconnect();
            }
        }).start();
        session.connect();
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retained = true;
        // The order must match the casts in onCreate: the session at index 0 and the process at
        // index 1.
        return new Object[]{session, process};
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A retained process is left running because the next instance takes it over. When the
        // screen finishes, for example after onDisconnect, it is destroyed.
        if (process != null && !retained)
            process.destroy();
    }
}
