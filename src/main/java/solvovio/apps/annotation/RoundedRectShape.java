/*
 * Draws the outline of a rectangle from (px, py) to (qx, qy) with 5-pixel rounded corners.
 */
package solvovio.apps.annotation;

import java.awt.Graphics;

/** A rectangle with rounded corners.
*/
class RoundedRectShape extends BoundedShape implements MutableAnnotation, ImmutableAnnotation {
    public RoundedRectShape(int style) { super(style); }

    void paint(Graphics g, SlideViewScale vs) {
	g.drawRoundRect(px, py, qx - px, qy - py, 5, 5);
    }

}
