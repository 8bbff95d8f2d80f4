/*
 * A scrollable AWT list canvas that keeps MListItem rows in a growable array, stacks them
 * vertically by height and tracks the selection as a sorted array of row positions. Rows whose
 * getHeight returns zero or less use the list's default height, and every pixel offset is found by
 * summing heights from the top. handleEvent turns mouse and arrow-key input into select, deselect
 * and private truncation calls, which repaint affected rows and build LIST_SELECT, LIST_DESELECT
 * or ACTION_EVENT events. Those events are posted to the parent after the lock is released.
 * Inserting or deleting rows renumbers the selection, focus and anchor positions, then recomputes
 * the list height and scroll bounds.
 */
package solvovio.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import solvovio.util.ResourceManager;

public class MList extends ScrollCanvas {

    private static AWT awt = AWT.getAWT();

    /** Height of the list items
     *
     * @serial
     */
    private int itemHeight   = 20;

    /**
     * Total height of the list
     *
     * @serial
     */
    private int listHeight;

    /**
     * Current number of items
     *
     * @serial
     */
    private int itemCount;

    /**
     * List of items
     */
    private MListItem items[] = new MListItem[8];

    /**
     * Are multiple selections allowed?
     *
     * @serial
     */
    private boolean allowMultipleSelections = false;

    /**
     * Can items be deselected?
     * @serial
     */
    private boolean deselectable = false;

    /**
     * Should an action event be generated on select?
     *
     * @serial
     */
    private boolean actionOnSelect = false;

    /**
     * Number of currently selected items
     *
     * @serial
     */
    private int selectedCount;

    /**
     * List of currently selected indexes
     *
     * @serial
     */
    private int selectedIndexes[] = new int[8];

    /**
     * Selection background color
     *
     * @serial
     */
    private Color selectionBG;

    /** Selection foreground color
     */
    private Color selectionFG;

    /** Selection font
     *
     * @serial
     */
    private Font selectionFont;

    /** Background color
     *
     * @serial
     */
    private Color background;

    /**
     * Row under the mouse in multiple-selection mode; reset to -1 when that row is deselected,
     * dropped from the selection or deleted.
     */
    private int focusIndex = -1;

    /**
     * Anchor row of the current drag range; a shift-press uses lastSelectedIndex instead of the
     * pressed row.
     */
    private int dragStart;
    /**
     * Whether rows in the drag range are being selected (true) or deselected (false).
     */
    private boolean dragSelects;
    /**
     * Snapshot of the selection taken when a gesture starts; null between gestures, so the next
     * mouse event starts a new gesture.
     */
    private int dragBaseSelection[];
    private int dragBaseCount;
    /**
     * Row reached by the previous drag step, or -1 before the first step of a gesture.
     */
    private int lastDragIndex;
    /**
     * Row under the last press or drag, or -1 after release; repeated events over the same row are
     * skipped through it.
     */
    private int pressedIndex = -1;
    /**
     * Anchor for shift-click ranges.
     */
    private int lastSelectedIndex = -1;

    /** Cached selection image */
    private Color lastSelectionColor;
    /**
     * Cached fills are keyed by Color reference, not equals, so a distinct but equal Color object
     * rebuilds the image.
     */
    private Image selectionImage;
    /**
     * Starts as gray with no image; the first fill still builds an image because the null check
     * below the color test catches it.
     */
    private Color lastBackgroundColor = Color.gray;
    private Image backgroundImage;

    public MList() {
	this(false);
    }

    public MList(boolean actionOnSelect) {
	super();
	this.actionOnSelect = actionOnSelect;
	// Only the background selection color has a default; a null selectionFG or selectionFont makes
	// the getters fall back to the component's own values.
	this.selectionBG = Color.yellow;
    }

    public MList(ResourceManager resources) {
	super();
	Color bg = resources.getColor("bg");
	Color fg = resources.getColor("fg");
	// This setBackground is the override below, so the color goes to the background field read by
	// getRealBackground.
	if (bg != null) this.setBackground(bg);
	if (fg != null) this.setForeground(fg);

	Font font = resources.getFont("font");
	if (font != null) this.setFont(font);

	this.scrollerWidth =
	    resources.getInt("sbWidth", this.scrollerWidth);
	this.itemHeight =
	    resources.getInt("itemHeight", this.itemHeight);
	this.selectionBG =
	    resources.getColor("selectionBG", Color.yellow);
	this.selectionFG =
	    resources.getColor("selectionFG");
	this.selectionFont =
	    resources.getFont("selectionFont");
	this.actionOnSelect =
	    resources.getBoolean("actionOnSelect", this.actionOnSelect);
	this.allowMultipleSelections =
	    resources.getBoolean("allowMultipleSelections",
				 this.allowMultipleSelections);
	// Scroll line increment equals the default row height, so one scroll step moves by one
	// default-height row.
	this.setLineIncrement(this.itemHeight);
    }

    /**
     * Returns the selection background only when selected is true and one is set; otherwise
     * getRealBackground.
     */
    public Color getBackground(boolean selected) {

	Color bg = selected ? this.selectionBG : null;

	if (bg != null)
	    return bg;

	return this.getRealBackground();
    }

    /**
     * getForeground and getFont below follow the same fallback: the selection value when selected
     * and non-null, else the component's own.
     */
    public Color getForeground(boolean selected) {

	Color fg = selected ? this.selectionFG : null;

	if (fg != null)
	    return fg;

	return this.getForeground();
    }

    public Font getFont(boolean selected) {

	Font ft = selected ? this.selectionFont : null;

	if (ft != null)
	    return ft;

	return this.getFont();
    }

    public void setColorAndFont(Graphics g, boolean selected) {
	g.setColor(this.getForeground(selected));
	g.setFont(this.getFont(selected));
    }

    public boolean allowsMultipleSelections()
    {
      return allowMultipleSelections;
    }

    /**
     * Set whether multiple selections are allowed.
     *
     * If multiple selections are not allowed, and the current selection
     * has more than one item selected, the extra items are removed from
     * the selection.
     */
    public void setMultipleSelections(boolean val)
    {
	Event evt = null;
	// The event is built under the lock but posted after it, so parent handlers run without
	// holding this list's monitor.
	synchronized (this) {
	    allowMultipleSelections = val;
	    if (!val)
		evt = truncateSelection(1);
	}
	postEventToParent(evt);
    }

    public void setDeselectable(boolean val)
    {
	deselectable = val;
    }

    public synchronized void setBackground(Color val)
    {
      background = val;
    }

    // get the non-default (ie. solid) background, if one was specified
    public synchronized Color getRealBackground() {
      if (background == null)
	return getBackground();
      return background;
    }

    /**
     * Set the default height of items.
     *
     * The specified height will be applied to subsequent layout and
     * invalidation operations.
     */
    public synchronized void setItemHeight(int val)
    {
	// An unchanged value returns early; otherwise the scroll step, cached height and display
	// bounds follow the new default.
	if (val != itemHeight)
	    {
	      itemHeight = val;
	      setLineIncrement(val);
	      listHeight = calcListHeight();
	      setDisplayBounds(0, listHeight);
	      if (itemCount > 0)
		displayChanged();
	    }
    }

    /**
     * Get the default (current) height of an item.
     *
     * Note that if the current selection is a single item with a
     * non-default height, that height is returned.
     */
    public int getItemHeight()
    {
	// With exactly one row selected and that row having its own positive height, that height wins
	// over the default.
	MListItem item = getSelectedItem();
	if (item != null) {
	    int itemHeight = item.getHeight();
	    if (itemHeight > 0)
		return itemHeight;
	}
	return this.itemHeight;
    }

    /**
     * Get the height of an item at a given position
     */
    public int getItemHeight(int pos)
    {
	// Positions at or past itemCount get the default height; pos must not be negative.
	if (pos >= this.itemCount) return this.itemHeight;
	int height = items[pos].getHeight();
	return (height > 0) ? height : itemHeight;
    }

    /**
     * Compute the height of the entire list.
     */
    public int calcListHeight()
    {
      // Example: heights 30, 0 and 15 with default 20 sum to 30 + 20 + 15 = 65.
      int nItems = itemCount;
      int height = 0;

      for (int i = 0; i < nItems; i++) {
	int itemHeight = this.items[i].getHeight();
	if (itemHeight > 0)
	  height += itemHeight;
	else
	  height += this.itemHeight;
      }

      return height;
    }

    /**
     * Returns the top y of row pos by summing the heights of rows 0 to pos-1; with heights 30, 0,
     * 15 and default 20, pos 2 gives 50.
     */
    public int calcHeightOffset(int pos)
    {
      int height = 0;
      for (int i = 0; i < pos; i++) {
	int itemHeight = this.items[i].getHeight();
	if (itemHeight > 0)
	  height += itemHeight;
	else
	  height += this.itemHeight;
      }
      return height;
    }

    /**
     * Walks rows adding heights until offset falls below the running sum. With heights 30, 20, 15,
     * offset 45 passes 30 and stops at sum 50, giving row 1. Negative offsets give 0, and offsets
     * past the end clamp to the last row (0 for an empty list).
     */
    public int findItemAtOffset( int offset )
    {
	int pos = 0;
	int sum = 0;
	while ( pos < itemCount )
	    {
	    MListItem item = items[pos];
	    int height = 0;
	    if ( item != null ) height = item.getHeight();
	    if ( height <= 0 ) height = itemHeight;
	    sum += height;
	    if ( offset < sum ) return pos;
	    pos++;
	    }
	return Math.max( 0, itemCount - 1 );
    }

    /**
     * Return the item at a given position
     */
    public synchronized MListItem getItem(int pos)
    {
	if (pos < 0 || pos >= this.itemCount)
	  throw new ArrayIndexOutOfBoundsException();
	return items[pos];
    }

    /**
     * Determine the number of items in the list
     */
    public int countItems()
    {
	return this.itemCount;
    }

    /**
     * Determine whether a specific item is selected
     */
    public synchronized boolean isSelected(int pos)
    {
      return findSelectedPosition(pos, true) >= 0;
    }

    /**
     * Get the index of the selected item, or -1 unless exactly one
     * item is selected.
     */
    public synchronized int getSelectedIndex()
    {
      return selectedCount == 1 ? selectedIndexes[0] : -1;
    }

    /**
     * Get a list of all selected indexes
     */
    public synchronized int[] getSelectedIndexes()
    {
        int indexes[] = new int[selectedCount];
	if (selectedCount != 0)
	    System.arraycopy(this.selectedIndexes, 0, indexes, 0,
			     selectedCount);
	return indexes;
    }

    /**
     * Get the selected item, or null if zero or multiple items are selected
     */
    public synchronized MListItem getSelectedItem()
    {
      return selectedCount == 1 ? items[selectedIndexes[0]] : null;
    }

    /**
     * Get the complete list of selected items.
     *
     * An array of select items is returned.
     */
    public synchronized MListItem[] getSelectedItems()
    {
      MListItem items[] = new MListItem[selectedCount];
      for (int i = 0; i < selectedCount; i++)
	items[i] = this.items[selectedIndexes[i]];
      return items;
    }

    //
    // Selection list operations
    //

    /** Send change event on range of list position */
    private void invalidateItem(int pos)
    {
      int firstY = calcHeightOffset(pos);
      displayChanged(firstY, firstY + getItemHeight(pos));
    }

    /**
     * Find an index in the sorted selected position list.
     *
     * If 'find' is true, the return value is the position of the item
     * in the selection list, or -1 if it is not selected. If 'find' is
     * false, the return value is the position at which the item would
     * be inserted, or -1 if it is already selected.
     */
    private int findSelectedPosition(int target, boolean find)
    {
      int index = 0;
      int count = selectedCount;
      while (index != count)
      {
	int mid = (index + count) / 2;
	if (selectedIndexes[mid] > target)
	  count = mid;
	else if (selectedIndexes[mid] == target)
	{
	  index = mid;
	  return find ? index : -1;
	}
	else
	  index = mid + 1;
      }
      return find ? -1 : index;
    }

    /**
     * Select an item
     *
     * This adds an item to the selection (replacing the current selection
     * if multiple selections are not allowed), sends a change event, and
     * sends a LIST_SELECT event.
     */
    public void select(int pos)
    {
	if (pos < 0) {				// deselect all
	    deselectAll();
	    return;
	}
	Event event = null;
	synchronized (this) {
	    if (pos >= this.itemCount)
		throw new IllegalArgumentException();
	    // With nothing selected, the newly selected row becomes the shift-click anchor.
	    if (this.selectedCount < 1)
		this.lastSelectedIndex = pos;
	    int target = findSelectedPosition(pos, false);
	    // Selecting an already selected row changes nothing and posts no event.
	    if (target < 0)
		return;
	    if (this.selectedCount == 0 || this.allowMultipleSelections) {
		int indexes[] = this.selectedIndexes;
		// When full, the array doubles and the prefix is copied; the shift of the tail below reads
		// from the old array, so it works whether or not a new array was made.
		if (this.selectedCount == indexes.length) {
		    this.selectedIndexes = new int[2 * this.selectedCount];
		    if (target != 0)
			System.arraycopy(indexes, 0, this.selectedIndexes, 0, target);
		}
		if (target < this.selectedCount)
		    System.arraycopy(indexes, target, this.selectedIndexes,
				     target + 1, this.selectedCount - target);
		this.selectedIndexes[target] = pos;
		++this.selectedCount;
	    } else {
		// Single-selection mode with one row already selected: that row is replaced in place and
		// repainted.
		int item = this.selectedIndexes[0];
		this.selectedIndexes[0] = pos;
		if (this.focusIndex == item)
		    this.focusIndex = -1;
		invalidateItem(item);
	    }
	    invalidateItem(pos);
	    selectionChanged();
	    event = new Event(this, Event.LIST_SELECT, items[pos]);
	}
	postEventToParent(event);
    }

    /**
     * Deselect an item
     */
    public void deselect(int pos)
    {
	Event event = null;
	synchronized (this) {
	    if (pos < 0 || pos >= this.itemCount)
		throw new IllegalArgumentException();
	    if (this.focusIndex == pos)
		this.focusIndex = -1;
	    int target = findSelectedPosition(pos, true);
	    // Deselecting a row that is not selected posts no event, but still clears focus if it was
	    // on that row.
	    if (target >= 0) {
		--this.selectedCount;
		if (target != this.selectedCount)
		    System.arraycopy(this.selectedIndexes, target + 1,
				     this.selectedIndexes, target,
				     this.selectedCount - target);
		invalidateItem(pos);
		selectionChanged();
		event = new Event(this, Event.LIST_DESELECT, items[pos]);
	    }
	}
	postEventToParent(event);
    }

    /**
     * Deselect all items.
     *
     * Generates a LIST_DESELECT event with arg set to null if anything
     * was selected.
     */
    public void deselectAll()
    {
	Event event;
	synchronized (this) {
	    event = truncateSelection(0);
	}
	postEventToParent(event);
    }

    public void makeVisible(int index) throws IllegalArgumentException
    {
	if (index < 0 || index >= this.itemCount)
	    throw new IllegalArgumentException("Pos out of range: " + index);
	// A list with no height, such as one not yet laid out, cannot scroll and is left alone.
	int height = size().height;
	if (height <= 0)
	  return;
	int itemHeight = this.getItemHeight(index);
	int itemTop = calcHeightOffset(index);
	// Despite its name this is the bottom edge of the view. Example: view height 100 at
	// scrollPoint 0, row top 120 and height 20: 120 > 100 - 20, so the list scrolls to 40, showing
	// 40 to 140.
	int itemBottom = this.scrollPoint + height;
	if (itemTop < this.scrollPoint)
	  this.scrollTo(itemTop);
	else if (itemTop > itemBottom - itemHeight)
	  this.scrollTo(itemTop - height + itemHeight);
    }

    /** Truncate any selection entries over the specified target count */
    private Event truncateSelection(int target)
    {
	int count = this.selectedCount;
	if (count <= target)
	    return null;
	this.selectedCount = target;
	this.focusIndex = -1;
	for (int i = target; i < count; ++i)
	    invalidateItem(this.selectedIndexes[i]);
	selectionChanged();
	return new Event(this, Event.LIST_DESELECT, null);
    }

    /** Change selection to a single item, if necessary */
    private Event selectOnly(int pos)
    {
	// If pos is not selected, the whole selection is cleared and pos is not added; the drag range
	// applied afterwards in handleEvent selects it.
	int target = findSelectedPosition(pos, true);
	if (target < 0)
	    return truncateSelection(0);
	if (this.selectedCount == 1)
	    return null;
	for (int i = 0; i < this.selectedCount; ++i)
	    if (this.selectedIndexes[i] != pos)
		invalidateItem(this.selectedIndexes[i]);
	this.selectedIndexes[0] = pos;
	this.selectedCount = 1;
	if (this.focusIndex != pos)
	    this.focusIndex = -1;
	selectionChanged();
	return new Event(this, Event.LIST_DESELECT, null);
    }


    /**
     * enable and disable repaint only on an actual state change, because the background switches
     * between the real color and gray.
     */
    public synchronized void enable()
    {
	if (!this.isEnabled())
	  {
	    super.enable();
	    displayChanged();
	  }
    }

    public synchronized void disable()
    {
	if (this.isEnabled())
	  {
	    super.disable();
	    displayChanged();
	  }
    }

    /**
     * Hook for subclasses, called while holding the lock after every selection change.
     */
    protected void selectionChanged()
    {
    }

    private void postEventToParent(Event event)
    {
	// A null event means nothing changed; without a parent the event is dropped.
	if (event == null)
	    return;
	Component parent = getParent();
	if (parent != null)
	    parent.postEvent(event);
    }

    public boolean handleEvent(Event evt)
    {
	Event more = null;

	synchronized (this) {
	    // A disabled list skips this block and returns true, so it consumes every event.
	    if (this.isEnabled()) {
		if (evt.target == this
		    && (evt.id == Event.MOUSE_DOWN
			|| evt.id == Event.MOUSE_DRAG
			|| evt.id == Event.MOUSE_UP)) {
		    if (this.itemCount == 0)
			return true;
		    int target =
			findItemAtOffset(evt.y + this.getScrollPoint());
		    if (this.allowMultipleSelections) {
			// A new gesture starts on a press over a row other than pressedIndex, or on any event
			// after release, when no snapshot exists.
			if (target != this.pressedIndex
			    && (evt.id == Event.MOUSE_DOWN
				|| this.dragBaseSelection == null)) {
			    boolean shiftKey = evt.shiftDown();
			    boolean cntlKey = evt.controlDown();
			    // Plain click collapses the selection to the clicked row; shift collapses it to
			    // the anchor; control keeps the selection unchanged.
			    if (!shiftKey && !cntlKey)
				more = selectOnly(target);
			    else if (shiftKey && this.selectedCount != 0)
				more = selectOnly(this.lastSelectedIndex);
			    this.dragBaseCount = this.selectedCount;
			    if (this.dragBaseCount != 0) {
				this.dragBaseSelection =
				    new int[this.dragBaseCount];
				System.arraycopy(this.selectedIndexes, 0,
						 this.dragBaseSelection, 0,
						 this.dragBaseCount);
			    } else {
				// With an empty selection the live array stands in for the snapshot, since
				// dragBaseCount 0 means it is never read.
				this.dragBaseSelection = this.selectedIndexes;
			    }
			    this.dragStart =
				shiftKey ? this.lastSelectedIndex : target;
			    // Control on a selected row starts a deselecting drag; every other case selects.
			    this.dragSelects =
				!cntlKey
				|| findSelectedPosition(target, true) < 0;
			    this.lastDragIndex = -1;
			    // Shift alone keeps the previous anchor so repeated shift-clicks extend from the
			    // same row.
			    if (!shiftKey || cntlKey)
				this.lastSelectedIndex = target;
			}
			this.focusIndex = target;
			if (target != this.lastDragIndex) {
			    applyDragRange(this.dragBaseSelection,
					   this.dragBaseCount,
					   this.dragStart, target,
					   this.dragSelects,
					   this.lastDragIndex);
			    this.lastDragIndex = target;
			}
			if (evt.id == Event.MOUSE_UP) {
			    this.dragBaseSelection = null;
			    this.pressedIndex = -1;
			} else {
			    this.pressedIndex = target;
			}
		    } else {	// allowMultipleSelections == false
			// In single mode a double click, or a release when actionOnSelect is set, selects the
			// row and also emits ACTION_EVENT.
			if (((evt.id == Event.MOUSE_DOWN && evt.clickCount>1)
			     || (evt.id == Event.MOUSE_UP && this.actionOnSelect))) {
			    select(target);
			    this.pressedIndex = target;
			    more = new Event(evt.target, evt.when,
					     Event.ACTION_EVENT,
					     evt.x, evt.y, evt.key,
					     evt.modifiers, evt.arg);
			} else if (evt.id == Event.MOUSE_DOWN
				   && this.pressedIndex != target) {
			    // A press on an already selected row toggles it off only when deselectable is set.
			    if (this.deselectable
				&& findSelectedPosition(target, true) >= 0) {
				deselect(target);
				this.pressedIndex = target;
			    } else {
				select(target);
				this.pressedIndex = target;
			    }
			} else if (evt.id == Event.MOUSE_UP) {
			    this.pressedIndex = -1;
			} else if (evt.id == Event.MOUSE_DRAG
				   && this.pressedIndex != target) {
			    select(target);
			    this.pressedIndex = target;
			}
		    }
		} else if (!this.allowMultipleSelections
			   && (evt.id == Event.KEY_PRESS
			       || evt.id == Event.KEY_ACTION)) {
		    switch (evt.key) {
		    case Event.DOWN:
			more = moveSelection(evt, 1);
			break;
		    case Event.UP:
			more = moveSelection(evt, -1);
			break;
		    }
		} else {
		    return super.handleEvent(evt);
		}
	    }
	}

	postEventToParent(more);
	return true;
    }

    private Event moveSelection(Event evt, int delta)
    {
	// Moves only when exactly one row is selected and stops at either end; with row 3 selected and
	// delta -1, row 2 is selected.
	int target = getSelectedIndex();
	if (target < 0)
	    return null;
	target += delta;
	if (target < 0 || target >= this.itemCount)
	    return null;
	select(target);
	if (this.actionOnSelect)
	    return new Event(evt.target, evt.when, Event.ACTION_EVENT,
			     evt.x, evt.y, evt.key, evt.modifiers, evt.arg);
	return null;
    }

    /**
     * Applies the range between start and end on top of the base snapshot, a sorted array of count
     * rows.
     */
    private void applyDragRange(int base[], int count, int start, int end,
				boolean select, int lastdrag)
    {
	// Rows the previous step covered but the new range does not are restored to their base state.
	// Example: start 2, lastdrag 6, end 4 gives rows 5 to 6, which are deselected unless they were
	// in base, before rows 2 to 4 are selected.
	if (lastdrag >= 0
	    && ((lastdrag < start && lastdrag < end)
		|| (lastdrag > start && lastdrag > end))) {
	    int ldMin;
	    int ldMax;
	    if (lastdrag < start) {
		ldMin = lastdrag;
		ldMax = (start < end ? start : end) - 1;
	    } else {
		ldMin = (start > end ? start : end) + 1;
		ldMax = lastdrag;
	    }
	    // bIdx advances through the sorted base alongside i, so each base entry is scanned once.
	    for (int bIdx = 0, i = ldMin; i <= ldMax; ++i) {
		while (bIdx < count && base[bIdx] < i)
		    ++bIdx;
		boolean initSel = bIdx < count && base[bIdx] == i;
		if (select) {
		    if (!initSel)
			deselect(i);
		} else {
		    if (initSel)
			select(i);
		}
	    }
	}
	if (end < start) {
	    int tmp = start;
	    start = end;
	    end = tmp;
	}
	// Each select or deselect call here posts its own event to the parent.
	for (int i = start; i <= end; ++i) {
	    if (select)
		select(i);
	    else
		deselect(i);
	}
    }

    public synchronized void addItem(MListItem item, int pos)
    {
	// A negative position appends; a position equal to itemCount also appends.
	if (pos < 0)				// append case
	    pos = this.itemCount;
	else if (pos > this.itemCount)
	    throw new IllegalArgumentException();
	MListItem items[] = this.items;
	// Doubling plus copying the prefix leaves room at pos; the tail shift below then reads from
	// the old array.
	if (this.itemCount == items.length) {
	    this.items = new MListItem[2 * this.itemCount];
	    if (pos != 0)
		System.arraycopy(items, 0, this.items, 0, pos);
	}
	if (pos < this.itemCount)
	    System.arraycopy(items, pos, this.items, pos + 1, this.itemCount - pos);
	this.items[pos] = item;
	++this.itemCount;
	// Insertion changed number of each selected item after insertion point
	int selectedCount = this.selectedCount;
	int selected[] = this.selectedIndexes;
	// Adding one to every position at or after the insertion point keeps the order sorted;
	// selection {1, 4} with an insert at 2 becomes {1, 5}.
	for (int i = 0; i < selectedCount; ++i)
	    if (selected[i] >= pos)
		++selected[i];
	if (this.focusIndex >= pos)
	    ++this.focusIndex;
	if (this.lastSelectedIndex >= pos)
	    ++this.lastSelectedIndex;

	this.listHeight = this.calcListHeight();
	setDisplayBounds(0, this.listHeight);
	displayChanged();
    }

    /**
     * Removes the inclusive range start to end; end must be a valid row and start non-negative.
     */
    public synchronized void delItems(int start, int end)
    {
	if (start < 0 || end >= this.itemCount)
	    throw new IllegalArgumentException();
	if (start > end)
	    return;
	if (end + 1 < this.itemCount)
	    System.arraycopy(this.items, end + 1, this.items, start, this.itemCount - end - 1);
	// Nulls the vacated slots at the end while decrementing itemCount by the number of removed
	// rows.
	for (int i = start; i <= end; ++i)
	    this.items[--this.itemCount] = null;
	// Renumbering of selected indexes is now necessary
	int selectedCount = this.selectedCount;
	int selected[] = this.selectedIndexes;
	int j = 0;
	// Compacts in place: rows before start keep their number, rows after end drop by the range
	// size, and rows inside are lost. With a delete of 1 to 2, selection {0, 2, 4} becomes {0, 3}.
	for (int i = 0; i < selectedCount; ++i)
	    if (selected[i] < start)
		++j;
	    else if (selected[i] > end)
		selected[j++] = selected[i] - (end + 1 - start);
	this.selectedCount = j;
	if (this.focusIndex >= start)
	    this.focusIndex = this.focusIndex <= end ? -1 : this.focusIndex - (end + 1 - start);
	if (this.lastSelectedIndex >= start)
	    this.lastSelectedIndex = this.lastSelectedIndex <= end ? Math.min(0, this.itemCount - 1) : this.lastSelectedIndex - (end + 1 - start);
	this.listHeight = this.calcListHeight();
	setDisplayBounds(0, this.listHeight);
	displayChanged();
    }

    public synchronized void clear()
    {
	if (this.itemCount == 0)
	    return;
	for (int i = 0; i < this.itemCount; ++i)
	    this.items[i] = null;
	// Repaints the old extent before listHeight is zeroed below.
	displayChanged(0, this.listHeight);
	this.selectedCount = 0;
	this.itemCount = 0;
	this.listHeight = 0;
	this.focusIndex = -1;
	this.lastSelectedIndex = -1;
	setDisplayBounds(0, 0);
    }

    public synchronized void replaceItem(MListItem item, int pos)
    {
	if (pos < 0 || pos >= this.itemCount)
	    throw new IllegalArgumentException();
	// The same reference is a no-op. Otherwise only the row's current extent is repainted, and
	// listHeight is not recomputed here.
	if (this.items[pos] == item)
	    return;
	this.items[pos] = item;
	invalidateItem(pos);
    }

    public synchronized void itemChanged(MListItem item)
    {
	// Matches by reference and handles only the first match.
	for (int i = 0; i < this.itemCount; ++i)
	    if (this.items[i] == item) {
		invalidateItem(i);
		return;
	    }
    }

    public synchronized void itemChanged(int which)
    {
	if (which < 0 || which >= this.itemCount)
	    throw new IllegalArgumentException();
	invalidateItem(which);
    }

    public synchronized void itemHeightChanged(int which)
    {
	if (which < 0 || which >= this.itemCount)
	    throw new IllegalArgumentException();
	// Repaints from the row's top to the old list end, since every row below it shifts.
	displayChanged(calcHeightOffset(which), this.listHeight);
	this.listHeight = calcListHeight();
	setDisplayBounds(0, this.listHeight);
    }

    public synchronized void itemHeightChanged(MListItem item)
    {
	for (int i = 0; i < this.itemCount; ++i)
	    if (this.items[i] == item) {
		itemHeightChanged(i);
		return;
	    }
    }

    public synchronized void itemsChanged(int start, int end)
    {
	if (start > end || start < 0 || end >= this.itemCount)
	    throw new IllegalArgumentException();
	// Repaints rows start through end inclusive.
	displayChanged(calcHeightOffset(start),
		       calcHeightOffset(end) + getItemHeight(end));
    }

    
    /**
     * Paint the list.
     *
     * fill selections and background, then paint the items.
     */
    protected void paint(Graphics g, int x, int y, int width, int height)
    {
      // The rectangle is in list coordinates, compared directly against row offsets.
      if (width <= 0 || height <= 0)
	return;

      fillBackground(g, x, y, width, height);

      // An empty list gives endidx -1, so neither loop below runs.
      int index = findItemAtOffset(Math.max(y, 0));
      int endidx = Math.min(findItemAtOffset(y + height - 1),
			    this.itemCount - 1);

      // The selection is sorted, so the scan skips rows above the area and stops at the first row
      // below it; each band is clipped to the rectangle.
      for (int idx = 0; idx < this.selectedCount; ++idx) {
	int cur = this.selectedIndexes[idx];
	if (cur > endidx)
	    break;
	if (cur < index)
	  continue;
	int top = calcHeightOffset(cur);
	int bot = Math.min(top + getItemHeight(cur), y + height);
	if (top < y)
	  top = y;
	fillSelection(g, x, top, width, bot - top);
      }

      int top = calcHeightOffset(index);
      // Items are painted over the background and selection bands; null slots are skipped but
      // still take up the default height.
      for (int i = index; i <= endidx; ++i) {
	if (this.items[i] != null)
	    this.items[i].paint(g, top, width,
				findSelectedPosition(i, true) >= 0, this);
	top += getItemHeight(i);
      }
    }

    protected void fillBackground(Graphics g, int x, int y, int width, int height)
    {
	// A disabled list paints gray regardless of its configured background.
	fillBackground(g, x, y, width, height,
		       this.isEnabled() ? this.getRealBackground() : Color.gray);
    }
    
    protected void fillSelection(Graphics g, int x, int y, int width, int height)
    {
	fillSelection(g, x, y, width, height, this.selectionBG);
    }

    /**
     * Fill a selection or background.
     *
     * fill a rectangle in the list with a selection or background image, depending
     * on the value of 'selected'.
     */
    public void fill(Graphics g, int x, int y, int width, int height, boolean selected)
    {
      if (selected)
	fillSelection(g, x, y, width, height);
      else
	fillBackground(g, x, y, width, height);
    }

    public void fillSelection(Graphics g, int x, int y, int width, int height, Color bg)
    {
      // The image is rebuilt only when a different Color object is passed, so repeated fills with
      // the same color reuse one image.
      if (this.lastSelectionColor != bg) {
	this.selectionImage = null;
	this.lastSelectionColor = bg;
      }

      if (this.selectionImage == null) {
	this.selectionImage = awt.imageFromColor(bg);
      }

      awt.fillWithImage(g, this.selectionImage, x, y, width, height);
    }

    public void fillBackground(Graphics g, int x, int y, int width, int height, Color bg)
    {
      if (this.lastBackgroundColor != bg) {
	this.backgroundImage = null;
	this.lastBackgroundColor = bg;
      }

      if (this.backgroundImage == null) {
	this.backgroundImage = awt.imageFromColor(bg);
      }

      awt.fillWithImage(g, this.backgroundImage, x, y, width, height);
    }
}
