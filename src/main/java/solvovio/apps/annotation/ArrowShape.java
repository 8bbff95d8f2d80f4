package solvovio.apps.annotation;

import java.awt.Graphics;

/** A line from px,py with an arrow head at qx,qy.
*/
class ArrowShape extends LineShape
    implements MutableAnnotation, ImmutableAnnotation
{
    /**
     * Barb length in pixels; updateBounds widens the box by the same amount.
     */
    static final int HEAD = 10;		/* length of the head's barbs */
    static final double COS = 0.866, SIN = 0.5;	/* 30 degrees */

    public ArrowShape(int t) {
	super(t);
    }

    // The box also holds the head.
    void updateBounds() {
	// The barbs lie at most HEAD from qx,qy, so widening each side by HEAD keeps them inside the
	// box.
	super.updateBounds();
	xmin -= HEAD;
	ymin -= HEAD;
	xmax += HEAD;
	ymax += HEAD;
    }

    // Ends of the two barbs, 30 degrees either side of the line;
    // null when the line has no length.
    private short[] headPoints() {
	double dx = qx - px;
	double dy = qy - py;
	double len = Math.sqrt(dx*dx + dy*dy);
	// A zero-length line has no direction, and dividing by len would fail.
	if (len == 0) {
	    return null;
	}
	double ux = HEAD * dx / len;
	double uy = HEAD * dy / len;
	short[] h = new short[4];
	h[0] = (short) Math.round(qx - (ux*COS - uy*SIN));
	h[1] = (short) Math.round(qy - (uy*COS + ux*SIN));
	h[2] = (short) Math.round(qx - (ux*COS + uy*SIN));
	h[3] = (short) Math.round(qy - (uy*COS - ux*SIN));
	return h;
    }

    void paint(Graphics graphics, SlideViewScale scale) {
	super.paint(graphics, scale);
	short[] h = headPoints();
	if (h != null) {
	    graphics.drawLine(qx, qy, h[0], h[1]);
	    graphics.drawLine(qx, qy, h[2], h[3]);
	}
    }

    protected boolean isHit(SlideViewScale scale, int x, int y) {
	// The head is tested only when the shaft misses.
	if (super.isHit(scale, x, y)) {
	    return true;
	}
	short[] h = headPoints();
	return (h != null
		&& (hitsLine(x, y, qx, qy, h[0], h[1])
		    || hitsLine(x, y, qx, qy, h[2], h[3])));
    }
}	// class
