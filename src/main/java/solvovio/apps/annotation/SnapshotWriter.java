package solvovio.apps.annotation;

import java.io.IOException;
import java.io.OutputStream;

/** a thread that writes an array of bytes to a stream
*/
public class SnapshotWriter extends Thread {
    private byte data[];
    private OutputStream out;
    
    /**
    * @param data the contents to write
    * @param out the stream to write the contents to
    */
    public SnapshotWriter(byte data[], OutputStream out) {
	// Named so the writer thread can be told apart from others.
	super("solvovio.apps.aud.SnapshotWriter");
	this.data = data;
	this.out = out;
    }
    
    public void run() {
	// The stream is closed whether or not the write fails. An IOException from either call is
	// printed, and the thread ends.
	try {
	    try {
		out.write(data);
	    } finally {
		out.close();
	    }
	} 
	catch (IOException e) { e.printStackTrace(); }
    }
}
