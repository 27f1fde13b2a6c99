// Edits the start of the open file: each change is one step of Roll back.
writeBytes(0, fromHex("CA FE"));     // overwrite the first two bytes
insertBytes(2, fromHex("BA BE"));    // insert two bytes after them
dump(0, readBytes(0, 16));
deleteBytes(2, 3);                   // delete the inserted bytes again
undo();                              // and bring them back
dump(0, readBytes(0, 16));
