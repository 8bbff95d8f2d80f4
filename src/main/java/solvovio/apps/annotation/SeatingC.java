package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.parts.ArrayC;
import solvovio.parts.ArrayCEvent;
import solvovio.parts.ArrayCListener;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

/**
 * Client end of the seating distributed object.  It keeps the seating
 * configuration, the current seat and mood, and sends mood changes to
 * the server through its proxy.
 *
 * The formula for linear indices in regular seats is:
 *
 *     index = row * seatsPerRow + seatNum
 *
 * The formulas for row and seat numbers are:
 *
 *     rowNum = index / seatsPerRow (ie, group #(rowNum / rowsPerGroup))
 *     seatNum = index - rowNum * seatsPerRow
 */

public
class SeatingC extends DOImplementation implements ConfigListener,
	ArrayCListener {
    /**
     * These area codes are not read by any code in this class; areaFromGroup and groupFromArea use
     * STANDING, IN_HOUSE and ON_STAGE instead.
     */
    static final int AREA_NONE = 0;
    static final int AREA_FIRST = 1;
    static final int AREA_SECOND = 2;

    /**
     * numRows is rowsPerGroup * groupCount and is set only by doConfigure; before that all
     * geometry fields are 0.
     */
    int groupCount, rowsPerGroup, seatsPerRow, numRows;
    int inHouseSeatCount;		// Seats in the house (not on stage)
    int onStageSeatCount;		// Seats on stage
    int totalSeatCount;			// Total number of physical seats
    /**
     * The two virtual groups come right after the last row: standingGroup = numRows and
     * onStageGroup = numRows + 1. For example, 2 groups of 5 rows give 10 rows, so standing is
     * group 10, on stage is group 11, and there are 12 groups in all.
     */
    int standingGroup;			// Virtual group # for standees
    int onStageGroup;			// Virtual group # for on stage
    int totalGroups;			// Total number of virtual groups
    int moodCount;			// Count of available moods
    String moodsTitle;			// Title identifying moods
    int moodStart;			// First mood #
    int[] moodColors;			// Array of mood colors
    String[] moodLabels;		// Labels for the moods

    ArrayC seatArray;			// Seat occupancy
    /**
     * -1 is neither in the house nor on stage, so getGroup reports the standing group.
     */
    int seat = -1;			// Currently selected seat
    int mood;				// Currently selected mood
    /**
     * -1 means there is no explicit selection, and getSelectedGroup falls back to the seat's own
     * group.
     */
    int selectedGroup = -1;		// Visually selected section

    SeatControlProxy proxy;
    SeatingC peer;			// Other SeatingC for this room

    EventRegistry listeners = new EventRegistry();
    /**
     * One event object per kind is built once and reused for every fire, always with value 0.
     */
    SeatingCEvent configEvent = new SeatingCEvent(this, SeatingCEvent.CONFIG);
    SeatingCEvent seatEvent = new SeatingCEvent(this, SeatingCEvent.SEAT);
    SeatingCEvent moodEvent = new SeatingCEvent(this, SeatingCEvent.MOOD);
    SeatingCEvent selectionEvent =
      new SeatingCEvent(this, SeatingCEvent.SELECTION);

    /**
     * Area codes returned by areaFromGroup and accepted by groupFromArea.
     */
    public static final int STANDING = 1;
    public static final int IN_HOUSE = 2;
    public static final int ON_STAGE = 3;

/**
 * Let anyone listen in on the configuration.
 */

    public void addSeatingCListener(SeatingCListener listener) {
	listeners.addListener(listener);
    }
    public void removeSeatingCListener(SeatingCListener listener) {
	listeners.removeListener(listener);
    }

    void fireEvent(SeatingCEvent event) {
	listeners.fire(event);
    }

/**
 * Note a peer SeatingC; seat changes are passed on to its proxy.
 */

    public void noteQoseats(SeatingC peer) {
	this.peer = peer;
    }

/**
 * Return the initialized geometry state of the client.
 */

    public int getNumRows() {
	return numRows;
    }
    public int getRowSize() {
	return seatsPerRow;
    }
    public int getNumGroups() {
	return totalGroups;
    }

/**
 * Return whether the given seat is in the house.
 */

    public boolean isInHouse(int seat) {
	// House seats take linear indices 0 .. inHouseSeatCount-1, and on-stage seats follow up to
	// totalSeatCount.
	return (seat >= 0 && seat < inHouseSeatCount);
    }

/**
 * Return whether the given seat is on stage.
 */

    public boolean isOnStage(int seat) {
	return (seat >= inHouseSeatCount && seat < totalSeatCount);
    }

/**
 * Return whether the given row index is valid.
 */

    public boolean isValidRow(int row) {
	return (row >= 0 && row < numRows);
    }

/**
 * Map between group numbers and areas (standing, in the house, on stage).
 */

    public int areaFromGroup(int group) {
	// Any group other than the two virtual ones counts as in the house, including out-of-range
	// numbers.
	if (group == standingGroup)
	    return STANDING;
	else if (group == onStageGroup)
	    return ON_STAGE;
	else
	    return IN_HOUSE;
    }
    /**
     * IN_HOUSE and unknown areas map to -1, because a house group depends on the actual seat.
     */
    public int groupFromArea(int area) {
	if (area == STANDING)
	    return standingGroup;
	else if (area == ON_STAGE)
	    return onStageGroup;
	return -1;		// Signal unable to determine group #
    }

/**
 * Return the group # of the current seat and its index within the row.
 *
 * Note that getIndex() will return -1 if the user is currently sitting on
 * stage or standing.
 */

    public int getGroup() {
	// For house seats the group is the row index, e.g. seat 23 with 10 seats per row gives 2. Any
	// seat outside both ranges, including -1, counts as standing.
	if (isInHouse(seat))
	    return seat / seatsPerRow;
	else if (isOnStage(seat))
	    return onStageGroup;
	return standingGroup;
    }
    /**
     * This is the seat's position within its row, e.g. seat 23 with 10 per row gives 3.
     */
    public int getIndex() {
	if (isInHouse(seat))
	    return seat - (seat / seatsPerRow) * seatsPerRow;
	return -1;
    }
    public int getSeat() {
	return seat;
    }

/**
 * Return the configured mood information.
 */

    public int getMoodCount() {
	return moodCount;
    }
    public String getMoodsTitle() {
	return moodsTitle;
    }
    public String getMoodLabel(int index) {
	// No bounds check is made, so an index outside the configured array throws
	// ArrayIndexOutOfBoundsException.
	return moodLabels[index];
    }
    public int getMoodColor(int index) {
	return moodColors[index];
    }
    public int getMoodStart() {
	return moodStart;
    }
    public int getMood() {
	return mood;
    }
    public void setMood(int mood) {
	// Out-of-range or unchanged moods are ignored, and before configuration moodCount is 0, so
	// every mood is ignored. Listeners are told even when no proxy is connected to receive the
	// change.
	if (mood >= 0 && mood < moodCount && mood != this.mood) {
	    this.mood = mood;
	    if (proxy != null)
		proxy.doSetMood(mood);
	    fireEvent(moodEvent);
	}
    }

/**
 * Return the currently selected section.  If not explicitly specified,
 * this is where the player is sitting.
 */

    public int getSelectedGroup() {
	if (selectedGroup < 0)
	    return getGroup();
	return selectedGroup;
    }
    public void setSelectedGroup(int group) {
	// An out-of-range group clears the explicit selection instead of being rejected.
	int newGroup = (group >= 0 && group < totalGroups) ? group : -1;

	// Nothing is fired when the effective selection does not change.
	if (newGroup == selectedGroup)
	    return;
	selectedGroup = newGroup;
	fireEvent(selectionEvent);
    }

/**
 * Return the count of empty seats in the given row.
 */

    public int getEmptySeats(int row) {
	int count = 0;

	// An invalid row yields 0, and a negative value in the seat array marks an empty seat.
	if (row >= 0 && row < numRows) {
	    int seat = row * seatsPerRow;

	    for (int i = 0; i < seatsPerRow; i++)
		if (seatArray.getValue(seat++) < 0)
		    count++;
	}
	return count;
    }

/**
 * Format a single seat using the given format string.
 */

    public String formatSeat(String format, int seat) {
	// %b gives the section letter, %r the 1-based row within the section, and %s the 1-based seat
	// within the row; % followed by any other character emits that character. With 10 seats per
	// row and 5 rows per group, seat 57 is row 5, so %b%r-%s gives "B1-8". Seats not in the house
	// print '?' and 0.
	int row, section, seatNum, rowNum;
	char sectionChar = '?';
	int len = format.length();
	StringBuffer result = new StringBuffer(len);
	int mark = 0;	// Position of the first unprocessed character
	boolean isKeyword = false; // Was the last character a '%'?
	char c;

	// Decode the seat number into its display format as specified
	// by the configuration

	seatNum = rowNum = 0;
	if (isInHouse(seat)) {
	    row = seat / seatsPerRow;
	    seatNum = seat - (row * seatsPerRow) + 1;
	    section = row / rowsPerGroup;
	    rowNum = row - (section * rowsPerGroup) + 1;
	    sectionChar = (char) ('A' + section);
	}

	// Parse the user's format string for keywords and print the
	// appropriate information

	for (int i = 0; i < len; i++) {
	    c = format.charAt(i);
	    if (isKeyword) {
		switch (c) {
		case 'b':
		    result.append(sectionChar);
		    break;
		case 'r':
		    result.append(rowNum);
		    break;
		case 's':
		    result.append(seatNum);
		    break;
		default:
		    result.append(c);
		    break;
		}
		isKeyword = false;
		// Skip both characters of the %x pair.
		mark = i + 1;
	    } else if (c == '%') {
		// Flush the literal text that precedes the '%'.
		result.append(format.substring(mark, i));
		isKeyword = true;
	    }
	}

	// Append outstanding characters

	result.append(format.substring(mark));
	return result.toString();
    }

/**
 * Format a row of the house using the given format string.  The row is
 * formatted as its first seat.
 */

    public String formatRow(String format, int row) {
	int rowIndex;

	// An invalid row formats like a non-house seat: '?' for the section and 0 for the numbers.
	if (isValidRow(row))
	    rowIndex = row * seatsPerRow;
	else
	    rowIndex = -1;
	return formatSeat(format, rowIndex);
    }

/**
 * DistObject glue.  Create the associated Proxy.
 */

    protected void rpcStart(Channel ch) throws IOException {
	proxy = new SeatControlProxy(this, ch);
    }
    protected DistObject rpcConnect(String name, Proxy p) {
	// Only requests arriving on the current proxy create objects; "newArray" produces the ArrayC
	// type that doConfigure casts its array to.
	if (p != proxy)
	    return null;
	if (name.equals("newArray"))
	    return new ArrayC();
	return null;
    }
    protected void rpcEnd(Proxy p) {
	// With no proxy, setMood changes only local state, and a peer stops forwarding seats to this
	// object.
	proxy = null;
    }

/**
 * Update the end-user state in response to a reconfigure message.
 */

    public void doConfigure(DistObject arr, int groups, int rowsPerGroup,
	  int seatsPerRow, int seat, int mood, String moodsTitle,
	  int moodStart, int[] moodColors, String[] moodLabels) {

	// Detach from the old array first so its changes are no longer forwarded after the swap.
	if (seatArray != null)
	    seatArray.removeArrayCListener(this);
	seatArray = (ArrayC) arr;
	seatArray.addArrayCListener(this);
	// Seats beyond the house geometry count as on stage, e.g. an array of 110 with a house of 100
	// gives 10 on-stage seats.
	totalSeatCount = seatArray.getLength();
	groupCount = groups;
	this.rowsPerGroup = rowsPerGroup;
	this.seatsPerRow = seatsPerRow;
	numRows = this.rowsPerGroup * groupCount;
	inHouseSeatCount = this.seatsPerRow * numRows;
	onStageSeatCount = totalSeatCount - inHouseSeatCount;
	standingGroup = numRows;
	onStageGroup = numRows + 1;
	totalGroups = numRows + 2;

	this.seat = seat;
	this.mood = mood;
	this.moodsTitle = moodsTitle;
	this.moodStart = moodStart;
	this.moodColors = moodColors;
	this.moodLabels = moodLabels;
	// The mood count follows the color array; moodLabels is indexed with the same range.
	this.moodCount = moodColors.length;
	// A new configuration drops any explicit section selection.
	selectedGroup = -1;
	listeners.fire(configEvent);
    }
    public void doSetSeat(int seat) {
	this.seat = seat;

	// The new seat is passed to the peer only while the peer has a live proxy.
	if (peer != null && peer.proxy != null)		// Cross-match
	    peer.proxy.doSetqoSeat(seat);

	fireEvent(seatEvent);
    }
    public void arrayChanged(ArrayCEvent event) {
	// Seat array changes go to the same registry, which is why SeatingCListener extends
	// ArrayCListener.
	listeners.fire(event);
    }
}
