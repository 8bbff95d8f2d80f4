package solvovio.util.zip;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The inflater that stands in for java.util.zip's on a VM without it. */
public class InflaterTest {

    /**
     * The ending repeats the opening words, so after the flush the stream can refer back to the
     * first half.
     */
    static final byte[] TEXT = ("The presenter shows slides, annotates them, runs polls, takes questions "
				+ "and records; the audience follows, votes, asks, chats in rows and changes seats. "
				+ "The presenter shows slides").getBytes();

    // the zlib stream of TEXT, with a sync flush after its first half where asked
    static byte[] deflate(boolean flush) {
	java.util.zip.Deflater d = new java.util.zip.Deflater();
	// Must hold the whole stream, or deflate returns 0 and the loop never ends.
	byte[] out = new byte[1000];
	int n = 0;
	if (flush) {
	    d.setInput(TEXT, 0, TEXT.length / 2);
	    n = d.deflate(out, 0, out.length, java.util.zip.Deflater.SYNC_FLUSH);
	    d.setInput(TEXT, TEXT.length / 2, TEXT.length - TEXT.length / 2);
	} else
	    d.setInput(TEXT);
	d.finish();
	while (!d.finished())
	    n += d.deflate(out, n, out.length - n);
	byte[] b = new byte[n];
	System.arraycopy(out, 0, b, 0, n);
	return b;
    }

    // what the inflater gives from the first length bytes of a stream, read size bytes at a time
    static String inflate(byte[] in, int length, int size) throws Exception {
	Inflater inflater = new Inflater(false);
	inflater.setInput(in, 0, length);
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] buf = new byte[size];
	int n;
	while ((n = inflater.inflate(buf, 0, size)) > 0)
	    out.write(buf, 0, n);
	return out.toString();
    }

    @Test
    public void smallReadsGetAllDataBeforeTheChecksumComes() throws Exception {
	byte[] in = deflate(false);
	// Cut off the 4-byte Adler-32 trailer: one-byte reads must still give all the text before it.
	assertEquals(new String(TEXT), inflate(in, in.length - 4, 1));
    }

    @Test
    public void aSyncFlushedStreamInflatesAsItWasWritten() throws Exception {
	byte[] in = deflate(true);
	assertEquals(new String(TEXT), inflate(in, in.length, 1000));
    }
}
