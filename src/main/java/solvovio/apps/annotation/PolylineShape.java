/*
 * A path annotation drawn as connected straight segments through its stored points.
 */
package solvovio.apps.annotation;

import java.awt.Graphics;

class PolylineShape extends PathAnnotation 
    implements MutableAnnotation, ImmutableAnnotation 
{

    public PolylineShape(int t) {
	super(t); 
    }

    public int style(SlideViewScale scale) {
	if (scale.isScaled()) {
	    return 2;		// plain, at half size (paint)
	}
	else {
	    return 3;
	}
    }

    void paint(Graphics graphics, SlideViewScale scale) {
	// In a scaled view each coordinate is halved with integer division, e.g. (101, 40) becomes
	// (50, 20).
	int k = scale.isScaled() ? 2 : 1;	// a half-size view
	if (pointCount == 0) {
	    return;
	}
	else if (pointCount == 1) {
	    // A single point is drawn as a line to itself so it still leaves a mark.
	    graphics.drawLine(px[0] / k, py[0] / k, px[0] / k, py[0] / k); 
	    return;
	}

	int prevX = px[0] / k;
	int prevY = py[0] / k;
	for (int i=1; i<pointCount; i++) {
	    int currentX = px[i] / k;	
	    int currentY = py[i] / k;	
	    graphics.drawLine(prevX, prevY, currentX, currentY); 
	    prevX = currentX;
	    prevY = currentY;
	}
    }
}	// class
