/*
 * Draws a vertical list of moods taken from a SeatingC and lets the user pick one with the mouse,
 * which passes the choice back through setMood. Painting is lazy and runs in three stages, each
 * guarded by a flag: loadMoods copies the visible labels, doFormat lays out the rows and builds an
 * offscreen buffer, and paintMoods draws into that buffer. update redoes only the stages whose
 * flag is false and then copies the buffer to the screen. Mouse handlers and seatingChanged clear
 * flags and call repaint. Both the handlers and update lock on the shared msgQueue.
 */
package solvovio.apps.annotation;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

import solvovio.awt.MsgArea;
import solvovio.awt.PWImage;
import solvovio.parts.ArrayCEvent;
import solvovio.pod.MsgQueue;
import solvovio.util.ResourceManager;

class MoodCanvas extends Canvas implements SeatingCListener {
    /**
     * This capacity comes from the nMoods resource and sizes the label, index and image arrays, so
     * no more moods than this can appear.
     */
    int moodCount;
    int canvasWidth, canvasHeight;
    int itemHeight, selectX, selectY, colorX, colorY, textX, textY;
    PWImage image, selectImage;
    /**
     * These arrays are indexed by mood number, not by visible row.
     */
    PWImage[] upImages, downImages;
    Font font;
    Color textColor, rollColor;
    boolean passive;
    Dimension preferredSize;
    Image offscreenImage;
    Graphics offscreenGraphics;

    MsgQueue msgQueue;
    SeatingC seatingC;
    MsgArea msgArea;
    String[] moodLabels;
    /**
     * Maps each visible row to its mood number in seatingC. Only the first visibleCount entries
     * are valid.
     */
    int[] moodIndexes;
    int visibleCount;

    MediaTracker mediaTracker = new MediaTracker(this);

    boolean loaded, formatted, painted;

    int mouseX = -1;
    int mouseY = -1;
    boolean pressed;

    static final int NO_INDEX = -1;
    /**
     * Row indexes into the visible list, or NO_INDEX when the pointer is on no row or nothing is
     * pressed.
     */
    int hoverIndex, pressedIndex;
	/**
	 * Layout results that doFormat fills in and that paintMoods and indexAt read.
	 */
	int width, height, top, rowHeight;

    MoodCanvas(ResourceManager rm, MsgQueue msgQueue, SeatingC seatingC, MsgArea msgArea) {
        this.msgQueue = msgQueue;
        this.seatingC = seatingC;
        this.msgArea = msgArea;
        // The canvas registers as a listener before it is first shown, so events can arrive early;
        // seatingChanged then only clears flags and requests a repaint.
        seatingC.addSeatingCListener(this);

        font = rm.getFont("font", "Helvetica-9");
        textColor = rm.getColor("textColor", Color.black);
        rollColor = rm.getColor("rollColor", Color.white);
        canvasWidth = rm.getInt("sizeW");
        canvasHeight = rm.getInt("sizeH");
        itemHeight = rm.getInt("itemH");
        selectX = rm.getInt("selectX", 4);
        selectY = rm.getInt("selectY", 4);
        colorX = rm.getInt("colorX", 4);
        colorY = rm.getInt("colorY", 4);
        textX = rm.getInt("textX", 12);
        textY = rm.getInt("textY", 10);
        passive = rm.getBoolean("passive", false);
        image = rm.getImage("image");
        selectImage = rm.getImage("select");

        moodCount = rm.getInt("nMoods");
        moodLabels = new String[moodCount];
        moodIndexes = new int[moodCount];
        upImages = new PWImage[moodCount];
        downImages = new PWImage[moodCount];
        String base = rm.getString("colors");
        // Image names use a 1-based number: with a colors base of "m", i=0 gives "m1-u" and
        // "m1-d".
        for (int i = 0; i < moodCount; i++) {
            int k = i + 1;
            String upName = base + k + "-u";
            String downName = base + k + "-d";
            upImages[i] = rm.getFileImage(upName);
            downImages[i] = rm.getFileImage(downName);
        }

        preferredSize = new Dimension(canvasWidth, canvasHeight);
    }

    public Dimension minimumSize() {return preferredSize;}

    public Dimension preferredSize() {return preferredSize;}

    /**
     * paint goes through update, which covers the whole canvas from the offscreen buffer.
     */
    public void paint(Graphics g) {update(g);}

    public void update(Graphics g) {
        if (!isShowing()) return;

        synchronized (msgQueue) {
            // Blocks until every image registered with mediaTracker has loaded. An interrupt is
            // ignored and drawing goes on.
            try {mediaTracker.waitForAll();} catch (InterruptedException e) {}

            // The stages cascade: loading clears formatted and painted, and formatting clears
            // painted, so a reload always leads to a new layout and a full repaint.
            if (!loaded) loadMoods();

            if (!formatted) {
                doFormat(preferredSize);
			}

            if (!painted) paintMoods(offscreenGraphics);

			g.drawImage(offscreenImage, 0, 0, null);
        }
    }

    public boolean handleEvent(Event e) {
        if (!passive) {
            switch (e.id) {
            case Event.MOUSE_DOWN: return handleMouse(e, true, true);
            case Event.MOUSE_UP: return handleMouse(e, false, true);
            case Event.MOUSE_MOVE: return handleMouse(e, false, false);
            case Event.MOUSE_ENTER:
            // Enter and exit keep the current pressed state and never count as clicks.
            case Event.MOUSE_EXIT: return handleMouse(e, pressed, false);
            case Event.MOUSE_DRAG: return handleMouse(e, true, false);
            }
        }
        return super.handleEvent(e);
    }

    private boolean handleMouse(Event e, boolean pressed, boolean click) {
        synchronized (msgQueue) {
            mouseX = e.x;
            mouseY = e.y;
            this.pressed = pressed;

            // After an exit the pointer sits at (-1,-1), which indexAt maps to no row, so the
            // hover highlight is cleared.
            if (e.id == Event.MOUSE_EXIT) mouseX = mouseY = -1;

            // Before the first layout the position is only recorded.
            if (formatted) updateHover(mouseX, mouseY, pressed, click);
        }
        return true;
    }

    void loadMoods() {
        msgArea.setText(seatingC.getMoodsTitle());

        int moodCount = seatingC.getMoodCount();
        int moodStart = seatingC.getMoodStart();
        visibleCount = 0;
        // The local moodCount shadows the field, so the loop stops at whichever count is smaller.
        for (int i = 0; i < moodCount && i < this.moodCount; ++i) {
            String moodLabel = seatingC.getMoodLabel(i);
            // Because && binds tighter than ||, a mood shows when it has a non-empty label, or
            // when it is the start mood; an unlabelled start mood shows with empty text.
            if (moodLabel != null && moodLabel.length() != 0 || i == moodStart) {
                int index = visibleCount++;
                moodLabels[index] = moodLabel != null ? moodLabel : "";
                moodIndexes[index] = i;
            }
        }

        loaded = true;
        formatted = painted = false;
    }

    void doFormat(Dimension d) {
        width = d.width; height = d.height;
        offscreenImage = createImage(width, height);
        offscreenGraphics = offscreenImage.getGraphics();

        // spread the rows over the free space and center them vertically
		int totalItemHeight = itemHeight * visibleCount;
        int blankSpace = totalItemHeight < height ? height - totalItemHeight : 0;
        int itemSpacing = visibleCount > 0 ? blankSpace / visibleCount : 0;
        int allItemHeight = totalItemHeight + itemSpacing * (visibleCount - 1);
        int bestHeight = allItemHeight < height ? height - allItemHeight : 0;
		top = bestHeight / 2;
		rowHeight = itemHeight + itemSpacing;
        // Rows may have moved, so any hover or press from before is dropped.
        pressedIndex = hoverIndex = NO_INDEX;

        formatted = true; painted = false;
    }

    void paintMoods(Graphics g) {
        image.draw(g, 0, 0);

        int currentMood = seatingC.getMood();

        // A row is drawn pressed only while the pointer is still on the row where the press began.
        int activeIndex = hoverIndex == pressedIndex ? pressedIndex : NO_INDEX;

        // The local top shadows the field and steps down by rowHeight for each row.
        for (int index = 0, top = this.top; index < visibleCount; ++index, top += rowHeight) {
            String moodLabel = moodLabels[index];
            int moodNumber = moodIndexes[index];

            PWImage colorImage = index == activeIndex ? downImages[moodNumber] : upImages[moodNumber];
            // The select marker is drawn beside the row of the current mood.
            if (currentMood == moodNumber) selectImage.draw(g, selectX, top + selectY);
            colorImage.draw(g, colorX, top + colorY);
            g.setFont(font);
            g.setColor(index == hoverIndex ? rollColor : textColor);
            g.drawString(moodLabel, textX, top + textY);
        }

        painted = true;
	}

    void fillBox(Graphics g, int x1, int y1, int x2, int y2, Color c) {
        // Fills the area from (x1,y1) inclusive to (x2,y2) exclusive.
        g.setColor(c); g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    int indexAt(int x, int y) {
        // A row counts only within its first itemHeight pixels, so the gaps between rows give
        // NO_INDEX. With top 7, rowHeight 33 and itemHeight 20: y=50 gives offset 43, index 1 and
        // remainder 10, which is row 1; y=35 leaves remainder 28, which is a gap.
        if (x < 0 || y < top || x >= canvasWidth) return NO_INDEX;
		int offset = y - top;
		int index = offset / rowHeight;
        return index < visibleCount && (offset - index * rowHeight) < itemHeight ? index : NO_INDEX;
    }

    void chooseMood(int index) {seatingC.setMood(moodIndexes[index]);}

    void updateHover(int x, int y, boolean pressed, boolean click) {
        int oldHoverIndex = hoverIndex;
        int index = indexAt(x, y);
        // A mood is chosen only when the button is released on the row where it was pressed. This
        // check has to run before the next line resets pressedIndex.
        if (click && !pressed && index == pressedIndex && index != NO_INDEX) chooseMood(pressedIndex);
        if (click) pressedIndex = pressed ? index : NO_INDEX;
        // While the button is held, only the pressed row can show as hovered.
        if (pressed && index != pressedIndex) index = NO_INDEX;
        hoverIndex = index;
        if (click || index != oldHoverIndex) {
            painted = false; repaint();
        }
    }

    /**
     * CONFIG forces a full reload through the cascade, while MOOD only repaints to move the select
     * marker. Any other event returns without repainting.
     */
    public void seatingChanged(SeatingCEvent e) {
        switch (e.getId()) {
        case SeatingCEvent.CONFIG: loaded = false; break;
        case SeatingCEvent.MOOD: painted = false; break;
        default: return;
        }
        repaint();
    }

    public void arrayChanged(ArrayCEvent e) {}
}
