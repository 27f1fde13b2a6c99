// Prints the offset of every match of PATTERN (hex) in the open file.
var PATTERN = fromHex("50 4B 03 04");

var found = 0, size = fileSize(), chunk = 65536;
for (var pos = 0; pos < size; pos += chunk)
{
    // Each read overlaps the next chunk so that a match across the border is seen.
    var arr = readBytes(pos, chunk + PATTERN.length - 1);
    for (var i = 0; i < chunk && i + PATTERN.length <= arr.length; i++)
    {
        var j = 0;
        while (j < PATTERN.length && arr[i + j] == PATTERN[j])
            j++;
        if (j == PATTERN.length)
        {
            print("0x" + hex(pos + i, 8));
            found++;
        }
    }
}
print(found + " found");
