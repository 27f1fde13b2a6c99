package com.zalneto.hexedit.hexviewer;

// TODO(issue 4, 6) skeleton
public class HexFragmentMultitab extends HexFragmentEditor
{
    public interface HexTabListener
    {
        public void onTabChange();

        public void onAllTabsClosed();

        public void onFileManagerOpen();
    }

    public void newTab(String path) {}

    public void setTabsListener(HexTabListener listener) {}

    public void closeAllTabs() {}

    public void safeCloseAllTabs(Runnable runnable) { runnable.run(); }

    public void compare_files() {}

    public void disable_compare_mode() {}

    public void compare_go_next() {}

    public void compare_go_back() {}
}
