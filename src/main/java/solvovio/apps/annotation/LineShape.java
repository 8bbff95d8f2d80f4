package solvovio.apps.annotation;

import java.awt.Graphics;

/** A straight line from px,py to qx,qy.
*/
class LineShape extends BoundedShape
    implements MutableAnnotation, ImmutableAnnotation
{
    public LineShape(int t) {
	super(t);
    }

    /**
     * Drawn with the shape's own coordinates; scale is not applied here.
     */
    void paint(Graphics graphics, SlideViewScale scale) {
	graphics.drawLine(px, py, qx, qy);
    }

    protected boolean isHit(SlideViewScale scale, int x, int y) {
	// ArrowShape adds the barbs to this test.
	return hitsLine(x, y, px, py, qx, qy);
    }
}	// class
