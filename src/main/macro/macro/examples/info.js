// Prints the open file's name and size, then its first 64 bytes.
print("File: " + vals.FILENAME);
print("Size: " + fileSize() + " bytes (0x" + hex(fileSize(), 1) + ")");
dump(0, readBytes(0, 64));
