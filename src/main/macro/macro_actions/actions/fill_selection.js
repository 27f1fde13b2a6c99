// Fills the selection with VALUE.
var VALUE = 0xFF;

mapSelection(function (b) { return VALUE; });
