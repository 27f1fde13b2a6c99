/*
 * Text helpers: hex numbers, hex strings and dumps.
 */

// v in hex, upper case, padded with zeros to digits.
function hex(v, digits)
{
    var s = v.toString(16).toUpperCase();
    while (s.length < (digits || 2))
        s = "0" + s;
    return s;
}

// [1, 171] -> "01 AB"
function toHex(arr)
{
    var parts = [];
    for (var i = 0; i < arr.length; i++)
        parts.push(hex(arr[i], 2));
    return parts.join(" ");
}

// "01 ab" or "01AB" -> [1, 171]
function fromHex(str)
{
    str = String(str).replace(/\s+/g, "");
    if (str.length % 2 != 0 || /[^0-9a-fA-F]/.test(str))
        throw new Error("Not a hex string: " + str);
    var arr = [];
    for (var i = 0; i < str.length; i += 2)
        arr.push(parseInt(str.substr(i, 2), 16));
    return arr;
}

// Prints arr, which starts at file offset pos, 16 bytes a line with its text.
function dump(pos, arr)
{
    for (var i = 0; i < arr.length; i += 16)
    {
        var row = arr.slice(i, i + 16), text = "";
        for (var j = 0; j < row.length; j++)
            text += row[j] >= 32 && row[j] < 127 ? String.fromCharCode(row[j]) : ".";
        print(hex(pos + i, 8) + "  " + toHex(row) + "  " + text);
    }
}
