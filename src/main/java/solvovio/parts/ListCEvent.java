/*
 * Describes one change to a ListC: an id constant, an index and count, and either a single item
 * with its data or parallel arrays for a removed range. The constructors are package-private, so
 * only code in this package creates these events, and deliver passes the event to a ListCListener.
 */
package solvovio.parts;

import solvovio.rpc.DistObject;
import solvovio.util.EventObject;

public class ListCEvent extends EventObject {
    public static final int ADD = 1;
    public static final int REMOVE = 2;
    public static final int REPLACE = 3;
    public static final int SELECTED = 4;
    public static final int CONNECTED = 5;
    public static final int MULTIPLE_MODE = 6;
    public static final int VISIBLE_INDEX = 7;

    private int type;
    private int index;
    private int count;

    private String item;
    private DistObject data;

    /**
     * Set only by the range constructor; getItem(int) and getData(int) fall back to the single
     * fields when these are null.
     */
    private String[] items;
    private DistObject[] _data;

    ListCEvent(ListC source, int type) {
	super(source);
	this.type = type;
    }

    ListCEvent(ListC source, int type, int index) {
	super(source);
	this.type = type;
	this.index = index;
	// A single-index event counts as one item.
	count = 1;
    }

    ListCEvent(ListC source, int type, int index, String item, DistObject data) {
	super(source);
	this.type = type;
	this.index = index;
	count = 1;

        this.item = item;
        this.data = data;
    }

    ListCEvent(ListC source, int type, int index, int count,
	    String[] items, DistObject[] data) {
	super(source);
	this.type = type;
	this.index = index;
	this.count = count;

        // Both arrays must hold exactly count entries; removeRange builds them that way.
        if (items.length != count || data.length != count) {
            throw new IllegalArgumentException();
        }
        this.items = items;
        this._data = data;
    }

    public ListC getListC() {
	return (ListC)getSource();
    }

    public int getId() {
	return type;
    }

    public int getIndex() {
	return index;
    }

    public int getCount() {
	return count;
    }

    public String getItem() {
        return item;
    }

    public DistObject getData() {
        return data;
    }

    /**
     * Without range arrays the index is ignored and the single item is returned.
     */
    public String getItem(int index) {
        if (items == null) {
            return item;
        }
        return items[index];
    }

    public DistObject getData(int index) {
        if (_data == null) {
            return data;
        }
        return _data[index];
    }

    public void deliver( Object listener ) {
        ((ListCListener) listener).listChanged(this);
    }
}
