package solvovio.apps.annotation;

import solvovio.util.EventObject;

/**
 * An event object representing a change to a SeatingC.
 */

public
class SeatingCEvent extends EventObject {
    
    public static final int CONFIG = 1;
    public static final int SEAT = 2;
    public static final int MOOD = 3;
    public static final int SELECTION = 4;

    private int id;
    /**
     * Only the three-argument constructor sets this; SeatingC builds all its events with 0.
     */
    private int value;		// The id of an event may determine what's here
    
    SeatingCEvent(SeatingC seats, int id) {
	this(seats, id, 0);
    }
    
    SeatingCEvent(SeatingC seats, int id, int value) {
	super(seats);
	this.id = id;
	this.value = value;
    }
    
    public SeatingC getSeatingC() {
	return (SeatingC) getSource();
    }
    
    public int getId() {
	return id;
    }
    
    public int getValue() {
	return value;
    }
    
    /**
     * Every sink in the registry must be a SeatingCListener, or this cast throws
     * ClassCastException.
     */
    public void deliver(Object sink) {
	((SeatingCListener) sink).seatingChanged(this);
    }
}
