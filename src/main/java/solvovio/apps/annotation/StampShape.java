/*
 * An annotation that draws a stamp image, looked up by its type from the view scale, centred on
 * its position.
 */
package solvovio.apps.annotation;

import java.awt.Color;
import java.awt.Graphics;

import solvovio.awt.PWImage;

class StampShape extends PositionedItem implements MutableAnnotation,
    ImmutableAnnotation
{
    public StampShape(int t) { 
	super(t);
    }

    public int style(SlideViewScale scale) {
	if (scale.isScaled()) {
	    // Style 5 draws nothing in the three-argument paint; style 4 draws normally.
	    return 5;
	}
	else {
	    return 4;
	}
    }

    public void paint(Graphics graphics, SlideViewScale scale, 
	int drawStyle) 
    {
	switch (drawStyle) {
	case 1:    
	    graphics.setColor(Color.white);
	    // XOR with white over black, so painting the same stamp twice erases it.
	    graphics.setXORMode(Color.black);
	    paint(graphics, scale);
	    return;
	case 4: 
	    graphics.setPaintMode();
	    paint(graphics, scale);
	    return;
	case 5: 
	    // scaled view: nothing drawn here
	    break;
	default:
	    System.err.println( "Unknown stamp style " + drawStyle);
	    break;
	}
    }

    void paint(Graphics graphics, SlideViewScale scale) {
	PWImage image = scale.getStampImage(type);
	// No image for this type means nothing is drawn.
	if (image != null) {
	    image.drawCentered(graphics, posX, posY);
	}
    }

    protected boolean isInSelectHitBox(SlideViewScale scale, int x, int y) {
	PWImage image = scale.getStampImage(type);
	if (image == null) return false;

	int wid = image.getWidth();
	int hei = image.getHeight();

	// The box is the image centred on posX,posY, widened by HIT_SLOP on each side; e.g. width 20
	// at posX 100 accepts x above 90 minus HIT_SLOP and below 110 plus HIT_SLOP.
	if (posX - (wid/2) < (x + HIT_SLOP) && x < (posX + (wid/2))+HIT_SLOP
	    && posY - (hei/2) < (y + HIT_SLOP) && y < (posY + (hei/2))+HIT_SLOP) {
	    return true;
	}
	else {
	    return false;
	}
    }

    protected boolean isHit(SlideViewScale scale, int x, int y) {
	return true;
    }
}	// class
