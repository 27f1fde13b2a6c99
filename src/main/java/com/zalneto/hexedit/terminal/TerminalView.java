package com.zalneto.hexedit.terminal;

import android.content.Context;
import android.view.View;

// TODO(issue 7) skeleton
public class TerminalView extends View
{
    public TerminalView(Context context, TerminalSession session) { super(context); }

    public void updateWindowSize() {}

    public void clear() {}
}
