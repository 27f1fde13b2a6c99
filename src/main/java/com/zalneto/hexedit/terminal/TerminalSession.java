package com.zalneto.hexedit.terminal;

/**
 * The text of one terminal: what its client writes (from any thread) is kept here for the view
 * that shows it, and the lines typed in that view go to the client.
 */
public class TerminalSession
{
    public interface SessionListener
    {
        public void onConnect();

        public void onTitleChanged();

        public void onDisconnect();
    }

    private final StringBuilder text = new StringBuilder();
    private SessionListener listener;
    private TerminalLocalClient client;
    private TerminalView view;

    public void setSessionListener(SessionListener listener)
    {
        this.listener = listener;
    }

    public void setClient(TerminalLocalClient client)
    {
        this.client = client;
    }

    public void connect()
    {
        if (listener != null)
            listener.onConnect();
    }

    /** The other end has gone (the process ended). */
    public void disconnect()
    {
        if (listener != null)
            listener.onDisconnect();
    }

    void setView(TerminalView view)
    {
        this.view = view;
    }

    void append(String s)
    {
        synchronized (text)
        {
            text.append(s.replace("\r", ""));
        }
        if (view != null)
            view.postInvalidate();
    }

    void clear()
    {
        synchronized (text)
        {
            text.setLength(0);
        }
    }

    String getText()
    {
        synchronized (text)
        {
            return text.toString();
        }
    }

    /** True when someone reads the typed lines; only then does the view take input. */
    boolean takesInput()
    {
        return client != null && client.takesInput();
    }

    void input(String line)
    {
        if (client != null)
            client.input(line);
    }
}
