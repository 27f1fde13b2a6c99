package com.zalneto.hexedit;

import android.app.Activity;

// TODO skeleton
public class TerminalEmulatorActivity extends Activity
{
}
