/*
 * Keeps a local copy of a list of string items, each paired with a DistObject and a selection
 * flag, stored in three parallel arrays that always grow together. Mutators that take a
 * ListCListener change local state and then send an event to every registered listener except the
 * one passed in, so the listener that caused a change does not hear about it again. The RPC side
 * is reached through a SharedListClient built with this object, and connection and
 * shared-selection state are read from its fields. Selection is tracked as a count plus, in single
 * mode, the last selected index.
 */
package solvovio.parts;

import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.util.List;

public class ListC implements DistObject {
    /**
     * Built with a reference to this list; rpcImplementation returns it and rpcDisconnect forwards
     * to it.
     */
    SharedListClient rpcImpl = new SharedListClient(this);

    // items
    int itemCount;
    /**
     * Only the first itemCount slots of items, data and selected are in use, and insertItem
     * reallocates all three together.
     */
    String[] items;
    DistObject[] data;
    boolean[] selected;
    int selectedCount;

    /**
     * In single mode at most one flag in selected is set and lastSelected names it; in multiple
     * mode lastSelected is still updated, but getSelectedIndex scans instead.
     */
    boolean multipleMode = false;

    int lastSelected;

    /**
     * Shifted by inserts and removals so that it keeps pointing at the same item.
     */
    int visibleIndex;

    // listener
    List listeners = List.empty;

    public String toString() {
        // Shifting left by one and then unsigned-right by one clears the sign bit, so the hex hash
        // never has a minus sign.
        return "ListC@" + Integer.toString(hashCode()<<1>>>1, 16);
    }

    // listeners
    public synchronized void addListCListener(ListCListener listener) {
        // The result of addNewElement is stored back into the field; the fire methods read the
        // field once into a local before they iterate.
        listeners = listeners.addNewElement(listener);
    }

    public synchronized void removeListCListener(ListCListener listener) {
        listeners = listeners.removeElement(listener);
    }

    /**
     * Returns true as soon as any registered listener differs from the given one, so no event
     * object is built when the originator is the only listener or there are none.
     */
    boolean hasOtherListeners(ListCListener listener) {
        List l = listeners;
        int n = l.size();
        for (int i = 0; i < n; ++i) {
            Object other = l.elementAt(i);
            if (other != listener) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null listener excludes nobody, which is how select and deselect reach every listener.
     */
    void dispatchEvent(ListCListener listener, ListCEvent event) {
        List l = listeners;
        int n = l.size();
        for (int i = 0; i < n; ++i) {
            Object other = l.elementAt(i);
            if (other != listener) {
                event.deliver(other);
            }
        }
    }

    void fireIdEvent(ListCListener listener, int id) {
        if (hasOtherListeners(listener)) {
            dispatchEvent(listener, new ListCEvent(this, id));
        }
    }

    void fireIndexEvent(ListCListener listener, int id, int index) {
        if (hasOtherListeners(listener)) {
            dispatchEvent(listener, new ListCEvent(this, id, index));
        }
    }

    void fireItemEvent(ListCListener listener, int id, int index, String item,
        DistObject data) {
        if (hasOtherListeners(listener)) {
            dispatchEvent(listener, new ListCEvent(this, id, index, item, data));
        }
    }

    void fireRangeEvent(ListCListener listener, int id, int index, int count,
        String[] items, DistObject[] data) {
        if (hasOtherListeners(listener)) {
            dispatchEvent(listener, new ListCEvent(this, id, index, count, items,
                data));
        }
    }

    // rpc

    public DOImplementation rpcImplementation() {
        return rpcImpl;
    }

    public void rpcDisconnect() {
        rpcImpl.rpcDisconnect();
    }

    /**
     * Throws instead of returning false, so the false and null fallbacks in the getters below are
     * never reached for a bad index.
     */
    boolean checkIndex(int i) {
        if (i >= 0 && i < itemCount) {
            return true;
        }
        throw new IndexOutOfBoundsException("ListC index out of bounds");
    }

    public boolean isConnected() {
        if (rpcImpl.proxy == null) {
            return false;
        }
        return true;
    }

    public boolean isSharedSelection() {
        return rpcImpl.sharedSelActive;
    }

    public boolean isMultipleMode() {
        return multipleMode;
    }

    public int getItemCount() {
        return itemCount;
    }

    public String getItem(int i) {
        if (checkIndex(i)) {
            return items[i];
        }
        return null;
    }

    public DistObject getData(int i) {
        if (checkIndex(i)) {
            return data[i];
        }
        return null;
    }

    public int indexOfData(DistObject data) {
        for (int i = 0; i < itemCount; ++i) {
            if (this.data[i] == data) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSelected(int i) {
        if (checkIndex(i)) {
            return selected[i];
        }
        return false;
    }

    /**
     * Returns -1 unless exactly one item is selected; single mode answers from lastSelected, while
     * multiple mode finds the one set flag by scanning.
     */
    public int getSelectedIndex() {
        if (selectedCount != 1) {
            return -1;
        }
        if (!multipleMode) {
            return lastSelected;
        }
        for (int sel = 0; sel < itemCount; ++sel) {
            if (selected[sel]) {
                return sel;
            }
        }
        return -1;
    }

    public String getSelectedItem() {
        int sel = getSelectedIndex();

        if (sel < 0) {
            return null;
        }
        return getItem(sel);
    }

    public DistObject getSelectedData() {
        int sel = getSelectedIndex();

        if (sel < 0) {
            return null;
        }
        return getData(sel);
    }

    public int[] getSelectedIndexes() {
        // Sized by selectedCount, so it relies on that count matching the number of set flags.
        int[] indexes = new int[selectedCount];
        int j = 0;

        for (int i = 0; i < itemCount; ++i) {
            if (selected[i]) {
                indexes[j++] = i;
            }
        }
        return indexes;
    }

    public void select(int index) {
        setSelected(index, true, null);
    }

    public void deselect(int index) {
        setSelected(index, false, null);
    }

    /**
     * The index is not range-checked here. Setting a flag to the value it already has returns
     * without an event. In single mode with one item already selected, the item at lastSelected is
     * cleared and the count stays at one: select 2 and then select 5 leaves only 5 selected, with
     * selectedCount 1. SELECTED fires for the changed index only, not for the item cleared
     * implicitly.
     */
    public void setSelected(int index, boolean selected, ListCListener listener) {
        if (this.selected[index] == selected) {
            return;
        }
        this.selected[index] = selected;
        if (selected) {
            if (multipleMode || selectedCount < 1) {
                ++selectedCount;
            } else {
                this.selected[lastSelected] = false;
            }
            lastSelected = index;
        } else {
            --selectedCount;
        }
        fireIndexEvent(listener, ListCEvent.SELECTED, index);
    }

    /**
     * Fires one SELECTED event for each item that was actually selected.
     */
    public void deselectAll(ListCListener listener) {
        for (int i = 0; i < itemCount; ++i) {
            setSelected(i, false, listener);
        }
    }

    public void setMultipleMode(boolean multiple) {
        // Refused while the selection is shared through the RPC side.
        if (isSharedSelection()) {
            throw new IllegalArgumentException();
        }
        setMultipleModeInternal(multiple, null);
    }

    public int getVisibleIndex() {
        return visibleIndex;
    }

    void removeAll(ListCListener listener) {
        // With an empty list this is removeRange(0, -1), which gives a count of zero and removes
        // nothing.
        removeRange(0, itemCount - 1, listener);
        setMultipleModeInternal(false, listener);
        fireIdEvent(listener, ListCEvent.CONNECTED);
    }

    void fireConnected(ListCListener listener) {
        fireIdEvent(listener, ListCEvent.CONNECTED);
    }

    void setMultipleModeInternal(boolean multiple, ListCListener listener) {
        if (multipleMode == multiple) {
            return;
        }
        // When leaving multiple mode, the scan runs from the end and clears flags until one
        // remains, so the lowest-indexed selected item survives as lastSelected. For example, with
        // 1, 3 and 4 selected, 4 and 3 are cleared and 1 is kept.
        if (multipleMode && selectedCount > 0) {
            for (int i = itemCount; i-- > 0;) {
                if (selected[i]) {
                    if (selectedCount == 1) {
                        lastSelected = i;
                        break;
                    }
                    selected[i] = false;
                    --selectedCount;
                }
            }
        }
        multipleMode = multiple;
        fireIdEvent(listener, ListCEvent.MULTIPLE_MODE);
    }

    void setVisibleIndex(int index, ListCListener listener) {
        visibleIndex = index;
        fireIdEvent(listener, ListCEvent.VISIBLE_INDEX);
    }

    void insertItem(String item, DistObject data, int index, ListCListener listener) {
        // Grows when the arrays were never allocated or are full: capacity starts at 8 and then
        // rises by half, for example 8 to 12 to 18.
        if (items == null || itemCount+1 > items.length) {
            String[] oldItems;
            DistObject[] oldData;
            boolean[] oldSelected;
            int oldLength, newLength;

            if (items == null) {
                oldLength = 0;
            } else {
                oldLength = items.length;
            }
            newLength = oldLength < 8 ? 8 : oldLength + oldLength/2;
            oldItems = items;
            oldData = this.data;
            oldSelected = selected;
            items = new String[newLength];
            this.data = new DistObject[newLength];
            selected = new boolean[newLength];
            for (int i = 0; i < itemCount; ++i) {
                items[i] = oldItems[i];
                this.data[i] = oldData[i];
                selected[i] = oldSelected[i];
            }
        }
        // Moves the entries from index upward by one to open a slot; index may equal itemCount,
        // which appends.
        for (int i = itemCount; i > index; --i) {
            items[i] = items[i-1];
            this.data[i] = this.data[i-1];
            selected[i] = selected[i-1];
        }
        items[index] = item;
        this.data[index] = data;
        selected[index] = false;
        ++itemCount;
        // Keeps lastSelected and visibleIndex on the same item after the shift.
        if (lastSelected >= index) {
            ++lastSelected;
        }
        if (visibleIndex >= index) {
            ++visibleIndex;
        }
        fireItemEvent(listener, ListCEvent.ADD, index, item, data);
    }

    void removeRange(int beg, int end, ListCListener listener) {
        // beg and end arrive inclusive and end is made exclusive here, so removeRange(2, 4)
        // removes three items.
        end = end+1;
        int count = end-beg;
        String[] removedItems = new String[count];
        DistObject[] removedData = new DistObject[count];
        int k, to;

        to = beg;
        k = beg;
        // Copies the removed entries for the event and subtracts any selected ones from
        // selectedCount.
        for (int i = 0; i < count; ++i) {
            removedItems[i] = items[k];
            removedData[i] = data[k];
            if (selected[k]) {
                --selectedCount;
            }
            ++k;
        }
        // Slides the tail down over the gap.
        while (k < itemCount) {
            items[to] = items[k];
            data[to] = data[k];
            selected[to] = selected[k];
            ++to;
            ++k;
        }
        // Nulls out the now unused slots at the end, lowering itemCount one step at a time until
        // it equals the new size.
        while (to < itemCount) {
            --itemCount;
            items[itemCount] = null;
            data[itemCount] = null;
            selected[itemCount] = false;
        }
        // Indexes past the range move down by count, and a visibleIndex inside the range snaps to
        // beg; a lastSelected inside the range is left unchanged.
        if (lastSelected >= end) {
            lastSelected -= count;
        }
        if (visibleIndex >= end) {
            visibleIndex -= count;
        } else if (visibleIndex > beg) {
            visibleIndex = beg;
        }
        fireRangeEvent(listener, ListCEvent.REMOVE, beg, count, removedItems, removedData);
    }

    void replaceItem(String item, DistObject data, int index, ListCListener listener) {
        // getItem and getData check the index, so a bad index throws before anything changes; the
        // event carries the old item and data, and selection is untouched.
        String oldItem = getItem(index);
        DistObject oldData = getData(index);
        items[index] = item;
        this.data[index] = data;
        fireItemEvent(listener, ListCEvent.REPLACE, index, oldItem, oldData);
    }
}
