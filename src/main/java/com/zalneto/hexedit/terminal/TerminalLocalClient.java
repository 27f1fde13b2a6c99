package com.zalneto.hexedit.terminal;

// TODO(issue 7) skeleton
public class TerminalLocalClient
{
    public TerminalLocalClient(TerminalSession session) {}
}
