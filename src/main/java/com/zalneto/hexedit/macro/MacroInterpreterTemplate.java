package com.zalneto.hexedit.macro;

import com.zalneto.hexedit.terminal.TerminalLocalClient;

/**
 * The thread a macro runs on. The subclass does the work in exec(); the listener hears onExec()
 * once it has returned, whether the run ended normally, with an error, or by stop_exec().
 */
public class MacroInterpreterTemplate extends Thread
{
    public interface InterpreterListener
    {
        public void onExec();
    }

    private TerminalLocalClient display;
    private InterpreterListener listener;
    protected volatile boolean stopped = false;
    /** What was printed while no display was set. */
    protected final StringBuilder undisplayed = new StringBuilder();

    public void setDisplay(TerminalLocalClient display)
    {
        this.display = display;
    }

    public void setInterpreterListener(InterpreterListener listener)
    {
        this.listener = listener;
    }

    /**
     * Asks the running macro to stop; the subclass checks the flag while the script runs.
     */
    public void stop_exec()
    {
        stopped = true;
    }

    /**
     * Writes text to the display, if one is set; without one the text is kept in undisplayed.
     */
    protected void print(String text)
    {
        if (display != null)
            display.write(text);
        else
            undisplayed.append(text);
    }

    protected void exec()
    {
    }

    @Override
    public void run()
    {
        try
        {
            exec();
        } finally
        {
            if (listener != null)
                listener.onExec();
        }
    }
}
