package com.zalneto.hexedit.dialogs;

import androidx.fragment.app.DialogFragment;

// TODO(issue 4) skeleton
public class DialogConfigTemplateFragment extends DialogFragment
{
    public static class Result
    {
        public String tag;
    }

    public static class CheckboxResult extends Result
    {
        public boolean result;
    }

    public static class SpinnerResult extends Result
    {
        public int result;
    }
}
