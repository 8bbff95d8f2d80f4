package solvovio.pod;

import java.util.Vector;

import solvovio.debuglog.DebugLog;
import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;

/** Message queue that keeps the channels opened through Connector
  * objects and starts their service lookups. */
final class ChannelMsgQueue extends TCBMsgQueue implements Wakeable {
  /**
   * Slots in channels may be null; a channel's slot index is fixed from addChannel until
   * channelClosed, so live channels never shift.
   */
  boolean runConnection;
  String logPrefix;
  private DebugLog debug;
  int activeThreads;
  Object countLock = new Object();
  ConnectorImpl connectorImpl;
  private Vector channels = new Vector(3);
  static final Object acceptKey = new Object();

  /** Create a new queue.
    * @param name a string prefix to distinguish this queue from others.
    * @param runConnection passed on when channels are started and
    * returned by willRunConnection.
    */
  ChannelMsgQueue(String name, boolean runConnection) {
    // The null makes TCBMsgQueue create a MsgQueue of its own and bind it to this queue.
    super(null);
    // With a null name the prefix is empty; otherwise it is "[name] ".
    logPrefix = (name == null) ? "" : ("[" + name + "] ");
    this.runConnection = runConnection;
    debug = new DebugLog("CMQ " + name);
  }

  /** Stops the queue, then waits up to ten seconds (or until interrupted)
    * for the delivery threads counted by refCount to finish. */
  public void destroy() {
    debug.log("destroy");
    super.destroy();
    long deadline = System.currentTimeMillis() + 10000;
    synchronized (countLock) {
      while (activeThreads > 0 && System.currentTimeMillis() < deadline) {
        try {
          debug.log("waiting");
          // refCount never notifies, so the bounded wait is what lets the deadline be checked, at
          // least every half second.
          countLock.wait(500);
        } catch (InterruptedException err) {
          // Restores the interrupt flag and gives up waiting; threads may still be counted when
          // destroy returns.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    debug.log("destroy done");
  }

  /** Increment or decrement the count of delivery threads using this
    * queue.  destroy() polls this count. */
  public void refCount(boolean increase) {
    synchronized (countLock) {
      if (increase)
        ++activeThreads;
      else if (activeThreads > 0)
        --activeThreads;
      debug.log("threadCount is " + activeThreads);
    }
  }

  public boolean willRunConnection() {
    return runConnection;
  }

  public void logThrowable(Throwable e) {
    debug.logError("", e);
    System.err.print(logPrefix);
    e.printStackTrace(System.err);
  }
  
  /** Tells whether an open channel exists whose peer is
    * {transport, name, protocol}. */
  boolean hasChannel(Connector transport, String name, String protocol) {
    synchronized (channels) {
      int n = channels.size();
      // Null slots are free ones left by channelClosed.
      while (--n >= 0) {
	Channel channel = (Channel)channels.elementAt(n);
        if (channel != null && !channel.isClosed()) {
	  Object[] info = (Object[])channel.getPeer();
	  if (info != null && info.length == 3 && info[0] == transport
              && name.equals(info[1]) && protocol.equals(info[2]))
	    return true;
	}
      }
      return false;
    }
  }

  /**
   * Reuses the first null slot, else appends, and returns the slot index. Example: [a, null, c]
   * puts the channel at 1; [a, b] puts it at 2.
   */
  private int addChannel(Channel channel) {
    synchronized (channels) {
      int result = 0;
      int n = channels.size();
      for ( ; result < n; ++result) {
        if (channels.elementAt(result) == null) {
          channels.setElementAt(channel, result);
          return result;
        }
      }
      channels.addElement(channel);
      return result;
    }
  }

  /** Creates a channel whose peer is {transport, name, protocol}. */
  Channel newChannel(Connector transport, String name, String protocol) {
    Channel channel = new Channel();
    // The slot is taken before init so the channel is initialized with its own index.
    channel.init(this, addChannel(channel), new Object[] {transport, name, protocol});
    return channel;
  }

  /** For a channel with a full peer, connect and look up its service
    * through the connector, then start this queue. */
  public void startChannel(Channel channel, long handlerKey) {
    if (Connector.hasFullPeer(channel)) {
      Object[] peerData = (Object[])channel.getPeer();
      Connector connector = (Connector)peerData[0];
      String name = (String)peerData[1];
      String protocol = (String)peerData[2];
      debug.log("open " + name + "/" + protocol);
      connector.impl.connectAndLookup(name, protocol, handlerKey,
          channel, runConnection);
      this.start(null);
    }
  }
  
  /** Remove a closed channel from the vector of channels.  Its slot is
    * nulled, or the vector shrinks if it was the last one. */
  public void channelClosed(Channel channel) {
    synchronized (channels) {
      int ndx = channels.indexOf(channel);
      debug.log("channelClosed " + ndx);
      if (ndx >= 0) {
        int last = channels.size() - 1;
        if (ndx == last) {
          // Trims trailing nulls too. Example: closing d in [a, null, null, d] leaves size 1.
          while (ndx != 0 && channels.elementAt(ndx-1) == null)
            --ndx;
          channels.setSize(ndx);
        }
        else {
          channels.setElementAt(null, ndx);
        }
      }
    }
    // Runs outside the lock and needs a peer array with the Connector at index 0.
    if (runConnection)
      ((Connector)(((Object[])channel.getPeer())[0])).impl.releaseLookup();
  }

  public void flushChannels() {
    synchronized (channels) {
      for (int n = channels.size(); --n >= 0; ) {
        Channel channel = (Channel)channels.elementAt(n);
        if (channel != null)
          channel.flush();
      }
    }
  }

  /** Close every channel in the vector that has a full peer. */
  void closeAll(String reason) {
    int n;
    Channel[] openChannels;
    synchronized (channels) {
      n = channels.size();
      debug.log("closeAll " + n);
      if (n == 0)
        return;
      // Closing happens outside the lock; the snapshot keeps the indexes valid if the vector
      // changes meanwhile.
      openChannels = new Channel[n];
      channels.copyInto(openChannels);
    }
    for (int i = 0; i < n; ++i) {
      if (openChannels[i] != null &&
          Connector.hasFullPeer(openChannels[i])) {
        openChannels[i].close(reason);
      }
    }
  }

  void openChannel(Channel channel, Object peerData) {
    int ndx = addChannel(channel);
    channel.init(this, ndx, peerData);
    // The wakeup below runs later on this queue's delivery thread.
    new WakeupMsg(msgQueue(), this, channel).enqueue();
  }
    
  /** Looks up the root object for the channel's service and starts the
    * channel with it, or closes the channel if the service is unknown. */

  public void wakeup(WakeupMsg msg) {
    // This peer needs five entries (name, protocol, handler, Long key), not the three newChannel
    // gives.
    Channel channel = (Channel)msg.data;
    Object[] peerData = (Object[])channel.getPeer();
    String name = (String)peerData[1];
    String protocol = (String)peerData[2];
    ClientServiceHandler handler = (ClientServiceHandler)peerData[3];
    long handlerKey = ((Long)peerData[4]).longValue();

    DistObject result = handler.rootForService(name, protocol);
    debug.log("rfs " + name + ": " + result);

    if (result == null) {
      channel.close("Unrecognized protocol");
      return;
    }
    channel.start(this, result, true, handlerKey, true);
  }

  /** Starts a new delivery thread tied to refQueue. */
  final void restart(TCBMsgQueue refQueue) {
    debug.log("restart!");
    super.start(null, refQueue);
  }

  public void start(Thread needyThread) {
    debug.log("start " + needyThread);
    if (connectorImpl == null) {
      super.start(needyThread, null);
    } else {
      // When a connectorImpl schedules this queue, a caller cannot choose the delivery thread.
      if (needyThread != null)
        throw new IllegalArgumentException();
      connectorImpl.scheduleQueue(this);
    }
  }

  public void stop() {
    debug.log("stop");
    if (connectorImpl != null)
      connectorImpl.unscheduleQueue(this);
    super.stop();
  }

  protected boolean isAcceptableKey(Object key) {
    // Only the shared acceptKey object matches, by identity.
    if (key != acceptKey)
      return false;
    return true;
  }
}
