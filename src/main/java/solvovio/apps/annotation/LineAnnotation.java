/*
 * Base for annotations made of one segment from (px,py) to (qx,qy), held as shorts. It persists
 * the colour and the four coordinates, and it turns them into a short text description.
 */
package solvovio.apps.annotation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class LineAnnotation extends Annotation {
    protected short px;
    protected short py;
    protected short qx;
    protected short qy;

    public LineAnnotation(int type) {
        super(type);
    }

    // ------------------------------------------------------------
    // Persistent format.
    // ------------------------------------------------------------

    void readState(DataInputStream in) throws IOException {
        // The fields are read in the same order that writeState writes them: colour, px, py, qx,
        // qy. Changing the order on only one side misreads every value after the change.
        setColor(readColor(in));
        px = in.readShort();
        py = in.readShort();
        qx = in.readShort();
        qy = in.readShort();
    }

    void writeState(DataOutputStream out) throws IOException {
        writeColor(out, fg);
        out.writeShort(px);
        out.writeShort(py);
        out.writeShort(qx);
        out.writeShort(qy);
    }

    String getDescription() {
        // For example, px=1, py=2, qx=30, qy=40 gives "1,2->30,40".
        return new StringBuffer().append(px).append(",").append(py).append("->").append(qx).append(",").append(qy).toString();
    }
}
