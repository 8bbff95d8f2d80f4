package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.pod.Wakeable;
import solvovio.pod.WakeupMsg;
import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

//=========================================================================
//
//	AuditoriumApplet
//
//	The base of the auditorium applets: the start/stop hooks, with a stop
//	that waits a grace period, cancelled by a quick start (browsers stop
//	and restart applets), and the closed-reason texts shown to users.
//
//=========================================================================
abstract class AuditoriumApplet
	extends
	  solvovio.pod.Applet
	implements
	  Wakeable
{
//	data...

	// hides solvovio.pod.Applet.debug (a DebugLog); set here, since the
	// subclasses test it before init()
	boolean debug = false;

	private static final String STOPPED_REASON = "stopped";
	private static final long STOP_GRACE_MS = 5000;

	// the deferred stop; guarded by msgQueue(), which its delivery holds
	private WakeupMsg stopWakeup;
	private boolean stopPending = false;

	//	--------------------------------------------------------------------------------
	// ---- hooks

	// called by start() unless it cancels a pending stop; false skips the start
	protected abstract boolean doStart();

	// called when the deferred stop takes place
	protected void doStop() {
	}

	// called by a start() that cancelled the pending stop
	abstract void onStartCancelled();

	// called by every stop(), at once
	abstract void onPause();

	//	--------------------------------------------------------------------------------
	// ---- start and stop

	public void start() {
		boolean cancelled;
		synchronized (msgQueue()) {
			cancelled = stopPending;
			if (stopPending) {
				stopPending = false;
				stopWakeup.cancel();
			}
		}
		if (cancelled) {
			onStartCancelled();
		} else if (doStart()) {
			super.start();
		}
	}

	public void stop() {
		onPause();
		synchronized (msgQueue()) {
			if (stopWakeup == null) {
				stopWakeup = new WakeupMsg(msgQueue(), this);
			}
			stopPending = true;
			stopWakeup.enqueueAfter(STOP_GRACE_MS);
		}
	}

	// ---- the grace period is over: stop for real (in the queue's delivery)
	private void finishStop() {
		synchronized (msgQueue()) {
			if (!stopPending) {
				return;
			}
			stopPending = false;
			doStop();
			super.stop();
		}
	}

	public void wakeup(WakeupMsg msg) {
		if (msg == stopWakeup) {
			finishStop();
		}
	}

	//	--------------------------------------------------------------------------------
	// ---- connection

	protected abstract String protocolBase();

	protected String rpcProtocol() {
		return protocolBase();
	}

	// ---- the subclass starts its own proxy on the channel, so the bare
	// proxy of solvovio.pod.Applet is not started
	public void rpcStart(Channel channel) throws IOException {
	}

	protected abstract Proxy getServerProxy();

	abstract void showClosedReason(String reason);

	// ---- text for users about why a channel closed: none for a local stop
	String mapClosedReason(String reason) {
		if (reason == null || reason.equals(STOPPED_REASON)) {
			return "";
		}
		if (reason.startsWith("java.io.EOFException") || reason.startsWith("java.io.IOException")) {
			return "Server disconnected";
		}
		return reason;
	}

	String mapClosedReason(Proxy proxy) {
		return mapClosedReason(proxy.rpcChannel().closedReason());
	}
}
