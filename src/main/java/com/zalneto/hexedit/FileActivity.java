package com.zalneto.hexedit;

import android.app.Activity;

// TODO skeleton
public class FileActivity extends Activity
{
}
