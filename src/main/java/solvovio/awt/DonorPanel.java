package solvovio.awt;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.util.Hashtable;

import solvovio.debuglog.DebugLog;
import solvovio.util.EnvironmentProperties;

/**
 * Applet that registers itself with the DonorMover accepting donors
 * under its panelname parameter.
 *
 * @see solvovio.awt.DonorMover
 */
public class DonorPanel extends Applet {
    private static DebugLog log = new DebugLog("DonorPanel static");
    private DebugLog debug = new DebugLog("DonorPanel " + hashCode());



    // Browser bug workarounds

    /// Windows Netscape 4 or later.
    ///
    public static final boolean needBB94Fix = 
	EnvironmentProperties.browserNS4orGreater()                       &&
	EnvironmentProperties.osIsWindows();

    /// Windows with the Netscape 1.1.5 Java version; enables the
    /// peer race detection below.
    ///
    public static final boolean needBB124Fix = 
	EnvironmentProperties.osIsWindows() &&
	EnvironmentProperties.javaVersionNS115();

    /// Windows Netscape 4 or later; exceptions thrown from
    /// removeNotify() are printed instead of rethrown.
    ///
    public static final boolean needBB131Fix =
	EnvironmentProperties.browserNS4orGreater() &&
	EnvironmentProperties.osIsWindows();



    private static Hashtable donors = new Hashtable();
    private static Object donorLock = new Object();
    boolean waitingForPeer = false;

    long timestamp;



    static final long raceTimeoutMillis = 5000;
    private static final long racePollMillis = 250;          // 250ms
    private static final long raceWaitMillis = 5000;         // 5s
    private static final long raceRetryMillis = 250;         // 250ms

    private static DonorMover lookupRecordOf(DonorPanel panel) {
        return lookupRecord(panel.name(), false);
    }

    /**
     * Return any active record under that name; doesn't
     * wait and may well return nada.
     */
    private static DonorMover lookupRecordByName(String name) {
        return lookupRecord(name, false);
    }

    /**
     * Return any active record; wait until it's there if specified,
     * return nada if it's not.
     */
    private static DonorMover lookupRecordWaiting(DonorPanel forThisPanel,
						  boolean waitPlease) {
	return lookupRecord(forThisPanel.name(), waitPlease);
    }

    /**
     * Do the actual record lookup, blocking if desired.  Uses a
     * lock object independent of the class itself.
     */
    private static DonorMover lookupRecord(String name, boolean waitPlease) {
	DonorMover foundMover;
	synchronized(donorLock) {
	    // Recheck after every wakeup, since notifyAll wakes waiters for all names. An interrupt
	    // restores the flag and stops waiting, so the result may be null.
	    while (waitPlease && (donors.get(name) == null)) {
		try {
		    donorLock.wait();
		} catch (InterruptedException ex) {
		    Thread.currentThread().interrupt();
		    break;
		}
	    }
	    foundMover = (DonorMover) donors.get(name);
	}
	return foundMover;
    }

    private String name = "";



    /**
     * The access check is performed when init() is called.
     */
    public DonorPanel() {
	log.log("Creating DonorPanel " + hashCode());
    }

    /**
     * Instructs that an applet parameterized with string 'name' will
     * be accepted when it initializes.
     */
    public static void acceptDonors(String name, Component mover) {
	log.log("DonorPanel accepting " + name + " " + mover);
	synchronized (donorLock) {
	    // A second registration under the same name replaces the first; notifyAll releases panels
	    // waiting in lookupRecord.
	    donors.put(name, new DonorMover(name, mover));
	    donorLock.notifyAll();
	}
    }

    /**
     * Tells the name specified to go away now.
     */
    public static void release(String name) {
	log.log("DonorPanel releasing " + name);
	DonorMover foundMover = null;
	synchronized (donorLock) {
	    foundMover = (DonorMover) donors.remove(name);
	}
	// requestStop runs after donorLock has been released.
	if (foundMover != null) {
	    foundMover.requestStop();
	}
    }

    public String name() {
        return this.name;
    }

    protected String paramString() {
	String paramStr = super.paramString();
	if (!isShowing()) {
	    paramStr += ",unshown";
	}
	if (!isActive()) {
	    paramStr += ",inactive";
	}
	return paramStr;
    }

    // Keyed off my name
    public void init() {
	String identifier = getParameter("panelname");
	if (identifier == null || identifier.length() == 0) {
	    throw new IllegalArgumentException("DonorPanel must have a panelname" +
					       " parameter.");
	}
	init(identifier);
    }

    public void init(String name) {
	this.name = name;
	debug.log("init " + name() + " " + hashCode() + " " + 
		  Thread.currentThread().hashCode());
	// Any value of waitForClone makes init block until acceptDonors registers this name; without
	// it, an unregistered name throws.
	DonorMover record = lookupRecordWaiting(this, getParameter("waitForClone") != null);
	if (record == null) {
	    throw new IllegalArgumentException("DonorPanel is not accepting donors for " +
					       name);
	} else {
	    // The panel is added to its record before the superclass init runs.
	    record.addPanel(this);
	}
        super.init();
	debug.log("init done");
    }

    public void destroy() {
        debug.log("destroy");
	// Lifecycle calls look the record up by name each time, so once the name is released they only
	// reach the superclass.
	DonorMover record = lookupRecordOf(this);
	if (record != null) {
	    record.removePanel(this);
	}
        super.destroy();
	debug.log("destroy done");
    }

    public void start() {
        debug.log("start");
	DonorMover record = lookupRecordOf(this);
	if (record != null) {
	    record.parkPanel(this);
	}
        super.start();
	debug.log("start done");
    }

    public void stop() {
        debug.log("stop");
	DonorMover record = lookupRecordOf(this);
	if (record != null) {
	    record.unparkPanel(this);
	}
        super.stop();
	debug.log("stop done");
    }

    public void paint(Graphics g) {
        debug.log("paint");
	DonorMover record = lookupRecordOf(this);
	if (record != null) {
	    record.flagPanel(this);
	}
        super.paint(g);
	debug.log("paint done");
    }

    public void removeNotify() {
	try {
	    super.removeNotify();
	} catch (RuntimeException ex) {
	    // Under the BB131 condition, failures in removal are printed rather than rethrown.
	    if (needBB131Fix) {
		ex.printStackTrace();
	    } else {
		throw ex;
	    }
	} catch (Error err) {
	    if (needBB131Fix) {
		err.printStackTrace();
	    } else {
		throw err;
	    }
	}
    }

    /**
     * Whether the panel registered under the given name is showing.
     */
    public static boolean isShowing(String forName) {
	boolean isShowing = false;
	DonorMover dm = lookupRecordByName(forName);
	if (dm != null) {
	    isShowing = dm.isShowing();
	}
	return isShowing;
    }

    /**
     * Is this panel in a derived applet frame?
     * Needed for ameliorating bb 124.
     */
    boolean isInDerivedFrame() {
	if (!needBB124Fix) {
	    return false;
	}
	Container containingFrame = getParent();
	if (containingFrame == null) {
	    return false;
	} else {
	    // Compared by name so the class need not be loadable
	    // in other browsers.
	    return containingFrame.getClass().getName().equals("netscape.applet.DerivedAppletFrame");
	}
    }

    /**
     * Polls until the parent has no peer, the parent vanishes, or
     * the given time limit passes.  Ameliorates bb 124.
     *
     * @param raceLimit the time in milliseconds after which to stop polling
     * @return true if a DonorPanel must defer its initialization,
     *		or false if now/never is good.
     */
    boolean waitForRace(long raceLimit) {
	debug.log("checking for bb 124 race");
	// raceLimit is an absolute time on the currentTimeMillis clock. A parent that lost its peer
	// means the race happened; a vanished parent or the time limit means it did not. Interrupts
	// are ignored, so only those outcomes end the loop.
	boolean hasRaced = false;
	for (;;) {
	    Component container = getParent();
	    if (container == null) {
		debug.log("bb 124 DerivedAppletFrame vanished!");
		break;
	    } else if (!container.isDisplayable()) {
		debug.log("bb 124 race detected");
		hasRaced = true;
		break;
	    } else if (System.currentTimeMillis() > raceLimit) {
		break;
	    } else try {
		// Wait a polling unit before checking again
		Thread.sleep(racePollMillis);
	    } catch (InterruptedException ex) {
		// Do nothing, ugh
	    }
	}
	if (hasRaced) {
	    return resolveRace();
	} else {
	    debug.log("bb 124 race not detected");
	    return false;
	}
    }

    /**
     * Lets the DonorMover registered for this panel resolve a
     * detected race.
     */
    private boolean resolveRace() {
	DonorMover record = lookupRecordOf(this);
	return DonorMover.lockContentsIfParent(this, record, debug);
    }

    /**
     * Polls until neither this panel nor any of its components has a
     * peer, or until a timeout expires.
     *
     * @return true if the peers were found missing before the timeout,
     *  false otherwise.
     */
    boolean awaitRaceOutcome() {
	boolean peersMissing = false;
	// Polls every raceRetryMillis for up to raceWaitMillis (5 s).
	for (long finishLine = System.currentTimeMillis() + raceWaitMillis;
	     System.currentTimeMillis() < finishLine; ) {
	    if (peerMissing(this)) {
		peersMissing = true;
		debug.log("bb 124 race lost");
		break;
	    } else try {
		Thread.sleep(raceRetryMillis);
	    } catch (InterruptedException ex) {
		// do nothing
	    }
	}
	if (!peersMissing) {
	    debug.log("bb 124 ut-oh -- race won");
	}
	return peersMissing;
    }

    /**
     * A container without a peer counts as missing only if all its children do too; an empty one
     * counts as missing.
     */
    private static boolean peerMissing(Component c) {
	if (c.isDisplayable()) {
	    // Got a peer
	    return false;
	} else if (c instanceof Container) {
	    // Missing only if every child is missing its peer too
	    Component[] kids = ((Container) c).getComponents();
	    for (int i = kids.length - 1; i >= 0; i--) {
		if (!peerMissing(kids[i])) {
		    return false;
		}
	    }
	    return true;
	} else {
	    // Leaf component without peer
	    return true;
	}
    }

}
