/*
 * Editing tool for path annotations. Each drag step (start, continue, finish) appends the pointer
 * position to the annotation being edited, draws only the newest segment directly on the host, and
 * then passes the event to AnnotationEditor. A full redraw goes through paint, which draws the
 * whole annotation.
 */
package solvovio.apps.annotation;

import java.awt.Graphics;

abstract class PathAnnotationTool extends AnnotationEditor {

    public PathAnnotationTool(ImageSlideC imageSlide, SlideAnnotationArea host) {
        super(imageSlide, host);
    }

    // ------------------------------------------------------------
    // Annotation editing methods.
    // ------------------------------------------------------------

    private boolean addPoint(short x, short y) {
        // The annotation being edited must be a PathAnnotation, or the cast fails.
        return ((PathAnnotation)annotation).addPoint(x, y);
    }

    int startDrag(short x, short y) {
        addPointAndPaint(x, y);
        return super.startDrag(x, y);
    }

    int continueDrag(short x, short y, boolean extend) {
        addPointAndPaint(x, y);
        return super.continueDrag(x, y, extend);
    }

    int finishDrag(short x, short y, boolean extend) {
        addPointAndPaint(x, y);
        return super.finishDrag(x, y, extend);
    }

    /**
     * Add the given point, and update the display.
     */
    private void addPointAndPaint(short x, short y) {
        // With no message queue, the point is neither recorded nor drawn.
        if (imageSlide.msgQueue() == null) return;
        synchronized (imageSlide.msgQueue()) {
            Graphics g = null;
            try {
                // A point is recorded only when the host returns a Graphics, so the stored path
                // and the drawing stay in step.
                if ((g = host.getGraphics()) != null) {
                    addPoint(x, y);
                    drawPath(g);
                }
            } finally {
                if (g != null) g.dispose();
            }
        }
    }

    /**
     * Draw the most recent segment in the path.
     */
    private void drawPath(Graphics g) {
        ((PathAnnotation)annotation).paintLastSegment(g, panel(), style());
    }

    public void paint(Graphics g, SlidePanel host) {
        annotation.paint(g, host, style());
    }
}
