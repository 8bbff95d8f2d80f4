package solvovio.apps.annotation;

import java.awt.Graphics;

class PolylineShape extends PathAnnotation 
    implements MutableAnnotation, Annotation2 
{

    public PolylineShape(int t) {
	super(t); 
    }

    public int style(SlideViewScale scale) {
	if (scale.isScaled()) {
	    return 5;
	}
	else {
	    return 3;
	}
    }

    void paint(Graphics graphics, SlideViewScale scale) {
	if (pointCount == 0) {
	    return;
	}
	else if (pointCount == 1) {
	    graphics.drawLine(px[0], py[0], px[0], py[0]); 
	    return;
	}

	int ps = pointCount;
	int prevX = px[0];
	int prevY = py[0];
	for (int i=1; i<ps; i++) {
	    int currentX = px[i];	
	    int currentY = py[i];	
	    graphics.drawLine(prevX, prevY, currentX, currentY); 
	    prevX = currentX;
	    prevY = currentY;
	}
    }
}	// class
