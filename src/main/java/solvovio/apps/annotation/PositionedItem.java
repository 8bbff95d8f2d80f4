/*
 * Base for annotations placed at one point, stored as two 16-bit coordinates.
 */
package solvovio.apps.annotation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class PositionedItem extends Annotation {

    short                  posX;
    short                  posY;

    PositionedItem(int t)
    {
        super(t);
    }

    /**
     * Must read posX then posY, the order writeState writes them.
     */
    void readState(DataInputStream in) throws IOException
    {
        posX = in.readShort();
        posY = in.readShort();
    }

    void writeState(DataOutputStream out) throws IOException
    {
        out.writeShort(posX);
        out.writeShort(posY);
    }

    String getDescription()
    {
        // Gives e.g. 12,34.
        return "" + posX + "," + posY;
    }
}
