package solvovio.apps.annotation;

import java.awt.Graphics;

/** The outline of a rectangle with corners px,py and qx,qy.
*/
class RectFrameAnnotation extends BoundedShape
    implements MutableAnnotation, ImmutableAnnotation
{
    public RectFrameAnnotation(int t) {
	super(t);
    }

    void paint(Graphics graphics, SlideViewScale scale) {
	// min and abs let either corner be first; p=(50,40), q=(10,20) draws at (10,20), 40 wide and
	// 20 high.
	graphics.drawRect(Math.min(px, qx), Math.min(py, qy),
			  Math.abs(qx - px), Math.abs(qy - py));
    }

    // Hit when near any of the four edges.
    protected boolean isHit(SlideViewScale scale, int x, int y) {
	// Only the four edges count as a hit, not the interior.
	return (hitsLine(x, y, px, py, qx, py)
		|| hitsLine(x, y, qx, py, qx, qy)
		|| hitsLine(x, y, qx, qy, px, qy)
		|| hitsLine(x, y, px, qy, px, py));
    }
}	// class
