// Prints the selection as a hex dump (shown on the result screen when run from the editor's Exec,
// in a toast when run from the actions menu).
var sel = needSelection();
for (var pos = sel.start; pos <= sel.stop; pos += 4096)
    dump(pos, readBytes(pos, Math.min(4096, sel.stop - pos + 1)));
