package solvovio.pod;

import java.util.Vector;

/**
 * The methods in this class are available to application code.
 */
public class MsgQueue implements Wakeable {
    /**
     * Guards tcbQueue. Methods synchronized on this object instead guard updateMsg and its list.
     */
    Object lock = new Object();
    TCBMsgQueue tcbQueue;

    WakeupMsg updateMsg;
    public int updatePeriod = 2000;		// milliseconds


    /**
     * Create a message queue.
     */
    MsgQueue() { }

    /**
     * Is the caller in the delivery thread of this queue?
     *
     * @return True if called in delivery thread.
     */
    public final boolean inDeliveryThread()
    {
        synchronized (lock) {
	    return tcbQueue == null ? false : tcbQueue.inDeliveryThread();
	}
    }

    // Methods also in TCBMsgQueue.
    
    /**
     * Enqueue a message for execution.
     *
     * @param msg Message to enqueue.
     * @param delta Time of execution, in ms.
     * @param isRelative True if the delta is relative, false if absolute.
     */

    final void enqueue(Msg msg, long delta, boolean isRelative) {
        synchronized (lock) {
	    // Enqueue, cancel and the other delegations do nothing while tcbQueue is null.
	    if (tcbQueue != null) tcbQueue.enqueue(msg,delta,isRelative);
	}
    }

    /**
     * Cancel a scheduled message.
     *
     * @param msg Scheduled and/or enqueued message for cancellation
     */
    final void cancel(Msg msg) {
        synchronized (lock) {
	    if (tcbQueue != null) tcbQueue.cancel(msg);
	}
    }

    /**
     * Test whether an element is scheduled for delivery.
     *
     * @param msg Scheduled and/or enqueued message to test
     */
    final boolean isMsgQueued(Msg msg) {
        synchronized (lock) {
	    return tcbQueue != null && tcbQueue.isEnqueued(msg);
	}
    }

    // Wakeup message for updating registered components every updatePeriod ms.
    // Its data is the vector of registered wakeables.

    /**
     * Immediately wake all components that have registered for updates.
     */
    public final synchronized void updateComponents() {
    	if (updateMsg != null) {
	    // Cancels the pending update and runs it now. wakeup then reschedules it updatePeriod ms
	    // later.
	    cancel(updateMsg);
	    wakeup(updateMsg);
    	}
    }


    /**
     * Request for a component to get update messages periodically.
     *
     * @param wakeable Wakeable that needs updates.
     */
    public final synchronized void registerForUpdate(Wakeable wakeable) {
    	if (wakeable == null)
	    throw new IllegalArgumentException();
	Vector update;
    	if (updateMsg == null) {
	    update = new Vector();
	    // The queue is its own Wakeable. The first registration schedules the first update.
	    updateMsg = new WakeupMsg(this, this, update);
	    updateMsg.enqueueAfter(updatePeriod);
	} else {
	    update = (Vector)updateMsg.data;
	    if (update.contains(wakeable)) return;
	}
	update.addElement(wakeable);
    }

    /**
     * Request for a component to stop getting update messages.
     *
     * @param wakeable Wakeable to remove.
     */
    public final synchronized void deregisterForUpdate(Wakeable wakeable) {
    	if (updateMsg != null) {
    	    Vector update = (Vector)updateMsg.data;
	    update.removeElement(wakeable);
	    // Removing the last wakeable cancels the periodic message.
	    if (update.size() == 0) {
    		updateMsg.cancel();
		updateMsg = null;
	    }
	}
    }

    /**
     * Update all registered wakeables and reschedule the update message.
     * Wakeables that throw are removed.
     *
     * @param msg The update message.
     */
    public final synchronized void wakeup(WakeupMsg msg) {
    	// Ignores stale update messages that are no longer the current updateMsg.
    	if (msg != updateMsg) {
	    return;
	}

	Vector update = (Vector)msg.data;
	// Iterates backwards so that removeElementAt(i) does not skip the next element.
	for (int i = update.size(); --i >= 0; ) {
	    try {
		((Wakeable)update.elementAt(i)).wakeup(null);
	    } catch (Exception e) {
		synchronized(lock) {
		    // tcbQueue must be set here.
		    tcbQueue.logThrowable(e);
		}
		update.removeElementAt(i);
	    	if (update.size() == 0) {
		    msg.cancel();
		    updateMsg = null;
		    return;
		}
	    }
	}
	// Rescheduling only after all wakeables run keeps updatePeriod ms between passes.
	msg.enqueueAfter(updatePeriod);
    }

    /**
     * Start message delivery for this queue.
     */
    public final void start() {
        synchronized (lock) {
	    if (tcbQueue != null) tcbQueue.start(null, null);
	}
    }

    /**
     * Stop message delivery for this queue.
     */
    public final void stop() {
        synchronized (lock) {
	    if (tcbQueue != null) tcbQueue.stop();
	}
    }

    /**
     * Shut down the queue.
     */
    public final void destroy() {
        synchronized (lock) {
	    if (tcbQueue != null) tcbQueue.destroy();
	}
    }


    /**
     * Get the TCBMsgQueue associated with this MsgQueue.  Will throw an
     * exception if the caller doesn't have the proper key.
     */
    public TCBMsgQueue getTCBMsgQueue(Object key) throws SecurityException {
	// Requires tcbQueue to be set. A key it does not accept raises SecurityException.
	if (tcbQueue.isAcceptableKey(key)) return tcbQueue;
	throw new SecurityException("Unauthorized access to TCBMsgQueue");
    }
}
