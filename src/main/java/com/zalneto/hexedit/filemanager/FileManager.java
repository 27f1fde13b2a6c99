package com.zalneto.hexedit.filemanager;

import android.content.Context;

import java.util.ArrayList;

// TODO(issue 3) skeleton
public class FileManager
{
    public static void addFragment(FileFragmentTemplate fragment) {}

    public static void removeFragment(FileFragmentTemplate fragment) {}

    public static int getFilesList(Context context, String dir, int sort2, int sort1, ArrayList<FileHolder> out) { return 0; }

    public static int newFile(Context context, String path) { return 0; }

    public static int newDir(Context context, String path) { return 0; }

    public static void renameFile(Context context, ArrayList<String> names, String dir, String new_name) {}

    public static void copyFile(Context context, ArrayList<String> names, String from_dir, String to_dir) {}

    public static void moveFile(Context context, ArrayList<String> names, String from_dir, String to_dir) {}

    public static void deleteFile(Context context, ArrayList<String> names, String dir, String now_dir) {}
}
