package solvovio.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;

import org.junit.Test;

/** An image (a button's, a tile, a brand logo) loads before it is drawn. */
public class PWImageTest {

    @Test(timeout = 10000)
    public void anAnimatedImageLoads() throws Exception {
	// two 1x1 frames, a tenth of a second each, looping for ever
	String frame = "!\371\4\0\12\0\0\0,\0\0\0\0\1\0\1\0\0\2\2D\1\0";
	byte[] gif = ("GIF89a\1\0\1\0\200\0\0\0\0\0\377\377\377!\377\13NETSCAPE2.0\3\1\0\0\0"
		      + frame + frame + ";").getBytes("ISO-8859-1");
	// An animated image keeps producing frames, so ensure() has to return once a whole frame is
	// in. The timeout catches a wait for an end that never comes.
	PWImage image = new PWImage(Toolkit.getDefaultToolkit().createImage(gif));
	assertTrue(image.ensure());
	assertEquals(1, image.getWidth());
    }
}
