package solvovio.apps.annotation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

import solvovio.awt.PWImage;

/** Each annotation type travels as bytes, and is hit where it is drawn. */
public class AnnotationTest {

    /**
     * The type codes each test below loops over; type 1 is the one whose editor is a
     * TextEntryView.
     */
    static final int[] TYPES = {1, 11, 12, 21, 22, 23, 30, 31, 32, 33, 41};

    /**
     * A view scale for drawing without a slide panel: unscaled, a 12 by 12 blue square for every
     * stamp, and a 14-point Dialog font.
     */
    static class Scale implements SlideViewScale {
	PWImage stamp;
	Font font = new Font("Dialog", Font.PLAIN, 14);
	Scale() {
	    BufferedImage b = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
	    Graphics g = b.getGraphics();
	    g.setColor(Color.blue);
	    g.fillRect(0, 0, 12, 12);
	    stamp = new PWImage(b);
	}
	public boolean isScaled() { return false; }
	public PWImage getStampImage(int stampID) { return stamp; }
	public Font getAnnotationFont() { return font; }
	/**
	 * Null graphics gives null metrics, so code that measures text before it has a Graphics has to
	 * cope with null.
	 */
	public FontMetrics getAnnotationFontMetrics(Graphics g) {	// as SlidePanel
	    return (g == null) ? null : g.getFontMetrics(font);
	}
    }

    // an annotation of the type, placed around (100, 80)
    static Annotation make(int type) {
	// Every type lands near (100, 80). Text types get five characters so that they have a size.
	// Lines span 60..140 by 50..110. Any type that is neither positioned nor a line is cast to
	// PathAnnotation, so a new kind of type would fail here.
	Annotation a = (Annotation)Annotation.createWithColor(type, Color.red);
	if (a instanceof TextAnnotation) {
	    TextAnnotation t = (TextAnnotation)a;
	    t.text = "Hello".toCharArray();
	    t.textLength = 5;
	}
	if (a instanceof PositionedItem) {
	    ((PositionedItem)a).posX = 100;
	    ((PositionedItem)a).posY = 80;
	} else if (a instanceof LineAnnotation) {
	    LineAnnotation l = (LineAnnotation)a;
	    l.px = 60; l.py = 50; l.qx = 140; l.qy = 110;
	    ((BoundedShape)a).updateBounds();
	} else {
	    PathAnnotation p = (PathAnnotation)a;
	    // Three points with a bend, from (60,50) down to (100,90) and up to (140,60).
	    p.addPoint((short)60, (short)50);
	    p.addPoint((short)100, (short)90);
	    p.addPoint((short)140, (short)60);
	}
	return a;
    }

    @Test
    public void eachTypeRoundTripsThroughItsBytes() {
	for (int i = 0; i < TYPES.length; i++) {
	    Annotation a = make(TYPES[i]);
	    byte[] bytes = a.toBytes();
	    // The uid and gen come from the arguments, not from the bytes, so 7 and 3 must come back
	    // as given.
	    Annotation b = (Annotation)Annotation.fromBytes(7, 3, bytes);
	    assertEquals(a.getClass(), b.getClass());
	    assertEquals(7, b.getUid());
	    assertEquals(3, b.getGen());
	    // Encoding the decoded copy must give the same bytes, so every field that is read is
	    // written back in the same order.
	    assertArrayEquals("type " + TYPES[i], bytes, b.toBytes());
	}
    }

    @Test
    public void eachTypeIsHitWhereItIsDrawnAndNotFarAway() {
	Scale scale = new Scale();
	for (int i = 0; i < TYPES.length; i++) {
	    // The decoded copy is drawn and hit-tested, so what arrives over the wire is what gets
	    // checked.
	    Annotation a = (Annotation)Annotation.fromBytes(1, 1, make(TYPES[i]).toBytes());
	    BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
	    Graphics g = img.getGraphics();
	    g.setColor(Color.white);
	    g.fillRect(0, 0, 300, 200);
	    a.paint(g, scale, ((ImmutableAnnotation)a).style(scale));	// as SlideAnnotationArea
	    int drawn = 0;
	    for (int x = 0; x < 300; x++)
		for (int y = 0; y < 200; y++)
		    if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
			drawn++;
			assertTrue("type " + TYPES[i] + " at " + x + "," + y,
				   a.selectHit(scale, x, y));
		    }
	    assertTrue("type " + TYPES[i] + " drew nothing", drawn > 0);
	    // (280, 190) lies well away from everything make places, so a hit there means the hit area
	    // is too large.
	    assertFalse("type " + TYPES[i], a.selectHit(scale, 280, 190));
	}
    }

    @Test
    public void aHalfSizeViewDrawsTheFreehandLineAtHalfSize() {
	// A scaled view draws at half size. The path points (60,50) and (100,90) land at (30,25) and
	// (50,45), the pixels checked below.
	Scale half = new Scale() {
	    public boolean isScaled() { return true; }
	};
	Annotation a = make(41);
	BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
	a.paint(img.getGraphics(), half, ((ImmutableAnnotation)a).style(half));	// as the review window's area
	assertEquals(Color.red.getRGB(), img.getRGB(30, 25));
	assertEquals(Color.red.getRGB(), img.getRGB(50, 45));
    }

    @Test
    public void eachToolTypeGetsAnEditorForItsAnnotation() {
	for (int i = 0; i < TYPES.length; i++) {
	    // Null is passed for the first two arguments; the type alone decides the tool class and
	    // its annotation.
	    AnnotationEditor e = AnnotationEditor.create(null, null, TYPES[i], Color.red);
	    Object a = e.annotation;
	    if (e instanceof PositionedItemTool)
		assertTrue("type " + TYPES[i], a instanceof PositionedItem);
	    else if (e instanceof ConstrainedLineTool)
		assertTrue("type " + TYPES[i], a instanceof LineAnnotation);
	    else
		assertTrue("type " + TYPES[i], e instanceof PathAnnotationTool && a instanceof PathAnnotation);
	}
	assertTrue(AnnotationEditor.create(null, null, 1, Color.red) instanceof TextEntryView);
    }
}
