/*
 * Helpers over `vals`, the open tab. Offsets are file positions from 0, byte values 0..255
 * in plain JavaScript arrays. Every change goes through the tab's editing, so Roll back
 * undoes it and Save writes it to the file like any other edit.
 */

// A Java byte[] of n zero bytes.
function newBytes(n)
{
    return java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, n);
}

// An array of values 0..255 as a Java byte[].
function toBytes(arr)
{
    var b = newBytes(arr.length);
    for (var i = 0; i < arr.length; i++)
        b[i] = (arr[i] & 0xff) << 24 >> 24;
    return b;
}

// The first len bytes of a Java byte[] as an array of values 0..255.
function fromBytes(b, len)
{
    var arr = [];
    for (var i = 0; i < len; i++)
        arr.push(b[i] & 0xff);
    return arr;
}

// Throws the message of a negative result code.
function check(result)
{
    if (result < 0)
        throw new Error(Packages.com.zalneto.hexedit.Errors.get_error_string(result));
    return result;
}

function fileSize()
{
    return Number(vals.FILE_SIZE);
}

// Up to len bytes from pos (fewer at the end of the file, [] past it).
function readBytes(pos, len)
{
    var b = newBytes(len);
    var n = vals.read(b, pos, len);
    if (n == -1)
        return [];
    return fromBytes(b, check(n));
}

// Overwrites bytes from pos with arr (one past the end grows the file).
function writeBytes(pos, arr)
{
    check(vals.edit_bytes(toBytes(arr), pos, arr.length));
}

// Inserts arr at pos; the bytes from pos move up.
function insertBytes(pos, arr)
{
    check(vals.paste_block(pos, toBytes(arr)));
}

// Deletes the bytes from start to stop, both included.
function deleteBytes(start, stop)
{
    check(vals.delete_block(start, stop));
}

// Undoes the last change.
function undo()
{
    check(vals.go_back());
}

// The selection as {start, stop}, both included, or null when nothing is selected.
function selection()
{
    if (!vals.CHANGE)
        return null;
    var a = Number(vals.START_CHANGE), b = Number(vals.STOP_CHANGE);
    return {start: Math.min(a, b), stop: Math.max(a, b)};
}

function needSelection()
{
    var sel = selection();
    if (sel == null)
        throw new Error("Select bytes first");
    return sel;
}

// Replaces each selected byte b with fn(b, offset), 64 KB at a time.
function mapSelection(fn)
{
    var sel = needSelection();
    for (var pos = sel.start; pos <= sel.stop; pos += 65536)
    {
        var arr = readBytes(pos, Math.min(65536, sel.stop - pos + 1));
        for (var i = 0; i < arr.length; i++)
            arr[i] = fn(arr[i], pos + i);
        writeBytes(pos, arr);
    }
}
