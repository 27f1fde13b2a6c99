/*
 * Defines negative error codes for file operations in two ranges, the -1000s for reading and
 * editing a file and the -2000s for file manager actions, and maps each one to a message for the
 * user. get_error_string accepts any int and falls back to a message that carries the raw number.
 */
package com.zalneto.hexedit;

/**
 * Messages for the negative codes that the app's file operations return.
 */
public class Errors
{
    // HexVals / HexValsEdit
    public static final int READ = -1000;
    public static final int WRITE = -1001;
    public static final int NOT_FOUND = -1002;
    public static final int NOTHING_TO_UNDO = -1003;
    /**
     * -1004 has no constant, so it reaches the default branch below.
     */
    public static final int OUT_OF_FILE = -1005;
    // FileManager
    public static final int LIST_DIR = -2000;
    public static final int CREATE_FILE = -2001;
    public static final int CREATE_DIR = -2002;
    public static final int RENAME = -2003;
    public static final int COPY = -2004;
    public static final int MOVE = -2005;
    public static final int DELETE = -2006;
    public static final int EXISTS = -2007;

    public static String get_error_string(int code)
    {
        switch (code)
        {
        case READ: return "Can not read the file";
        case WRITE: return "Can not write the file";
        case NOT_FOUND: return "File not found";
        case NOTHING_TO_UNDO: return "Nothing to roll back";
        case OUT_OF_FILE: return "Position is outside the file";
        case LIST_DIR: return "Can not read the folder";
        case CREATE_FILE: return "Can not create the file";
        case CREATE_DIR: return "Can not create the folder";
        case RENAME: return "Can not rename";
        case COPY: return "Can not copy";
        case MOVE: return "Can not move";
        case DELETE: return "Can not delete";
        case EXISTS: return "File already exists";
        // Example: get_error_string(-1004) returns "Unknown error (-1004)".
        default: return "Unknown error (" + code + ")";
        }
    }
}
