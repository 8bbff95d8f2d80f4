/*
 * An annotation drawn as the oval outline fitted between its corners (px,py) and (qx,qy), ignoring
 * the view scale.
 */
package solvovio.apps.annotation;

import java.awt.Graphics;

class OvalShape extends BoundedShape 
    implements MutableAnnotation, ImmutableAnnotation 
{
    public OvalShape(int t) { 
	super(t);
    }

    void paint(Graphics graphics, SlideViewScale scale) {
	graphics.drawOval(px, py, qx-px, qy-py);
    }
}	// class
