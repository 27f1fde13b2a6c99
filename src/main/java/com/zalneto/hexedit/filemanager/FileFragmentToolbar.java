package com.zalneto.hexedit.filemanager;

// TODO(issue 3) skeleton
public class FileFragmentToolbar extends FileFragmentTemplate
{
    @Override
    protected void setButtonEnabled(boolean result) {}

    @Override
    protected void setHeaderText(String s) {}
}
