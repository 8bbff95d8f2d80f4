package solvovio.parts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

/**
 * Client side of a shared ListC.
 *
 * Applies list updates received from the peer and, once
 * shared selection is on, sends local selection changes
 * back to the peer.
 */
class SharedListClient extends DOImplementation implements SharedListSink, ListCListener {
    ListC listC;            // Our default view & data provider...
    ListCProxy proxy;

    // True once the peer has turned on shared selection.
    boolean sharedSelActive = false;  

    SharedListClient(ListC listC) {
    	super(listC);
    	this.listC = listC;
    }

    /**
     * RPC 'startup' hook
     */
    public void rpcStart(Channel channel) 
    throws IOException 
    {
        this.proxy = new ListCProxy(this, channel);
        // The listener is added after removeAll, so events raised by removeAll never reach
        // listChanged.
        listC.removeAll(this);
        listC.addListCListener(this);
    }

    public void rpcEnd(Proxy cl) {
    	listC.removeListCListener(this);
        listC.fireConnected(this);
        proxy = null;
        // Reset so that a later connection starts with selection not shared.
        sharedSelActive = false;
    }

    /**
     * ListCListener hook:
     * just listen for selection updates, and send them    
     * to the peer...
     */
    public void listChanged(ListCEvent evt) {
    	// Local selection changes are sent only after the peer calls doSetSharedSel.
    	if (!sharedSelActive)     return;
        if (evt.getId() != ListCEvent.SELECTED)   return;
        int idx = evt.getIndex();
        // The event gives only the index; the current selected state decides which call is sent.
        if (listC.isSelected(idx))    proxy.doSelect(idx);
        else                          proxy.doDeSelect(idx);
    }


    // Called from within our peer...
    public void doSetSharedSel() {
        sharedSelActive = true;
        // Local selection is cleared when sharing starts.
        listC.deselectAll(this); 
    }
    public void doSelect(int idx) {
    	listC.setSelected(idx, true, this);
        // Each selection change from the peer is acknowledged.
        proxy.doAck(); // Ack selection...
    }
    public void doDeSelect(int idx) {
    	listC.setSelected(idx, false, this);
        proxy.doAck(); // Ack desel
    }
    public void doAllowMultiple(boolean mult) {
    	listC.setMultipleModeInternal(mult, this);
    }
    public void doMakeVisible(int idx) {
    	listC.setVisibleIndex(idx, this);
    }
    public void doAddItem(String itemString, DistObject itemValue, int idx) {
    	listC.insertItem(itemString, itemValue, idx, this);
    	// Adds and deletes are acknowledged only while shared selection is on.
    	if (sharedSelActive)  proxy.doAck();
    }
    public void doDelItems(int start, int end) {        
    	listC.removeRange(start, end, this);
        if (sharedSelActive)  proxy.doAck();
    }
    public void doReplaceItem(String itemString, DistObject itemValue, int idx) {
    	listC.replaceItem(itemString, itemValue, idx, this);
    }
}
