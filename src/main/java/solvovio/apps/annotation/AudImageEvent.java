/*
 * Event that carries a ScaledImage and an id saying its dimensions are known, more pixels have
 * arrived, or loading has finished. deliver casts the listener to AudImageListener, so any other
 * listener type throws ClassCastException.
 */
package solvovio.apps.annotation;

import solvovio.util.EventObject;

class AudImageEvent extends EventObject {
    public static final int DIMS_AVAILABLE = 1;
    public static final int MORE_BITS = 2;
    public static final int DONE = 3;

    private int id;
    private ScaledImage image;

    public AudImageEvent(Object source, int id, ScaledImage image) {
        super(source);
        this.id = id;
        this.image = image;
    }

    
    public void deliver(Object listener) {
        ((AudImageListener) listener).audImageEvent(this);
    }

    
    public int getId() {
        return id;
    }

    public ScaledImage getImage() {
        return image;
    }

    
    public String toString() {
        return "solvovio.apps.aud.AudImageEvent[" + id + "," + image + "]";
    }
}
