package solvovio.awt.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.File;
import java.util.Hashtable;

import org.junit.Test;

/** The PNG decoder behind the image slides' .png images (the snapshots). */
public class PngImageProducerTest {

    // the status an image consumer is finished with, once it comes
    static class Consumer implements ImageConsumer {
	/**
	 * -1 means no status yet. It matches none of ImageConsumer's status constants, which are all
	 * positive.
	 */
	int status = -1;
	public void setDimensions(int width, int height) { }
	public void setProperties(Hashtable props) { }
	public void setColorModel(ColorModel model) { }
	public void setHints(int hints) { }
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) { }
	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) { }
	public synchronized void imageComplete(int status) {
	    this.status = status;
	    notifyAll();
	}
	synchronized int await() throws InterruptedException {
	    // The wait gives up after 5 s and returns -1, so the assert fails instead of hanging.
	    // wait(100) wakes each time to recheck the deadline.
	    long end = System.currentTimeMillis() + 5000;
	    while (status == -1 && System.currentTimeMillis() < end)
		wait(100);
	    return status;
	}
    }

    @Test
    public void anImageThatFailedToLoadFailsAgainWhenAskedAgain() throws Exception {
	// A file name in the temp directory that is expected not to exist.
	File missing = new File(System.getProperty("java.io.tmpdir"), "solvovio-no-such-slide.png");
	PngImageProducer producer = new PngImageProducer(missing.toURI().toURL());
	Consumer first = new Consumer(), second = new Consumer();
	producer.startProduction(first);
	assertEquals(ImageConsumer.IMAGEERROR, first.await());
	// A second consumer, added after the failure, must also be told IMAGEERROR rather than never
	// being called.
	producer.startProduction(second);
	assertEquals(ImageConsumer.IMAGEERROR, second.await());
    }
}
