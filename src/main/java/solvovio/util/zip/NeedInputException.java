package solvovio.util.zip;

// Thrown when the inflater runs out of buffered input.
class NeedInputException extends Exception {}
