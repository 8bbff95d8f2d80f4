package solvovio.apps.annotation;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * A shape given by the two corners px,py and qx,qy of its bounding
 * box.  The box is kept in xmin..ymax for the hit tests.
 */
abstract class BoundedShape extends LineAnnotation {
    protected short xmin, ymin, xmax, ymax;

    public BoundedShape(int type) {
        super(type);
    }

    /**
     * Rebuild the bounding box from the corners.
     */
    void updateBounds() {
        if (px < qx) { xmin = px; xmax = qx; } else { xmin = qx; xmax = px; }
        if (py < qy) { ymin = py; ymax = qy; } else { ymin = qy; ymax = py; }
    }

    public int style(SlideViewScale scale) {
        if (scale.isScaled()) {
            return 5;
        }
        return 3;
    }

    // ------------------------------------------------------------
    // Persistent format.
    // ------------------------------------------------------------

    void readState(DataInputStream in) throws IOException {
        super.readState(in);
        updateBounds();
    }

    // ------------------------------------------------------------
    // Methods supporting Annotation.
    // ------------------------------------------------------------

    protected boolean isInSelectHitBox(SlideViewScale scale, int x, int y) {
        return (xmin - HIT_SLOP < x && x < xmax + HIT_SLOP
                && ymin - HIT_SLOP < y && y < ymax + HIT_SLOP);
    }

    protected boolean isHit(SlideViewScale scale, int x, int y) {
        return true;
    }
}
