// XORs each selected byte with KEY.
var KEY = 0xFF;

mapSelection(function (b) { return b ^ KEY; });
