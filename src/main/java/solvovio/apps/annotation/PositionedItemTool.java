/*
 * Handles dragging for an annotation placed at a single point. Each drag step moves the edited
 * PositionedItem to the pointer and redraws it as feedback, then passes the step on to
 * AnnotationEditor. Feedback is drawn under the slide's message-queue lock with a fresh Graphics
 * from the host, which is disposed afterwards.
 */
package solvovio.apps.annotation;

import java.awt.Graphics;

abstract class PositionedItemTool extends AnnotationEditor {
    PositionedItemTool(ImageSlideC slide, SlideAnnotationArea panel) {
	super(slide, panel);
    }

    private PositionedItem getFeedbackState() {
	return ( PositionedItem) annotation;
    }

    private void setFeedbackPosition(short posX, short posY) {
        PositionedItem a = ( PositionedItem) annotation;
        a.posX = posX;
        a.posY = posY;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Inherited methods from AnnotationEditor
    //

    int startDrag(short posX, short posY) {
	// On the first draw there is no earlier image to erase, so initDraw skips the erase pass.
	drawFeedback(true, posX, posY);
	return super.startDrag(posX, posY);
    }

    int continueDrag(short posX, short posY, boolean constrain) {
	PositionedItem ai = ( PositionedItem) annotation;
	// Redrawing is skipped when the pointer has not moved from the item's current position.
	if (ai.posX != posX || ai.posY != posY) 
     	    drawFeedback(false, posX, posY);
	return super.continueDrag(posX, posY, constrain);
    }

    int finishDrag(short posX, short posY, boolean constrain) {
	drawFeedback(false, posX, posY);
	return super.finishDrag(posX, posY, constrain);
    }

    private void drawFeedback(boolean initDraw, short posX, short posY) {
	// With no message queue, nothing is drawn and the item's position is not updated either.
	if (imageSlide.msgQueue() == null) return;
	synchronized (imageSlide.msgQueue()) {
	    Graphics g = null;
	    try {
		if ((g = host.getGraphics()) != null) {
		    // The item is erased at its old position, moved, then painted at the new one; the
		    // default paintFeedback paints with style 1 whether or not it is erasing.
		    if (! initDraw) paintFeedback(g, true);
		    setFeedbackPosition(posX, posY);
		    paintFeedback(g, false);
		}
	    } finally {
		if (g != null) g.dispose();
	    }
	}
    }

    protected void paintFeedback(Graphics g, boolean erasing) {
	annotation.paint(g, panel(), 1);
    }

    public void paint(Graphics g, SlidePanel panel) {
	annotation.paint(g, panel, style());
    }
}
