/*
 * Base for freehand path annotations. Points are kept in parallel short arrays that addPoint
 * grows, together with a running bounding box used for select hit-testing. While the user draws,
 * paintLastSegment reuses one LineShape to draw only the newest segment. mutableCopy gives each
 * copy its own arrays and its own segment. The path is persisted as colour, point count and
 * coordinate pairs, and toBytes yields nullAnnotationBytes for paths with fewer than two points.
 */
package solvovio.apps.annotation;

import java.awt.Color;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class PathAnnotation extends Annotation {
    /**
     * Number of valid entries; px and py may be longer than this.
     */
    protected short pointCount;
    protected short px[], py[];
    protected LineShape lastSegment = new LineShape(11);
    /**
     * The bounding box is meaningful only once at least one point exists.
     */
    protected short xmin, ymin, xmax, ymax;

    static final int HIT_MARGIN = 3;

    public PathAnnotation(int type) {
        super(type);
    }

    // ------------------------------------------------------------
    // Methods supporting MutableAnnotation.
    // ------------------------------------------------------------

    /**
     * Override the color setter, to propagate color changes to the last segment.
     */
    void setColor(Color fg) {
        lastSegment.setColor(fg);
        super.setColor(fg);
    }

    /**
     * Record the given point. Return true if there's a new point.
     */
    boolean addPoint(short x, short y) {
        // ignore repeats
        if (pointCount > 0 && px[pointCount-1] == x && py[pointCount-1] == y) return false;

        int oldLength = px == null ? 0 : px.length;
        if (pointCount == oldLength) {
            // The arrays grow by 50 until they reach 200 entries, then by half: 0, 50, 100, 150,
            // 200, 300, 450.
            int newLength = oldLength + (oldLength < 200 ? 50 : oldLength / 2);
            short oldPx[] = px; px = new short[newLength];
            short oldPy[] = py; py = new short[newLength];
            if (pointCount > 0) {
                System.arraycopy(oldPx, 0, px, 0, pointCount);
                System.arraycopy(oldPy, 0, py, 0, pointCount);
            }
        }

        if (pointCount == 0) {
            xmin = xmax = x; ymin = ymax = y;
        } else {
            // else-if is enough because, once min <= max, a value cannot be below min and above
            // max at the same time.
            if (x < xmin) xmin = x; else if (x > xmax) xmax = x;
            if (y < ymin) ymin = y; else if (y > ymax) ymax = y;
        }

        px[pointCount] = x; py[pointCount] = y;
        ++pointCount;
        return true;
    }

    public byte[] toBytes() {
        // Fewer than two points cannot form a segment.
        if (pointCount < 2) return nullAnnotationBytes;
        return super.toBytes();
    }

    // ------------------------------------------------------------
    // Persistent format.
    // ------------------------------------------------------------

    void readState(DataInputStream in) throws IOException {
        setColor(readColor(in));
        pointCount = in.readShort();
        px = new short[pointCount]; py = new short[pointCount];
        // A count of zero throws IllegalArgumentException after the colour has already been set.
        if (pointCount < 1) {
            throw new IllegalArgumentException("PathAnnotation may not be empty");
        } else {
            // The first point seeds the bounding box; later points widen it.
            xmin = xmax = px[0] = in.readShort();
            ymin = ymax = py[0] = in.readShort();
            for (int i = 1; i < pointCount; ++i) {
                short x = px[i] = in.readShort();
                if (x < xmin) xmin = x; else if (x > xmax) xmax = x;
                short y = py[i] = in.readShort();
                if (y < ymin) ymin = y; else if (y > ymax) ymax = y;
            }
        }
    }

    void writeState(DataOutputStream out) throws IOException {
        writeColor(out, fg);
        // Only the pointCount entries are written, not any spare capacity in the arrays.
        out.writeShort(pointCount);
        for (int i = 0; i < pointCount; ++i) {
            out.writeShort(px[i]); out.writeShort(py[i]);
        }
    }

    String getDescription() {
        // Shows at most three points: five points (1,2) (3,4) (5,6) ... give "5: 1,2 3,4 5,6 ..".
        String description = pointCount + ":";
        for (int i = 0; i < Math.min(pointCount, 3); ++i) {
            description += " " + px[i] + "," + py[i];
        }
        if (pointCount > 3) {
            description += " ..";
        }
        return description;
    }

    /**
     * Return a mutable copy that has its own point arrays and last segment.
     */
    public MutableAnnotation mutableCopy() {
        try {
            PathAnnotation me = (PathAnnotation)clone();
            // The copy keeps the full capacity but copies only the valid points. With no points,
            // its arrays are null and addPoint allocates them.
            if (pointCount > 0) {
                me.px = new short[px.length];
                me.py = new short[px.length];
                System.arraycopy(px, 0, me.px, 0, pointCount);
                System.arraycopy(py, 0, me.py, 0, pointCount);
            } else {
                me.px = me.py = null;
            }
            // A fresh segment keeps colour and coordinate changes in the copy away from this
            // instance's segment.
            me.lastSegment = new LineShape(11);
            return (MutableAnnotation)me;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    // ------------------------------------------------------------
    // Methods supporting Annotation.
    // ------------------------------------------------------------

    /**
     * To define a select-hit box for a path, overlap the box with the path's bounding box.
     */
    protected boolean isInSelectHitBox(SlideViewScale scale, int sx0, int sy0) {
        // The clicked point is widened into a square that reaches HIT_MARGIN to each side, and the
        // test reports whether that square overlaps the bounding box, using strict comparisons.
        // For a box x 10..20, a click at x=22 gives sxMin 19 < 20, so x overlaps.
        int sxMin = sx0 - HIT_MARGIN;
        int sxMax = sx0 + HIT_MARGIN;
        int syMin = sy0 - HIT_MARGIN;
        int syMax = sy0 + HIT_MARGIN;
        if (xmin < sxMax && sxMin < xmax && ymin < syMax && syMin < ymax)
            return true;
        else
            return false;
     }

    protected boolean isHit(SlideViewScale scale, int sx, int sy) {
        // A single point counts as hit at any position.
        if (pointCount == 1) {
            return true;
        }
        // Each pair of consecutive points is tested as one segment.
        for (int i = 0; i < pointCount - 1; ++i) {
            if (hitsLine(sx, sy, px[i], py[i], px[i + 1], py[i + 1])) {
                return true;
            }
        }
        return false;
    }

    void paintLastSegment(Graphics g, SlideViewScale scale, int style) {
        if (pointCount < 2) return;
        // The last two points are copied into the shared segment before it paints.
        lastSegment.px = px[pointCount - 2];
        lastSegment.py = py[pointCount - 2];
        lastSegment.qx = px[pointCount - 1];
        lastSegment.qy = py[pointCount - 1];
        lastSegment.paint(g, scale, style);
    }
}
