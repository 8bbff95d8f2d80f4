package solvovio.apps.annotation;

interface MessageDisplayListener {

    void cDisplayMessage(String source, String msg, 
        boolean replace);

    void cClear();

}	// interface
