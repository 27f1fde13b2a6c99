package com.zalneto.hexedit;

import android.app.Activity;

// TODO skeleton
public class HelpActivity extends Activity
{
}
