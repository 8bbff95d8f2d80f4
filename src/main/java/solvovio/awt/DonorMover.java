/*
 * Keeps one shared component inside whichever DonorPanel should hold it, doing every move on a
 * background thread started by the constructor. Callers register panels and shift them between the
 * active and parked lists; parking, unparking, flagging and some removals notify lock so the
 * thread wakes, asks pickPanel for the target and reparents the component if the target differs.
 * The monitor on this guards the lists, timestamps and flags, while lock guards the stop flag and
 * every move, so readers holding lock see a stable parent. requestStop ends the thread after one
 * last move.
 */
package solvovio.awt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

import solvovio.debuglog.DebugLog;

class DonorMover implements Runnable
{
	private DebugLog debug;

	/**
	 * The most recently parked panel is at the end, and pickPanel prefers the end.
	 */
	private Vector parkedPanels=new Vector();
	private Vector activePanels=new Vector();

	/**
	 * The mover thread holds this for its whole life and releases it only inside wait, so a move
	 * never overlaps isShowing or lockContentsIfParent.
	 */
	Object lock=new Object();

	Component movedComponent;

	/**
	 * Time of the latest parkPanel call; isRecentlyParked rejects a panel whose unpark timestamp
	 * is older than this.
	 */
	long startTime;

	boolean stopRequested=false;

	DonorMover(String donorName,Component movedComponent)
	{
		this.movedComponent=movedComponent;
		debug=new DebugLog("Clone for "+donorName);
		// Both fields are assigned before the thread starts, so run sees them.
		new Thread(this,"Mover for "+donorName).start();
	}

	void requestStop()
	{
		synchronized(lock)
		{
			stopRequested=true;
			// After this wake, pickPanel returns null unless the current parent is still in its
			// race window, so the last move usually takes the component out of its panel.
			lock.notify();
		}
	}

	void addPanel(DonorPanel panel)
	{
		// Matches the "Center" constraint moveComponent uses when adding the component.
		panel.setLayout(new BorderLayout());
		synchronized(this)
		{
			activePanels.addElement(panel);
		}
	}

	void removePanel(DonorPanel panel)
	{
		// Only a panel in a derived frame waits out the race and wakes the mover after leaving.
		boolean needWake=panel.isInDerivedFrame();
		if (needWake)
		{
			long timestamp;
			synchronized(this)
			{
				// Read under this because unparkPanel writes it under the same monitor.
				timestamp=panel.timestamp;
			}
			panel.waitForRace(timestamp+DonorPanel.raceTimeoutMillis);
		}
		panel.getParent().remove(panel);
		synchronized(this)
		{
			// Zeroing the timestamp makes isRecentlyParked reject this panel from now on.
			panel.timestamp=0;
			activePanels.removeElement(panel);
		}
		if (needWake)
			wakeMover();
	}

	void parkPanel(DonorPanel panel)
	{
		synchronized(this)
		{
			activePanels.removeElement(panel);
			parkedPanels.addElement(panel);
			startTime=System.currentTimeMillis();
			// A parked panel with timestamp 0 can never be kept by the race check in pickPanel.
			panel.timestamp=0;
		}
		wakeMover();
	}

	void unparkPanel(DonorPanel panel)
	{
		synchronized(this)
		{
			// Starts this panel's race window, which lasts raceTimeoutMillis from now.
			panel.timestamp=System.currentTimeMillis();
			parkedPanels.removeElement(panel);
			activePanels.addElement(panel);
		}
		wakeMover();
	}

	void flagPanel(DonorPanel panel)
	{
		// waitingForPeer is read only in the needBB94Fix branch of pickPanel, so without that fix
		// flagging does nothing.
		if (DonorPanel.needBB94Fix)
		{
			synchronized(this)
			{
				panel.waitingForPeer=true;
			}
			wakeMover();
		}
	}

	// Get the panel that we want the released offscreen
	// contents to be in.
	private DonorPanel pickPanel()
	{
		synchronized(this)
		{
			if (DonorPanel.needBB124Fix)
			{
				DonorPanel parent=(DonorPanel)(movedComponent.getParent());

				// This check runs before stopRequested, so even a stop leaves the component in a
				// parent still inside its window.
				if (isRecentlyParked(parent))
					return(parent);
			}

			if (stopRequested)
				return(null);

			if (DonorPanel.needBB94Fix)
			{
				// Scanning from the end picks the most recently parked panel that has been
				// flagged.
				for(int i=parkedPanels.size()-1; i>=0; i--)
				{
					DonorPanel panel=(DonorPanel)(parkedPanels.elementAt(i));
					if (panel.waitingForPeer)
						return(panel);
				}

				// Keep the contents locked until someone is waiting
				// for it.
				return(null);
			}
			else
			{
				if (parkedPanels.isEmpty())
					return(null);
				return((DonorPanel)(parkedPanels.lastElement()));
			}
		}
	}

	/**
	 * True when the panel is in a derived frame and was unparked after the latest park and within
	 * raceTimeoutMillis; e.g. startTime 1000, timestamp 1200 and a 500 ms timeout give true until
	 * 1700.
	 */
	private boolean isRecentlyParked(DonorPanel panel)
	{
		if (panel==null)
			return(false);
		if (!panel.isInDerivedFrame())
			return(false);
		if (panel.timestamp==0)
			return(false);
		if (panel.timestamp<startTime)
			return(false);
		long deadline=panel.timestamp+DonorPanel.raceTimeoutMillis;
		if (System.currentTimeMillis()>deadline)
			return(false);
		return(true);
	}

	boolean isShowing()
	{
		synchronized(lock)
		{
			return(((DonorPanel)movedComponent.getParent())!=null);
		}
	}

	private void wakeMover()
	{
		synchronized(lock)
		{
			lock.notify();
		}
	}

	public void run()
	{
		synchronized(lock)
		{
			// a panel parked before this thread took the lock sent its
			// wake to nobody
			moveComponent();
			// A wake that finds nothing changed is harmless, because moveComponent returns when
			// the chosen parent equals the current one.
			while(!stopRequested)
			{
				try
				{
					lock.wait();
				}
				catch(InterruptedException ie)
				{
				}
				moveComponent();
			}
		}
	}

	private void moveComponent()
	{
		DonorPanel newParent=pickPanel();
		DonorPanel oldParent=(DonorPanel)movedComponent.getParent();

		// Also covers both being null, so a component with no home stays detached.
		if (oldParent==newParent)
			return;

		long t0=System.currentTimeMillis();

		if (oldParent!=null)
		{
			movedComponent.hide();
			oldParent.remove(movedComponent);
		}

		if (newParent!=null)
		{
			newParent.add("Center",movedComponent);
			movedComponent.show();
			newParent.validate();
		}

		long t1=System.currentTimeMillis();

		debug.log("Donor move took "+(t1-t0));
	}

	/**
	 * When the panel holds the component, the outcome is awaited while holding mover.lock, so the
	 * mover cannot take the component away during the wait; otherwise it is awaited without the
	 * lock.
	 */
	static boolean lockContentsIfParent(DonorPanel panel,DonorMover mover,DebugLog debug)
	{
		if (mover!=null)
		{
			synchronized(mover.lock)
			{
				if (mover.movedComponent.getParent()==panel)
				{
					debug.log("bb 124 locking contents");
					return(panel.awaitRaceOutcome());
				}
			}
		}

		return(panel.awaitRaceOutcome());
	}
}
