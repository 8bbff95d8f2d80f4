package solvovio.apps.annotation;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

import solvovio.awt.ColorLabel;
import solvovio.awt.PWImage;
import solvovio.parts.ArrayCEvent;
import solvovio.pod.MsgQueue;
import solvovio.util.ResourceManager;

//
// Lays out and draws the panel of seats
//
class SeatMap extends Canvas implements SeatingCListener {
	/**
	 * Lower values are more stale; paintState falls through from the current state downward, so
	 * this order must stay ascending.
	 */
	static final int STATE_DATA_STALE = 0;
	static final int STATE_FORMAT_STALE = 1;
	static final int STATE_NEEDS_PAINT = 2;
	static final int STATE_READY = 3;

	int state;

	SeatingC seating;

	MsgQueue msgQueue;

	Dimension canvasSize;

	ResourceManager resources;

	ColorLabel seatLabel, rowLabel;

	/**
	 * Copies of the seating values; refreshSelection compares new values against them to find
	 * which rows to redraw.
	 */
	int seat;
	int group;
	int selectedGroup;
	int stageGroup;

	Image buffer;
	Graphics bufferGraphics;
	boolean[] cellDrawn;
	boolean stageDrawn;
	boolean backgroundDrawn;
	PWImage background;

	int imageW;
	int imageH;
	int houseMinX, houseMinY, houseMaxX, houseMaxY;
	int stageMinX, stageMinY, stageMaxX, stageMaxY;
	int houseW, houseH;
	int stageW, stageH;
	int maxCellW, maxCellH;
	int maxSeatW, maxSeatH;

	int seatOffsetX, seatOffsetY;

	int moodOffsetX, moodOffsetY;
	int groupGapX, groupGapY, rowPitchY;

	int cellW, cellH;// Size of each cell
	int seatW, seatH;
	int selImgW, selImgH;

	boolean showOwnRow;
	boolean showSelRow;
	boolean showAllStageSeats; // Draw stage seats that have no mood

	int moodCount;
	int dummyMood;// Mood used for seats without a valid mood
	PWImage[] moodImages;
	PWImage emptyImage;

	String whereInHouseSectionRow;
	String whereInHouseRow;
	String whereInHouseAudience;
	String whereOnStage;
	String whereStanding;
	String whereText;

	PWImage yourRowImage;
	PWImage yourselfImage;
	PWImage rolloverImage;
	PWImage mouseDownImage, selectedImage;
	int mouseX = -1, mouseY = -1;
	boolean pressed;
	int hoverIndex; // Cell index, or -1
	int grabIndex; // Cell index of last MOUSE_DOWN, -1 if last was MOUSE_UP

	int groupCount;
	int numRows;
	int totalSeatCount;

	// Layout control
	int seatsPerRow;
	int rowsPerGroup;
	int groupCols;
	int[] groupXs; // Upper left pixel of each group
	int[] groupYs; // Upper left of first row in each group
	int[] groupStepYs; // Y per X, forward, slanted group
	boolean[] groupDone; // true after draw buffer has been updated

	// Vertical step per seat for slanted outer groups
	int slant;

	SeatMap(ResourceManager r, MsgQueue q, SeatingC seating,
			ColorLabel seatLabel, ColorLabel rowLabel) {

		msgQueue = q;
		this.seating = seating;
		seating.addSeatingCListener(this);
		resources = r;
		this.seatLabel = seatLabel;
		this.rowLabel = rowLabel;

		// Get configuration data from ResourceManager
		moodCount = r.getInt("nMoods");
		// Seats with no valid mood show this mood; with the default of -1 they show emptyImage,
		// and isHidden treats them as hidden.
		dummyMood = r.getInt("dummy", -1);
		showOwnRow = r.getBoolean("showOwnRow");
		showSelRow = r.getBoolean("showSelRow");
		showAllStageSeats = r.getBoolean("showAllStageSeats", true);
		whereInHouseSectionRow = r.getString("whereInHouseB",
				"Section %b, Row %r");
		whereInHouseRow = r.getString("whereInHouseR", "Row %r");
		whereInHouseAudience = r.getString("whereInHouseS", "In the Audience");
		whereOnStage = r.getString("whereOnStage", "On Stage");
		whereStanding = r.getString("whereStanding", "Standing");

		// Allocate storeage for crowd bitmaps
		moodImages = new PWImage[moodCount];

		readResources(r);

	}

	void readResources(ResourceManager r) {
		// Load background image
		background = r.getImage("image");
		// Get size
		imageW = r.getInt("sizeW");
		imageH = r.getInt("sizeH");
		houseMinX = r.getInt("houseMinX");
		houseMaxX = r.getInt("houseMaxX");
		houseMinY = r.getInt("houseMinY");
		houseMaxY = r.getInt("houseMaxY");
		stageMinX = r.getInt("stageMinX");
		stageMaxX = r.getInt("stageMaxX");
		stageMinY = r.getInt("stageMinY");
		stageMaxY = r.getInt("stageMaxY");
		// Extents are max minus min, so the max edges are exclusive; hitTest uses < stageMaxX to
		// match.
		houseW = houseMaxX - houseMinX;
		houseH = houseMaxY - houseMinY;
		stageW = stageMaxX - stageMinX;
		stageH = stageMaxY - stageMinY;
		maxCellW = r.getInt("maxCellW");
		maxCellH = r.getInt("maxCellH");
		maxSeatW = r.getInt("maxSeatW");
		maxSeatH = r.getInt("maxSeatH");

		canvasSize = new Dimension(imageW, imageH);
	}

	private void loadSeatImages() {
		boolean discard2Right, discard2Bottom;
		// Seats of 3 pixels or less on either side keep the top-left of their images; larger seats
		// keep the bottom-right.
		discard2Right = seatW <= 3 || seatH <= 3;
		discard2Bottom = discard2Right;

		String seatPrefix = resources.getString("seats");
		for (int i = 0; i < moodCount; i++) {
			// Mood files are numbered from 1, so mood index i loads file i + 1.
			moodImages[i] = scaleImage(resources.getFileImage(seatPrefix
					+ (i + 1)), seatW, seatH, discard2Right);
		}
		emptyImage = scaleImage(resources.getImage("empty"), seatW, seatH,
				discard2Bottom);
	}

	private void loadSelectionImages() {
		yourRowImage = loadImage("your-row");
		yourselfImage = loadImage("yourself");
		selectedImage = loadImage("selected");
		rolloverImage = loadImage("rollover");
		mouseDownImage = loadImage("mouse-dn");
	}

	private PWImage loadImage(String name) {
		return scaleImage(resources.getImage(name), selImgW, selImgH, true);
	}

	/**
	 * Crops rather than scales, and only when the image is larger than w by h. A 10x8 image cut to
	 * 6x6 keeps the top-left when drop2Left is set, and otherwise starts at (4,2).
	 */
	private PWImage scaleImage(PWImage image, int w, int h, boolean drop2Left) {
		if (image.getWidth() <= w && image.getHeight() <= h) {
			return image;
		}

		return new PWImage(image, drop2Left ? 0 : image.getWidth() - w,
				drop2Left ? 0 : image.getHeight() - h, w, h);
	}

	public Dimension minimumSize() {
		return canvasSize;
	}

	public Dimension preferredSize() {
		return canvasSize;
	}

	public void paint(Graphics g) {
		paintState(g, false); // don't update
	}

	public void update(Graphics g) {
		paintState(g, true); // update
	}

	private void paintState(Graphics g, boolean update) {
		// Leaves state unchanged while hidden, so the pending refresh or format still runs on the
		// next paint.
		if (!isShowing())
			return;
		// Mouse handling takes the same lock, so layout fields are never read halfway through a
		// refresh or format.
		synchronized (msgQueue) {
			if (update && state == STATE_READY) {
				repaintBuffered(g);
			} else {
				// The fall-through is deliberate: stale data triggers both a refresh and a format,
				// while a stale format triggers only the format.
				switch (state) {
				case STATE_DATA_STALE:
					refreshFromSeating();
				case STATE_FORMAT_STALE:
					doFormat(canvasSize);
				case STATE_NEEDS_PAINT:
					break;
				}

				drawBuffered(g);
				// READY is set only after the buffer has been drawn with the current layout.
				state = STATE_READY;
			}
		}
	}

	public boolean handleEvent(Event e) {
		boolean retval;
		switch (e.id) {
		case Event.MOUSE_DOWN:
			retval = handleMouse(e, true, true);
			break;
		case Event.MOUSE_UP:
			retval = handleMouse(e, false, true);
			break;
		case Event.MOUSE_MOVE:
			retval = handleMouse(e, false, false);
			break;
		case Event.MOUSE_ENTER:
		case Event.MOUSE_EXIT:
			// Entering or leaving keeps the current pressed state and never changes the grab.
			retval = handleMouse(e, pressed, false);
			break;
		case Event.MOUSE_DRAG:
			retval = handleMouse(e, true, false);
			break;
		default:
			return super.handleEvent(e);
		}
		return retval;
	}

	// Track the mouse position and update the hover and grab state
	private boolean handleMouse(Event e, boolean pressed, boolean move) {
		synchronized (msgQueue) {
			mouseX = e.x;
			mouseY = e.y;
			this.pressed = pressed;

			// Leaving the canvas clears the mouse position
			if (e.id == Event.MOUSE_EXIT) {
				// Coordinates of -1 make hitTest return -1, which clears the hover.
				mouseX = mouseY = -1;
			}

			// hitTest reads the layout arrays, so hover is not tracked until the layout is ready.
			if (state == STATE_READY) {
				updateHover(mouseX, mouseY, pressed, move);
			}
		}
		return true;
	}

	/**
	 * Respond to a change in user's seat assigment in the seating chart
	 * 
	 * @param e
	 *            Declares which seat the user now occupies
	 */
	public void seatingChanged(SeatingCEvent e) {
		// A configuration change forces a full refresh on the next paint; because state is then no
		// longer READY, refreshSelection is skipped below.
		if (e.getId() == SeatingCEvent.CONFIG) {
			state = STATE_DATA_STALE;
			repaint();
		}
		if (state == STATE_READY) {
			refreshSelection(e);
		}
	}

	public void arrayChanged(ArrayCEvent e) {
		if (e.getId() != ArrayCEvent.VALUES)
			return;

		// Value changes are ignored until the layout is ready, because the full paint that follows
		// redraws every seat.
		if (state == STATE_READY) {
			noteSeats(e);
		}
	}

	// Fill using either constant color or background image
	void fillBox(Graphics g, Color color, int x1, int y1, int x2, int y2) {
		// A null colour keeps the colour already set on g.
		if (color != null)
			g.setColor(color);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
	}

	// -- State change handler ---
	// Label image layout to incoming seating data

	void refreshFromSeating() {
		groupCount = seating.groupCount;
		numRows = seating.numRows;
		totalSeatCount = seating.totalSeatCount;
		// One drawn flag per row, allocated again on every refresh.
		cellDrawn = new boolean[numRows];

		// Get layout data
		seatsPerRow = seating.seatsPerRow;
		rowsPerGroup = seating.rowsPerGroup;
		groupCols = seating.groupCount;

		// Allocate layout arrays
		if (groupXs == null || groupXs.length < groupCount) {
			groupXs = new int[groupCount];
			groupYs = new int[groupCount];
			groupStepYs = new int[groupCount];
			groupDone = new boolean[groupCount];
		}

		stageGroup = seating.groupFromArea(SeatingC.ON_STAGE);
		seat = seating.getSeat();
		group = seating.getGroup();
		selectedGroup = seating.getSelectedGroup();

		// Get seating labels
		whereText = groupCols > 1 ? whereInHouseSectionRow : rowsPerGroup > 1 ? whereInHouseRow
				: whereInHouseAudience;

		updateLabels();
	}

	// -- State change handler --
	// Compute coordinates of house elements
	// Reload images if necessary

	// NOTE: PARAMETER IGNORED
	protected void doFormat(Dimension d) {
		// Determine the effective cell size, after scaling
		// Cell = workspace for seat and white space
		cellW = Math.min(maxCellW, (houseW - (groupCols - 1))
				/ (seatsPerRow * groupCols));
		cellH = Math.min(maxCellH, houseH / rowsPerGroup);

		/*
		 * Apply constraints for best visual placement
		 */
		int maxW = Math.min(cellW - 1, maxSeatW), maxH = Math.min(cellH - 1,
				maxSeatH);
		maxW = Math.min(maxW, (cellW + 3) / 2);
		maxH = Math.min(maxH, (cellH + 5) / 2);

		// Seat images are cropped to the seat size, so they are reloaded only when that size
		// changes.
		if (maxW != seatW || maxH != seatH) {
			seatW = maxW;
			seatH = maxH;
			loadSeatImages();
		}

		// With cellW 13, seatW 8, cellH 10 and seatH 5: moodOffset is (3,3), deltaX 5, deltaY 3,
		// seatOffset (-2,0), and selection images are 18x11, larger than the cell.
		int deltaX = (cellW - seatW), deltaY = (cellH - seatH + 1) / 2;
		moodOffsetX = (cellW - seatW + 1) / 2;
		moodOffsetY = (cellH - seatH + 1) / 2;
		seatOffsetX = moodOffsetX - deltaX;
		seatOffsetY = moodOffsetY - deltaY;

		maxW = seatW + 2 * deltaX;
		maxH = seatH + 2 * deltaY;

		if (maxW != selImgW || maxH != selImgH) {
			selImgW = maxW;
			selImgH = maxH;
			loadSelectionImages();
		}

		int groupImgW = cellW * seatsPerRow, groupImgH = cellH * rowsPerGroup,
				groupsImgW = groupImgW * groupCols;

		// Gap the groups to fill the house
		groupGapX = groupCols > 0 ? (houseW - groupsImgW) / groupCols : 1;
		groupGapY = rowsPerGroup > 0 ? (houseH - groupImgH) / rowsPerGroup : 0;

		// Clamp the gaps
		groupGapX = groupGapX < 1 ? 1 : groupGapX > cellW ? cellW : groupGapX;
		groupGapY = groupGapY < 0 ? 0 : groupGapY > cellH ? cellH : groupGapY;

		rowPitchY = cellH + groupGapY;

		// Leftover width after groups and gaps, less one pixel when the cell's slack is odd, is
		// halved to centre the block; the example above gives 400 - 390 - 6 - 1 = 3, so x =
		// houseMinX + 1.
		int basicX = houseW - groupsImgW - groupGapX * (groupCols - 1)
				- ((cellW - seatW) & 1), basicYoffset = houseH - groupImgH
				- groupGapY * (rowsPerGroup - 1) - ((cellH - seatH) & 1);

		int x = houseMinX + basicX / 2, y = houseMinY + basicYoffset / 2;

		for (int groupCol = 0; groupCol < groupCols; groupCol++) {
			if (groupCol > 0)
				x += groupGapX;
			groupXs[groupCol] = x;
			groupYs[groupCol] = y;
			groupStepYs[groupCol] = 0;
			x += groupImgW;
		}

		// Slant the first and last groups only
		if (slant != 0 && groupCols > 2) {
			int lastGroup = groupCols - 1;
			groupYs[0] -= slant * (seatsPerRow - 1);
			groupStepYs[0] = slant;
			groupStepYs[lastGroup] = -slant;
		}

		// Reset group markers
		backgroundDrawn = false;
		stageDrawn = false;
		for (int i = 0; i < numRows; i++)
			cellDrawn[i] = false;
		grabIndex = -1;
		// Synchronize hover state with mouse position
		hoverIndex = -1;
		// While the button is down the hover stays -1 until updateHover grabs a row.
		if (!pressed)
			hoverIndex = hitTest(mouseX, mouseY);
	}

	// Draw only the parts that have changed
	void paintContent(Graphics g) {
		drawGroups(g);
		drawStage(g);
	}

	// -- Drawing procedures ---

	// Return the image to use as a backdrop for a position
	PWImage imageFor(int i) {
		if (i == hoverIndex) {
			if (hoverIndex == grabIndex) {
				return mouseDownImage;
			}
			return rolloverImage;
		}
		if (showSelRow && i == selectedGroup) {
			return selectedImage;
		}
		if (showOwnRow && i == group) {
			return yourRowImage;
		}
		return null;
	}

	// Return whether a group gets different bg and fg coloring
	private boolean isHighlighted(int i) {
		return imageFor(i) != null;
	}

	// Map seat index to mood index
	int moodOf(int i) {
		// Out-of-range seats have no mood.
		int mood = i >= 0 && i < totalSeatCount ? seating.seatArray
				.getValue(i) : -1;

		return mood >= 0 && mood < moodCount ? mood : dummyMood;
	}

	// -- Low level drawing primitives

	// Draw an image, taking offset of seat in cell into account
	void drawAt(Graphics g, int x, int y, PWImage img) {
		if (img != null) {
			img.draw(g, x + seatOffsetX, y + seatOffsetY);
		}
	}

	// Draw seat, taking mood and special seat into account
	void drawSeat(Graphics g, int x, int y, int seatNum) {
		int mood = moodOf(seatNum);
		PWImage my = (showOwnRow && seatNum == seat) ? yourselfImage : null;
		PWImage m = mood >= 0 && mood < moodCount ? moodImages[mood]
				: emptyImage;

		// The own-seat marker is drawn first so the mood image sits on top of it.
		if (my != null) {
			my.draw(g, x + seatOffsetX, y + seatOffsetY);
		}
		if (m != null) {
			m.draw(g, x + moodOffsetX, y + moodOffsetY);
		}
	}

	// Draw the part of the bg image that falls within a clipping region
	// Image mapped so that the clipped region comes from the right place.
	void drawClipped(Graphics g, int x, int y, int w, int h) {
		// The clip limits drawing to the box, and drawing the background at (-x,-y) puts each
		// background pixel back in its own place.
		Graphics g2 = g.create(x, y, w, h);
		background.draw(g2, -x, -y);
		g2.dispose();
	}

	// -- Highlight, seat-group row rendering
	void drawSeatRow(Graphics g, int groupCol, int s0, int s1, int x0, int y0,
			int dx, int dy) {
		// A flat row is restored with one clip, selImgW + dx * (count - 1) wide; slanted rows need
		// one clip per seat.
		if (dy == 0) {
			drawClipped(g, x0 + seatOffsetX, y0 + seatOffsetY,
					selImgW + dx * (s1 - s0 - 1), selImgH);
		} else {
			int groupX = x0, groupY = y0;
			for (int s = s0; s < s1; s++) {
				drawClipped(g, groupX + seatOffsetX, groupY + seatOffsetY,
						selImgW, selImgH);
				groupX += dx;
				groupY += dy;
			}
		}
	}

	void drawGroupRow(Graphics g, int groupCol, int s0, int s1, int x0, int y0,
			int dx, int dy) {
		// A highlighted row draws its image behind every seat; any other row restores the
		// background instead.
		PWImage i = imageFor(groupCol);

		if (i == null) {
			drawSeatRow(g, groupCol, s0, s1, x0, y0, dx, dy);
		} else {
			int groupX = x0, groupY = y0;
			for (int s = s0; s < s1; s++) {
				drawAt(g, groupX, groupY, i);
				groupX += dx;
				groupY += dy;
			}
		}
	}

	void drawSeatBlock(Graphics g, int groupCol, int s0, int s1, int x0,
			int y0, int dx, int dy) {
		int groupX = x0, groupY = y0;
		for (int s = s0; s < s1; s++) {
			drawSeat(g, groupX, groupY, s);
			groupX += dx;
			groupY += dy;
		}
	}

	void drawGroup(Graphics g, int groupCol) {
		int x0 = groupXs[groupCol], y0 = groupYs[groupCol], dx = cellW, dy = groupStepYs[groupCol];
		// Define a rectangle starting at the group starting point
		// and sweeping out rowsPerGroup * at slope groupStepYs[
		// groupCol]

		// Draw plain rows
		for (int row = groupCol * rowsPerGroup, last = row + rowsPerGroup, groupY = y0; row < last; row++, groupY += rowPitchY) {
			// Plain rows go first and highlighted rows second, because selection images overhang
			// the cell and must cover their neighbours, not be covered by them.
			if (!cellDrawn[row] && !isHighlighted(row)) {
				int first = row * seatsPerRow, limit = first + seatsPerRow;
				drawGroupRow(g, row, first, limit, x0, groupY, dx, dy);
				drawSeatBlock(g, row, first, limit, x0, groupY, dx, dy);
				cellDrawn[row] = true;
			}
		}
		// Draw selection rows (later appears to pop out in front of earlier)
		for (int row = groupCol * rowsPerGroup, last = row + rowsPerGroup, groupY = y0; row < last; row++, groupY += rowPitchY) {
			if (!cellDrawn[row] && isHighlighted(row)) {
				int first = row * seatsPerRow, limit = first + seatsPerRow;
				drawGroupRow(g, row, first, limit, x0, groupY, dx, dy);
				drawSeatBlock(g, row, first, limit, x0, groupY, dx, dy);
				cellDrawn[row] = true;
			}
		}
		groupDone[groupCol] = true;
	}

	void drawGroups(Graphics g) {
		for (int groupCol = 0; groupCol < groupCols; groupCol++) {
			drawGroup(g, groupCol);
		}
	}

	boolean isHidden(int index) {
		if (showAllStageSeats) {
			return false;
		}
		return moodOf(index) < 0;
	}

	void drawStage(Graphics g) {
		if (stageDrawn) {
			return;
		}
		stageDrawn = true;
		// Stage seats are the seat indexes from inHouseSeatCount up to totalSeatCount.
		int s0 = seating.inHouseSeatCount, s1 = seating.totalSeatCount;

		int visibleCount = 0;
		for (int i = s0; i < s1; i++) {
			if (!isHidden(i)) {
				visibleCount++;
			}
		}

		// Seats are centred by the visible count and the backdrop by the full count. On a 200-wide
		// stage with cellW 10, 6 seats and 4 visible, seats start at +80 and the backdrop at +70.
		int houseWidth = cellW * visibleCount, stageWidth = cellW * (s1 - s0), groupImgH = cellH;
		int dHouseX = stageW - houseWidth, dStageX = stageW - stageWidth, dY = stageH
				- groupImgH;

		// Center the visible seats and the row backdrop on the stage
		int x = stageMinX + dHouseX / 2, pieceX = stageMinX + dStageX / 2, y = stageMinY
				+ dY / 2;

		drawGroupRow(g, stageGroup, s0, s1, pieceX, y, cellW, 0);

		for (int i = s0; i < s1; i++) {
			if (!isHidden(i)) {
				drawSeat(g, x, y, i);
				x += cellW;
			}
		}

	}

	// Group and row label display --- control

	void updateLabels() {
		if (seatLabel != null) {
			seatLabel.setText(seatText());
		}
		if (rowLabel != null) {
			rowLabel.setText(rowText());
		}
	}

	String seatText() {
		// A default written first still only catches areas other than STANDING and ON_STAGE.
		switch (seating.areaFromGroup(group)) {
		default:
			return seating.formatSeat(whereText, seat);
		case SeatingC.STANDING:
			return whereStanding;
		case SeatingC.ON_STAGE:
			return whereOnStage;
		}
	}

	String rowText() {
		switch (seating.areaFromGroup(selectedGroup)) {
		default:
			return seating.formatRow(whereText, selectedGroup);
		case SeatingC.STANDING:
			return whereStanding;
		case SeatingC.ON_STAGE:
			return whereOnStage;
		}
	}

	// Draw an offscreen buffer only the parts that need to be updated
	void paintOffscreen(Graphics g) {
		// The background is drawn once per format; after that, only invalidated rows are painted
		// over it.
		if (!backgroundDrawn) {
			background.draw(g, 0, 0);
			backgroundDrawn = true;
		}

		paintContent(g);
	}

	// -- Produce an animation buffer --

	private void optimize(PWImage image) {
		if (image != null) {
			image.optimizeSpeed();
		}
	}

	void drawBuffered(Graphics g) {
		boolean firstTime = buffer == null;

		// The buffer is created once at imageW by imageH and is never resized.
		if (firstTime) {
			buffer = createImage(imageW, imageH);
			bufferGraphics = buffer.getGraphics();
			optimize(background);
			optimize(yourRowImage);
			optimize(yourselfImage);
			optimize(selectedImage);
			optimize(rolloverImage);
			optimize(mouseDownImage);
			for (int i = 0; i < moodCount; i++) {
				optimize(moodImages[i]);
			}
			optimize(emptyImage);
		}

		paintOffscreen(bufferGraphics);
		g.drawImage(buffer, 0, 0, null);
	}

	void repaintBuffered(Graphics g) {
		drawBuffered(g);
	}

	// Return the row under a point, the stage group, or -1
	int hitTest(int testX, int testY) {
		// Rows can be hit only when showSelRow is set; -1 coordinates never hit.
		if (testX >= 0 && testY >= 0 && showSelRow) {
			for (int col = 0; col < groupCols; col++) {
				int startX = groupXs[col];
				// groupXs ascend, so a point left of this group is left of every later group too.
				if (testX < startX)
					break;
				int dCol = (testX - startX) / cellW;
				// Past this group's seats, the point may still fall in a later group.
				if (dCol >= seatsPerRow)
					continue;// Past this group

				// In a slanted group, the top of the rows shifts by the step for each seat column.
				int startY = groupYs[col] + groupStepYs[col] * dCol;
				if (testY >= startY) {
					int row = (testY - startY) / rowPitchY;
					if (row < rowsPerGroup) {
						// dY < cellH leaves the gap between rows unhit.
						int dY = testY - (startY + row * rowPitchY);
						if (dY < cellH)
							return col * rowsPerGroup + row;
					}
				}
				// Within this group's columns but not on a row; only the stage test remains.
				break;
			}

			if (testX >= stageMinX && testX < stageMaxX && testY >= stageMinY
					&& testY < stageMaxY) {
				return stageGroup;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	void selectGroup(int row) {
		seating.setSelectedGroup(row);
	}

	void invalidateCell(int index) {
		// Checked first, because stageGroup may fall outside the row range.
		if (index == stageGroup) {
			// Stage seats are redrawn as a whole
			stageDrawn = false;
			return;
		}
		if (index < 0 || index >= numRows)
			return;
		cellDrawn[index] = false;

		// Group relationship of row
		int groupCol = index / rowsPerGroup;

		if (rowPitchY < cellH) {
			if (index > groupCol * rowsPerGroup
					&& (isHighlighted(index) || isHighlighted(index - 1)))
				cellDrawn[index - 1] = false;
			if (index < (groupCol + 1) * rowsPerGroup - 1
					&& (isHighlighted(index) || isHighlighted(index + 1)))
				cellDrawn[index + 1] = false;
		}
	}

	// Compute a current state of the hiliting
	void updateHover(int mX, int mY, boolean isPressed, boolean grabUpdate) {
		int hOld = hoverIndex;
		int h = hitTest(mX, mY);

		// Releasing over the grabbed row selects it
		if (grabUpdate && !isPressed && h == grabIndex) {
			selectGroup(grabIndex);
		}

		// Ungrab on release, redrawing the released row
		if (grabUpdate && !isPressed)
			invalidateCell(grabIndex);
		if (grabUpdate)
			grabIndex = isPressed ? h : -1;

		// While pressed, only the grabbed row is highlighted
		if (isPressed && h != grabIndex)
			h = -1;

		hoverIndex = h;

		// Redraw the grabbed row
		if (grabUpdate) {
			invalidateCell(grabIndex);
		}

		if (h != hOld) {
			// Redraw the old and new hover rows
			invalidateCell(hOld);
			invalidateCell(h);
		}

		// Draw if event or change
		if (grabUpdate || h != hOld)
			repaint();
	}

	void refreshSelection(SeatingCEvent e) {
		int oldSeat = seat;
		int oldGroup = group;
		int oldSelectedGroup = selectedGroup;

		seat = seating.getSeat();
		group = seating.getGroup();
		selectedGroup = seating.getSelectedGroup();

		// The own-row and own-seat images move with the seat, so both the old and the new row are
		// redrawn.
		if (seat != oldSeat) {
			invalidateCell(oldGroup);
			invalidateCell(group);
		}

		if (showSelRow) {
			if (selectedGroup != oldSelectedGroup) {
				invalidateCell(oldSelectedGroup);
				invalidateCell(selectedGroup);
			}
		}

		if (seat != oldSeat || showSelRow && selectedGroup != oldSelectedGroup) {
			updateLabels();
			repaint();
		}
	}

	protected void noteSeats(ArrayCEvent e) {
		int count = e.getCount();
		for (int i = 0; i < count; i++) {
			int index = e.getIndex(i);
			// Stage seats are redrawn together; a house seat maps to its row, so with 10 seats per
			// row, seat 37 is in row 3.
			if (index >= seating.inHouseSeatCount) {
				stageDrawn = false;
			} else {
				invalidateCell(index / seatsPerRow);
			}
		}
		// Repaints even when the event lists no seats.
		repaint();
	}

}
