package solvovio.awt;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import org.junit.Test;

import solvovio.apps.annotation.ResourcesTest;
import solvovio.util.ResourceManager;

/** The message area's wrapping of its text, painted in a window. */
public class MsgAreaTest {

    @Test(timeout = 10000)
    public void anAreaNarrowerThanALetterStillPaints() throws Exception {
	final MsgArea area = new MsgArea(new ResourceManager(ResourcesTest.load(), new Hashtable(), false));
	Frame frame = new Frame();
	frame.setLayout(null);
	frame.setFont(new Font("Dialog", Font.PLAIN, 12));
	frame.add(area);
	frame.setSize(200, 100);
	frame.show();
	// Three pixels is narrower than any letter, and the timeout fails the test if wrapping never
	// finishes.
	area.reshape(40, 40, 3, 40);
	area.setText("Wide text");
	EventQueue.invokeAndWait(new Runnable() {
	    public void run() { area.update(new BufferedImage(3, 40, BufferedImage.TYPE_INT_RGB).getGraphics()); }
	});
	frame.dispose();
    }
}
