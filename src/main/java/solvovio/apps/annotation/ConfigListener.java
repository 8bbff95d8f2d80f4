package solvovio.apps.annotation;

import solvovio.rpc.DistObject;

// Sink of SeatControlProxy: the seating configuration and the seat
// assigned to this user, as sent by the server.

interface ConfigListener {

    void doConfigure(DistObject seatArray, int groups, int rowsPerGroup,
		     int seatsPerRow, int seat, int mood, String moodsTitle,
		     int moodStart, int[] moodColors, String[] moodLabels);

    /**
     * Carries the seat alone, without the rest of the configuration.
     */
    void doSetSeat(int seat);
}
