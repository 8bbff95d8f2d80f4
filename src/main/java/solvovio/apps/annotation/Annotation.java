package solvovio.apps.annotation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Base class for all annotations, the shapes that may be shown on top
 * of a slide.
 *
 * Each annotation has a type, which selects the class that implements
 * it.  An annotation also has a uid and a gen: the uid identifies the
 * annotation, and the generation number is bumped every time the
 * annotation changes.
 *
 * Copies can be taken as a MutableAnnotation or as an ImmutableAnnotation, and
 * toBytes converts the annotation (without uid and gen) to bytes.
 */
abstract class Annotation implements Cloneable {
    /**
     * Encoding of a StubAnnotation made with its no-argument constructor, computed once when the
     * class loads.
     */
    public static byte[] nullAnnotationBytes =
	(new StubAnnotation()).toBytes();

    /**
     * Each PaintOffsets pair must have dys at least as long as dxs, since paintEach walks dxs and
     * indexes dys with the same counter.
     */
    private static int[] zeroDxs = {
	0
    };
    private static int[] zeroDys = {
	0
    };
    static PaintOffsets noOffsets = new PaintOffsets(zeroDxs, zeroDys);

    /**
     * paintEach draws at the negation of each pair, so these arrays paint the shape at (1,0),
     * (0,0) and (0,1).
     */
    private static int[] upperLeftDxs = {
	-1, 0, 0
    };
    private static int[] upperLeftDys = {
	0, 0, -1
    };
    static PaintOffsets upperLeftOffsets =
	new PaintOffsets(upperLeftDxs, upperLeftDys);

    private static int[] crossDxs = {
	-1, 1, 0, 0
    };
    private static int[] crossDys = {
	0, 0, -1, 1
    };
    static PaintOffsets crossOffsets = new PaintOffsets(crossDxs, crossDys);

    /**
     * With the same negation the shape lands at (0,2), (1,1), (2,0), (-1,0) and (0,-1).
     */
    private static int[] bowDxs = {
	0, -1, -2, 1, 0
    };
    private static int[] bowDys = {
	-2, -1, 0, 0, 1
    };
    static PaintOffsets bowOffsets = new PaintOffsets(bowDxs, bowDys);

    private static int[] ringDxs = {
	0, 1, -1, 1, -1, 0, 1, -1
    };
    private static int[] ringDys = {
	-1, -1, -1, 0, 0, 1, 1, 1
    };
    static PaintOffsets ringOffsets =
	new PaintOffsets(ringDxs, ringDys);

    /**
     * Pixel tolerance used by insideLine and onLine when testing a click against a segment.
     */
    protected final static int HIT_SLOP = 3;

    protected int uid, gen;
    protected int type;			/* Annotation type */
    protected Color fg, bg;	/* For selection/deselection */

    static final int PAINT_SLOP = 3;
    static final int MINOR_SLOP = 2;	/* Minor slop (less than
					 * PAINT_SLOP)
					 */

    /*
     * Annotation (live) mutable shape constructor.
     */
    public Annotation(int type) {
	this.type   = type;
    }

    /*
     * Set the color of this annotation; the background is white for
     * dark colors and black for light ones.
     */
    void setColor(Color newColor) {
	// The weights sum to 10000, so 255 * 5000 is half of full brightness and the sum stays far
	// below int overflow. Pure red gives 2125 * 255 = 541875, under 1275000, so the background is
	// white. Pure green gives 7154 * 255 = 1824270, so it is black.
	bg = (2125 * newColor.getRed() + 7154 * newColor.getGreen() +
		  721 * newColor.getBlue() < 255 * 5000) ?
		      Color.white

	    :
	    Color.black;
	fg = newColor;
    }

    /*
     * Methods for reading and writing with streams.
     */
    static Color readColor(DataInputStream istream) throws IOException {
	// At end of stream read() returns -1, and the Color constructor rejects that with
	// IllegalArgumentException rather than an IOException.
	int r = istream.read();
	int g = istream.read();
	int b = istream.read();
	return new Color(r, g, b);
    }

    static void writeColor(DataOutputStream ostream, Color color)
    throws IOException {
	// One byte per component in red, green, blue order, matching readColor. Alpha is not stored.
	ostream.write(color.getRed());
	ostream.write(color.getGreen());
	ostream.write(color.getBlue());
    }

    abstract void readState(DataInputStream istream) throws IOException;

    abstract void writeState(DataOutputStream ostream) throws IOException;

    /*
     * Create an annotation of the given type.
     */
    private static Annotation createOfType(int type) {
	// Types 30 to 33 all build a StampShape, which keeps the type to tell them apart. Any other
	// value throws IllegalArgumentException.
	Annotation r;
	switch (type) {
	    case 1:
	    	r = new TextAnnotation(type);
	    	break;
	    case 11:
	    	r = new RectFrameAnnotation(type);
	    	break;
	    case 12:
	    	r = new RoundedRectShape(type);
	    	break;
	    case 21:
	    	r = new OvalShape(type);
	    	break;
	    case 22:
	    	r = new LineShape(type);
	    	break;
	    case 23:
	    	r = new ArrowShape(type);
	    	break;
	    case 30:
	    	r = new StampShape(type);
	    	break;
	    case 31:
	    	r = new StampShape(type);
	    	break;
	    case 32:
	    	r = new StampShape(type);
	    	break;
	    case 33:
	    	r = new StampShape(type);
	    	break;
	    case 41:
	    	r = new PolylineShape(type);
	    	break;
	    case 51:
	    	r = new StubAnnotation(type);
	    	break;
	    default:
	    	throw new IllegalArgumentException(
				  "Unknown annotation type: " + type
	    	    );
	}
	return r;
    }

    public boolean matchesControls(int controlId, Color color) {
	// Colors are compared by reference, so only the same Color instance matches, not an equal one.
	return (type == controlId && fg == color);
    }

    static MutableAnnotation createWithColor(int type, Color color) {
	Annotation r = createOfType(type);
	r.setColor(color);
	// The class built for the type must implement MutableAnnotation, or this cast throws
	// ClassCastException.
	return (MutableAnnotation)r;
    }

    /*
     * Read an annotation with the given uid and gen from a set of
     * bytes; the first byte is the type.
     */
    static MutableAnnotation fromBytes(int uid, int gen, byte[] bytes) {
	ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
	DataInputStream istream = new DataInputStream(byteStream);
	try {
	    // An empty array gives -1 here, which createOfType rejects.
	    int type = istream.read();
	    Annotation r = createOfType(type);
	    r.uid = uid;
	    r.gen = gen;
	    r.readState(istream);
	    return (MutableAnnotation)r;
	} catch (IOException e) {
	    System.err.println("Failed to read annotation: " + e);
	    throw new IllegalArgumentException("Malformed annotation");
	}
    }

    /*
     * Convert this annotation to an array of bytes.  This does
     * not include the uid and the gen.
     */
    public byte[] toBytes() {
	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	DataOutputStream ostream = new DataOutputStream(byteStream);
	try {
	    // write keeps only the low 8 bits, so a type must fit in 0..255 to come back from
	    // fromBytes.
	    ostream.write(type);
	    writeState(ostream);
	    return byteStream.toByteArray();
	} catch (IOException e) {
	    System.err.println("Failed to write annotation: " + e);
	    // Callers get null, not an exception, when writeState fails.
	    return null;
	}
    }

    public void setUid(int uid) {
	this.uid = uid;
    }

    public void bumpGen() {
	gen++;
    }

    public int getUid() {
	return uid;
    }

    public int getGen() {
	return gen;
    }

    public MutableAnnotation mutableCopy() {
	try {
	    // Object.clone gives a shallow copy that shares the uid, gen and Color objects. The
	    // subclass must implement the target interface or the cast fails.
	    return (MutableAnnotation)clone();
	} catch (CloneNotSupportedException e) {
	    return null;
	}
    }

    public ImmutableAnnotation immutableCopy() {
	try {
	    return (ImmutableAnnotation)clone();
	} catch (CloneNotSupportedException e) {
	    return null;
	}
    }

    public boolean equal(ImmutableAnnotation other) {
	// Only uid and gen are compared, not content, so every change must be followed by bumpGen for
	// copies to differ.
	return (uid == other.getUid() && gen == other.getGen());
    }

    /*
     * selectHit
     * ---------
     * Returns true if the given point selects this annotation: it must
     * lie in the select hit box and hit the shape itself.
     */
    public boolean selectHit(SlideViewScale scale, int x, int y) {
	// The hit box test runs first and short-circuits the more specific isHit.
	return isInSelectHitBox(scale, x, y) && isHit(scale, x, y);
    }

    protected abstract boolean isInSelectHitBox(SlideViewScale scale, int x, int y);

    protected abstract boolean isHit(SlideViewScale scale, int x, int y);

    protected boolean insideLine(int x, int y,
				    short x1, short y1,
				    short x2, short y2) {
	// Accepts points strictly inside the segment's box widened by HIT_SLOP on each side. For x1 =
	// 10 and x2 = 20, x from 8 to 22 passes.
	if (x1 < x2) {
	    if (x1 >= x + HIT_SLOP || x >= x2 + HIT_SLOP)
		return false;
	} else {
	    if (x2 >= x + HIT_SLOP || x >= x1 + HIT_SLOP)
		return false;
	}
	if (y1 < y2) {
	    if (y1 >= y + HIT_SLOP || y >= y2 + HIT_SLOP)
		return false;
	} else {
	    if (y2 >= y + HIT_SLOP || y >= y1 + HIT_SLOP)
		return false;
	}

	return true;
    }

    /**
     * The early returns also cover both endpoints being equal, which would otherwise make the
     * divisor below zero. The result is a distance to the infinite line, so the segment ends are
     * left to insideLine.
     */
    protected boolean onLine(int x, int y,
				short x1, short y1,
				short x2, short y2) {
	/*
	 * Closeness when it is close to being a horizontal or
	 * vertical line.
	 */
	if (Math.abs(x1-x2) < HIT_SLOP)
	    return true;
	if (Math.abs(y1-y2) < HIT_SLOP)
	    return true;

	/*
	 * Calculate the closest point on the line to the clicked point
	 */
	double r = ((double) ((x-x1)*(x2-x1) + (y-y1)*(y2-y1))
		       / (double) ((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2)));
	double px = x1 + r*(x2-x1);
	double py = y1 + r*(y2-y1);

	/*
	 * Distance between that point and the clicked point
	 */
	if ((x-px)*(x-px) + (y-py)*(y-py) < HIT_SLOP*HIT_SLOP)
	    return true;
	return false;
    }

    /*
     * Return true if the passed line segment comes within HIT_SLOP
     * of the given (x,y) point, whatever the order of its end points.
     */
    protected boolean hitsLine(int x, int y,
				  short x1, short y1,
				  short x2, short y2) {
	// insideLine must stay in the test, because onLine alone accepts points beyond the segment
	// ends.
	return (insideLine(x, y, x1, y1, x2, y2) &&
		    onLine(x, y, x1, y1, x2, y2));
    }

    String getClassName() {
	return getClass().getName();
    }

    String getDescription() {
	return "";
    }

    public String toString() {
	return (
		   getClassName() +
		       "[" +
		       uid +
		       "/" +
		       gen +
		       ":" +
		       getDescription() +
		       "]");
    }

    /*
     * Painting Methods
     */
    public Rectangle paintingBoundingBox(int style) {
	// The default ignores the style and covers the whole slide.
	return new Rectangle(0, 0, SlideAnnotationArea.SLIDE_WIDTH, SlideAnnotationArea.SLIDE_HEIGHT);
    }

    /*
     * Paint in the given style: 1 draws XOR feedback, 2 draws normally,
     * 3 draws as selected, 5 draws nothing.
     */
    public void paint(Graphics g, SlideViewScale scale, int paintStyle) {
	// Style 1 uses XOR, so painting the same shape twice restores the pixels beneath it.
	switch (paintStyle) {
	    case 1:
	    	g.setColor(Color.white);
	    	g.setXORMode(Color.black);
	    	noOffsets.paintEach(g, scale, this);
	    	break;
	    case 2:
	    	g.setPaintMode();
	    	g.setColor(fg);
	    	noOffsets.paintEach(g, scale, this);
	    	break;
	    // The outline in bg goes down first so the shadow in fg lands on top of it.
	    case 3:
	    	g.setPaintMode();
	    	g.setColor(bg);
	    	paintOutline(g, scale);
	    	g.setColor(fg);
	    	paintShadow(g, scale);
	    	break;
	    case 5:
	    	break;
	    default:
	    	System.err.println("Unknown draw style " + paintStyle);
	}
    }

    /*
     * Paints the shape at the upper-left offsets; used over the outline
     * when the annotation is selected.
     */
    void paintShadow(Graphics g, SlideViewScale scale) {
	upperLeftOffsets.paintEach(g, scale, this);
    }

    void paintOutline(Graphics g, SlideViewScale scale) {
	bowOffsets.paintEach(g, scale, this);
    }

    abstract void paint(Graphics g, SlideViewScale scale);

    /*
     * selectionStyle
     * --------------
     * Returns the selection style for this annotation.
     */
    public int selectionStyle(SlideViewScale scale) {
	return 1;
    }
}
