package com.zalneto.hexedit.terminal;

/**
 * The local end of a session: write() shows text in it (from any thread), and the lines typed in
 * its view reach the input listener.
 */
public class TerminalLocalClient
{
    public interface InputListener
    {
        public void onInput(String line);
    }

    private final TerminalSession session;
    private InputListener inputListener;

    public TerminalLocalClient(TerminalSession session)
    {
        this.session = session;
    }

    public void write(String text)
    {
        session.append(text);
    }

    public void setInputListener(InputListener listener)
    {
        inputListener = listener;
    }

    boolean takesInput()
    {
        return inputListener != null;
    }

    void input(String line)
    {
        if (inputListener != null)
            inputListener.onInput(line);
    }
}
