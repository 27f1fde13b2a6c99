package com.zalneto.hexedit.macro;

import com.zalneto.hexedit.terminal.TerminalLocalClient;

// TODO(issue 8) skeleton
public class MacroInterpreterTemplate extends Thread
{
    public interface InterpreterListener
    {
        public void onExec();
    }

    public void setDisplay(TerminalLocalClient display) {}

    public void setInterpreterListener(InterpreterListener listener) {}

    public void stop_exec() {}
}
