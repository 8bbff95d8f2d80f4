/*
 * Edits a two-point line while the pointer drags. Each drag step erases the previous feedback
 * line, moves the end point, optionally snaps it to horizontal, vertical or diagonal, and draws
 * the feedback again, all while holding the slide's message-queue lock.
 */
package solvovio.apps.annotation;

import java.awt.Graphics;

abstract class ConstrainedLineTool extends AnnotationEditor {
    /**
     * These thresholds, tan(22.5°) ≈ 0.414 and tan(67.5°) ≈ 2.414, split drag directions into
     * horizontal, diagonal and vertical bands.
     */
    private static final float SHALLOW_SLOPE
            = (float) Math.tan(Math.PI * 0.125);
    private static final float STEEP_SLOPE
            = (float) Math.tan(Math.PI * 0.375);

    public ConstrainedLineTool(ImageSlideC imageSlide,
                               SlideAnnotationArea host) {
        super(imageSlide, host);
    }

    protected void updateData(short px, short py, boolean constrain,
                              boolean startDrag) {
        LineAnnotation lineAnn = (LineAnnotation) annotation;

        // A drag start puts both end points on the pointer, so the line begins with zero length.
        if (startDrag) {
            lineAnn.px = px;
            lineAnn.py = py;
            lineAnn.qx = px;
            lineAnn.qy = py;
        } else {
            short qx = px;
            short qy = py;

            short startx = lineAnn.px;
            short starty = lineAnn.py;
            short lastqx = lineAnn.qx;
            short lastqy = lineAnn.qy;

            // Snapping is skipped when the pointer shares an axis with the start point, which also
            // keeps dx nonzero for the division. Starting at (0,0), the pointer at (10,3) has
            // slope 0.3, below 0.414, so q becomes (10,0). The pointer at (10,8) has slope 0.8, so
            // dp=(10+8+1)/2=9 and q becomes (9,9).
            if (constrain
                    && qx != startx
                    && qy != starty) {
                int dx = (qx > startx) ? qx - startx : startx - qx;
                int dy = (qy > starty) ? qy - starty : starty - qy;

                float slope = (float) dy / dx;

                if (slope < SHALLOW_SLOPE) { // Close to horizontal
                    dy = 0;
                } else if (slope > STEEP_SLOPE) { // Close to vertical
                    dx = 0;
                } else { // Rounded diagonal line
                    int dp = (dx + dy + 1) / 2;
                    dx = dp;
                    dy = dp;
                }

                // The snapped distances are applied from the start point in the pointer's original
                // direction.
                qx = (short) ((qx > startx) ? startx + dx : startx - dx);
                qy = (short) ((qy > starty) ? starty + dy : starty - dy);
            }

            if (lastqx != qx || lastqy != qy) {
                lineAnn.qx = qx;
            }
            lineAnn.qy = qy;
        }
    }

    int startDrag(short px, short py) {
        updateAndRepaint(px, py, false, true);
        return super.startDrag(px, py);
    }

    int continueDrag(short px, short py, boolean constrain) {
        updateAndRepaint(px, py, constrain, false);
        return super.continueDrag(px, py, constrain);
    }

    int finishDrag(short px, short py, boolean constrain) {
        updateAndRepaint(px, py, constrain, false);
        return super.finishDrag(px, py, constrain);
    }

    private void updateAndRepaint(short px, short py,
                                  boolean constrain, boolean startDrag) {
        // Without a message queue, nothing is updated or drawn.
        if (imageSlide.msgQueue() == null)
            return;

        synchronized (imageSlide.msgQueue()) {
            Graphics g = null;
            try {
                g = host.getGraphics();
                if (g != null) {
                    // Drawing the old line again in feedback style 1 (XOR in Annotation.paint)
                    // erases it before the data changes. A drag start has no old line to erase.
                    if (!startDrag) {
                        paintFeedback(g, true);
                    }
                    updateData(px, py, constrain, startDrag);
                    paintFeedback(g, false);
                }
            } finally {
                if (g != null) {
                    g.dispose();
                }
            }
        }
    }

    protected void paintFeedback(Graphics g, boolean whiteout) {
        annotation.paint(g, panel(), 1);
    }

    public void paint(Graphics g, SlidePanel targetPanel) {
        annotation.paint(g, targetPanel, style());
    }
}
