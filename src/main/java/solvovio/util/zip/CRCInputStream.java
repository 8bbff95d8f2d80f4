/*
 * Keeps a running table-driven CRC-32 of every byte read through the wrapped stream, including
 * skipped bytes. The table is built from the reflected polynomial at construction, the register
 * starts at all ones, and getCRC returns it inverted, so call resetCRC before each region to be
 * checked.
 */
package solvovio.util.zip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CRCInputStream extends FilterInputStream {
    /**
     * Reflected CRC-32 polynomial of zlib and PNG; the table loop shifts right, so any polynomial
     * passed in must be bit-reversed too.
     */
    static public final int PNG_POLY = 0xEDB88320;
    private int[] crcTable = new int[256];
    private int polynomial;
    private int crc;

    public CRCInputStream(InputStream in, int polynomial) {
	super(in);
	this.polynomial = polynomial;
	initTable();
	resetCRC();
    }

    public CRCInputStream(InputStream in) {
	this(in, PNG_POLY);
	initTable();
	resetCRC();
    }

    private void initTable() {
	for (int i = 0; i < 256; i++) {
	    int c = i;
	    for (int k = 0; k < 8; k++) {
		if ((c & 1) != 0) {
		    c = polynomial ^ (c >>> 1);
		} else {
		    c = (c >>> 1);
		}
            }
	    crcTable[i] = c;
	}
    }

    public void resetCRC() {
        crc = 0xFFFFFFFF;
    }

    public int getCRC() {
	return crc ^ 0xFFFFFFFF;
    }

    public int read() throws IOException {
        int b = super.read();
        // end of stream does not contribute to the checksum
        if (b >= 0) {
            crc = crcTable[(crc ^ b) & 0xff] ^ (crc >>> 8);
        }
        return b;
    }

    public int read(byte[] buf) throws IOException {
	return read(buf, 0, buf.length);
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int bytesRead = super.read(buf, off, len);
	// When the wrapped read returns -1, end is off - 1 and the loop below does nothing.
	int end = off + bytesRead;
	for (int i = off; i < end; i++) {
	    // Masking after the XOR drops the sign extension of negative bytes, keeping the index
	    // within 0..255.
	    crc = crcTable[(crc ^ buf[i]) & 0xff] ^ (crc >>> 8);
	}
        return bytesRead;
    }

    /**
     * Reads through a 1 KB buffer rather than delegating, so skipped bytes still enter the CRC;
     * returns less than length only at end of stream.
     */
    public long skip(long length) throws IOException {
        long bytesRead = 0;
        byte[] skipBuf = new byte[1024];
	while (bytesRead < length) {
	    int block = read(skipBuf, 0, (int)Math.min(skipBuf.length, length-bytesRead));
	    if (block <= 0)
		break;
	    bytesRead += block;
	}
        return bytesRead;
    }
}
