package com.zalneto.hexedit.terminal;

// TODO(issue 7) skeleton
public class TerminalSession
{
    public interface SessionListener
    {
        public void onConnect();

        public void onTitleChanged();

        public void onDisconnect();
    }

    public void setSessionListener(SessionListener listener) {}

    public void setClient(TerminalLocalClient client) {}

    public void connect() {}
}
