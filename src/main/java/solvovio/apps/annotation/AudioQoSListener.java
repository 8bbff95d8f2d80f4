package solvovio.apps.annotation;

// Told of changes in the quality of the received media.  errType 1 is
// audio; score is 0, 1 or 2.

interface AudioQoSListener {
    void audioQoSChanged(int errType, int score);
}
