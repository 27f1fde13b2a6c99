// Prints the selection as a hex dump (shown when run from the editor's Exec).
var sel = needSelection();
for (var pos = sel.start; pos <= sel.stop; pos += 4096)
    dump(pos, readBytes(pos, Math.min(4096, sel.stop - pos + 1)));
