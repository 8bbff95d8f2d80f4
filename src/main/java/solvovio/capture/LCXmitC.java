package solvovio.capture;

import java.io.IOException;
import java.io.PrintStream;

import solvovio.client.Module;
import solvovio.client.ModuleListener;
import solvovio.debuglog.DebugLog;
import solvovio.parts.IntC;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.pod.MsgQueue;
import solvovio.pod.Wakeable;
import solvovio.pod.WakeupMsg;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

/**
 * A capture client for Live Connect that sends the live image, if the plug-in
 * module is available.
 */
public class LCXmitC extends DOImplementation
    implements IntCListener, ModuleListener,
               CaptureAckListener, Wakeable {

  private static final boolean debugSnaps = false;
  private static final boolean debugBlocks = false;
  private static final boolean debugFrames = false;

  private boolean msgDebug = false;

  private CaptureRpcProxy sender;
  private IntC sendingFlag = new IntC();
  private Module module;
  
  private boolean lastSending;

  private long wakeInterval = 75;
  private long snapDelay = 150;

  private static final int STATE_IDLE = 0;
  private static final int STATE_SNAP_PENDING = 1;
  private static final int STATE_BLOCKS_PENDING = 2;
  static final String STATE_NAMES[] = {
    "idle", "snap pending", "blocks pending" };

  private EventRegistry listeners = new EventRegistry();
  private Object lock = new Object();
  private WakeupMsg wakeupMsg;
  private boolean running = false;
  private int state;
  private long lastSnapTime;
  private int lastMouseX;
  private int lastMouseY;
  private int regionX = Integer.MAX_VALUE,
              regionY = Integer.MAX_VALUE,
              regionWidth = Integer.MAX_VALUE,
              regionHeight = Integer.MAX_VALUE;
  private int blockWidth;
  private int blockHeight;
  private int blocksPerRow;
  private int blocksPerColumn;

  private int mouseSent;
  private int mouseAcked;

  private int blocksQueued;
  private int blocksDone;
  private int blocksAcked;

  private boolean available = false;
  private String unavailableReason;
  private MsgQueue msgQueue;

  private DebugLog debugLog;

  public static final
    int REQ_CAPTURE_VERSION = 2;


  public LCXmitC() {
    try {
	    module = Module.getModule("capture");
    }
    catch (Throwable t) {
	    System.err.println("Error loading capture module: "+t);
    }

    if (module == null) {
	    available = false;
	    unavailableReason = "no snapshot plugin found";
    } else if (module.getVersion() < REQ_CAPTURE_VERSION) {
	    available = false;
	    unavailableReason = "Need upgrade to Snapshot plugin";
    } else {
	    available = true;
	    module.setListener(this);
	    new Thread(module, "LCXmitC module").start();
    }

    lastSending = false;
    sendingFlag.addIntCListener(this);
  }

  public void init(MsgQueue mq) {
    msgQueue = mq;
    wakeupMsg = new WakeupMsg(mq, this);
    String version = "<none>";
    if (module != null) {
      version = (String) module.call("getVersionInfo", null);
    }
    debugLog = new DebugLog(this+", plugin: "+version);
  }

  protected void rpcStart(Channel c) throws IOException {
    if (msgQueue == null) {
      init(c.msgQueue());
    }
    sender = new CaptureRpcProxy(this, c);
  }

  protected void rpcEnd(Proxy p) {
    sender = null;
    /* When the server disconnects, tell the module to stop
     * capturing too.
     */
    stopCapture();
  }

  protected DistObject rpcConnect(String name, Proxy p) {
    if (name.equals("sending"))
      return sendingFlag;
    return null;
  }

  public void addLCXmitCListener(LCXmitCListener l) {
    listeners.addListener(l);
  }

  public void removeLCXmitCListener(LCXmitCListener l) {
    listeners.removeListener(l);
  }

  private void fireEvent(LCXmitCEvent e) {
    listeners.fire(e);
  }

  /**
   * Returns true iff the Snapshot plugin module was loaded with a
   * sufficient version.
   */
  public boolean isAvailable() {
    return available;
  }

  /**
   * Returns a string describing the problem if isAvailable() returns false.
   * Otherwise, the returned value is undefined.
   */
  public String availabilityProblem() {
    return unavailableReason;
  }

  /**
   * Requests that capture start and images be transmitted to the
   * server.
   */
  public void startSending() {
    sendingFlag.setBoolean(true);
  }

  /**
   * Stops sending images and capture if running.
   */
  public void stopSending() {
    sendingFlag.setBoolean(false);
  }

  public IntC getSending() {
    return sendingFlag;
  }

  public boolean isSending() {
    return sendingFlag.getBoolean();
  }

  public void setSize(int w, int h) {
    regionWidth = w;
    regionHeight = h;
    suggestRegion();
  }

  public void dumpState(PrintStream out) {
    out.println("LCXmitC: "+(running ? "" : "not ")+"running "+
		STATE_NAMES[state]+" "+regionWidth+"x"+regionHeight
		+"@"+regionX+","+regionY
		+" ["+blockWidth+"x"+blockHeight+']');
    out.println("  mouse: "+mouseSent+" of "+mouseAcked+
		" @"+lastMouseX+","+lastMouseY);
    out.println("  block: "+blocksQueued+'('+blocksDone+
		") of "+blocksAcked);
    out.println("  snap age:"+(System.currentTimeMillis() - lastSnapTime));
    if (available)
      module.call("debugDump", null);
  }

  /**
   * Turns logging on or off for the plug-in module.
   */
  public void debugModule(String which, boolean enable) {
    if (available) {
      module.call(enable ? "debugSet" : "debugReset", which);
      if ("msg".equals(which)) {
	msgDebug = enable;
      }
    }
  }

  private void setRegionAndBlocks(int width, int height,
				  int vBlockWidth, int vBlockHeight) {
    regionWidth = width;
    regionHeight = height;
    blockWidth = vBlockWidth;
    blockHeight = vBlockHeight;
    blocksPerRow = (width + vBlockWidth-1) / vBlockWidth;
    blocksPerColumn = (height + vBlockHeight-1) / vBlockHeight;
  }

  private int blockIndex(int x, int y) {
    return (x / blockWidth) + (y / blockHeight) * blocksPerRow;
  }

  private int blockX(int index) {
    return (index % blocksPerRow) * blockWidth;
  }

  private int blockY(int index) {
    return (index / blocksPerRow) * blockHeight;
  }

/**
 * Prints an error message to standard error.
 */
  private void printError(String msg) {
    System.err.println(msg);
  }

  public void wakeup(WakeupMsg msg) {
    synchronized (lock) {
      if (running) {
        if (mouseSent < mouseAcked && !msgDebug) {
          module.call("lcSendMouse", null);
        }
        if (blocksQueued < blocksAcked && running && state == STATE_IDLE
            && lastSnapTime + snapDelay < System.currentTimeMillis()) {
          if (debugLog != null) debugLog.log("lcSnap");
          module.call("lcSnap", null);
          state = STATE_SNAP_PENDING;
        }
        /* Re-trigger this wakeup message once each wakeInterval, even
         * if there's no image to send, so that mouse position updates
         * can be passed from the module to the proxy (server).  If
         * msgDebug is true, mouse data is not requested.
         */ 
        msg.enqueueAfter(wakeInterval);
      }
    }
  }

  private void stopCapture() {
    if (available) {
      if (debugLog != null) debugLog.log("lcStop");
      module.call("lcStop", null);
    }
  }

  private void resetState() {
    blocksQueued = blocksDone;
    state = STATE_IDLE;
    running = false;
  }

  public void intChanged(IntCEvent event) {
    if (event.getId() == IntCEvent.VALUE) {
      boolean val = sendingFlag.getBoolean();
      if (val != lastSending) {
        lastSending = val;
        if (val) {
          if (available) {
            if (debugLog != null) debugLog.log("lcStart");
            module.call("lcStart", null);
          } else {
            sendingFlag.setBoolean(false);
            fireEvent(sendingEvent);
          }
        } else {
          stopCapture();
        }
      }
    }
  }

  public void cAckBlock(int count) {
    if (debugLog != null) debugLog.log("ab"+count);
    synchronized(lock) {
      blocksAcked = count;
    }
  }

  public void cAckMouse(int count) {
    synchronized(lock) {
      mouseAcked =  count;
    }
  }

  private void handleExit(boolean killed, int exitStatus) {
    synchronized (msgQueue) {
      if (debugLog != null) debugLog.log("exit "+killed+" "+exitStatus);
      /* When the plugin module exits, the last known plugin-specific
       * state is reset.  If it was killed, sending is turned off;
       * otherwise the module is restarted if still connected and sending.
       */
      setRunning(false);		// in case it's not yet handled
      synchronized (lock) {
        resetState();
      }
      if (killed) {
        sendingFlag.setBoolean(false);
      } else {
        if (debugLog != null) {
          debugLog.log("server is "+(sender == null ? "null" : "not null")+
                       ", sending.getBoolean() = "+sendingFlag.getBoolean());
        }
        if (sender != null && sendingFlag.getBoolean()) {
          if (debugLog != null) debugLog.log("lcStart restart");
          module.call("lcStart", null);
        }
      }
    }
  }

  private void setRunning(boolean val) {
    synchronized (lock) {
      if (debugLog != null) debugLog.log("run "+val);
      if (val) {
        running = true;
        wakeupMsg.enqueueAfter(wakeInterval);
      } else {
        running = false;
        wakeupMsg.cancel();
      }
    }
  }

  private void handleBadSnap() {
    synchronized (lock) {
      if (debugLog != null) {
        debugLog.log("bad snap");
      }
      state = STATE_IDLE;
    }
  }

  private void handleSnapInfo(int width, int height,
                              int vBlockWidth, int vBlockHeight, int[] flags) {
    synchronized (lock) {
      lastSnapTime = System.currentTimeMillis();
      if (debugLog != null) {
	StringBuffer buf = new StringBuffer(200);
	buf.append("snap info");
	if (!running)
	  buf.append("** not running ** ");
	for (int i = 0; i < flags.length; i++) {
	  buf.append(' ');
	  buf.append(flags[i]);
	}
	buf.append('\n');
	debugLog.log(buf.toString());
      }

    // Ignore snap info if capture got stopped or the server disconnected
    // since this snap was taken; no snap is pending then.
    if (!running || sender == null) {
      state = STATE_IDLE;
      return;
    }

    setRegionAndBlocks(width, height, vBlockWidth, vBlockHeight);

    for (int i = 0; i < flags.length; i++) {
      if (flags[i] != 0) {
        Object args[] = { new Integer(blockX(i)), new Integer(blockY(i)) };
        module.call("lcSendBlock", args);
        blocksQueued++;
      }
    }
    if (blocksQueued > blocksDone) {
      state = STATE_BLOCKS_PENDING;
      sender.sBeginFrame(width, height, vBlockWidth, vBlockHeight);
      if (debugLog != null) {
        debugLog.log("bf "+width+" "+height+" "+vBlockWidth+" "+vBlockHeight);
      }
    } else {
      state = STATE_IDLE;
    }
    }
  }

  private void handleColorMap(int i, int colorCount, byte[] colorMap) {
    synchronized (msgQueue) {
      synchronized (lock) {
        if (debugLog != null) debugLog.log("cm "+colorCount);
        if (sender != null) {
          sender.sColorMap(colorCount, colorMap, 0, colorMap.length);
        }
      }
    }
  }

  private void handleBlock(int bx, int by, int w, int h,
                          int encode, byte[] data) {
    if (sender != null) {
      synchronized (msgQueue) {
        if (sender != null) {
          synchronized (lock) {
            if (debugLog != null) {
              debugLog.log("sb"+blocksDone+" "+bx+","+by);
            }
            sender.sBlock(blocksDone, bx, by, w, h, data,
                          0, data.length);
            blocksDone++;
            if (blocksQueued == blocksDone) {
              sender.sEndFrame();
              state = STATE_IDLE;
              if (debugLog != null)
                debugLog.log("ef");
              // schedule retry right away after last block was sent
              wakeupMsg.cancel();
              wakeupMsg.enqueue();
            }
          }
          sender.rpcChannel().flush();
        }
      }
    }
  }

  private void handleMouse(int x, int y) {
    if (sender != null) {
      synchronized (msgQueue) {
        if (sender != null) {
          synchronized (lock) {
            if (mouseSent < mouseAcked
                && (x != lastMouseX || y != lastMouseY)) {
              sender.sMousePos(mouseSent, x, y);
              lastMouseX = x;
              lastMouseY = y;
              mouseSent++;
            }
          }
        }
      }
    }
  }

  public void moduleUpcall(Module mod, String name, Object args) {
    if ("exited".equals(name)) {
      Object[] rest = (Object[]) args;
      handleExit(toBoolean(rest[0]), toInt(rest[1]));
    } else if ("lcRunning".equals(name)) {
      setRunning(toBoolean(args));
    } else if ("lcSnapInfo".equals(name)) {
      Object[] rest = (Object[]) args;
      if (rest[0] == null) {
        handleBadSnap();
      } else {
        handleSnapInfo(toInt(rest[0]), toInt(rest[1]),
                       toInt(rest[2]), toInt(rest[3]), (int[]) rest[4]);
      }
    } else if ("lcColorMap".equals(name)) {
      Object[] rest = (Object[]) args;
      handleColorMap(toInt(rest[0]), toInt(rest[1]), (byte[]) rest[2]);
    } else if ("lcBlock".equals(name)) {
      Object[] rest = (Object[]) args;
      handleBlock(toInt(rest[0]), toInt(rest[1]),
                  toInt(rest[2]), toInt(rest[3]),
                  toInt(rest[4]), (byte[]) rest[5]);
    } else if ("lcMouse".equals(name)) {
      Object[] rest = (Object[]) args;
      if (rest[0] == null) {
        handleMouse(-1, -1);		// no valid position
      } else {
        handleMouse(toInt(rest[0]), toInt(rest[1]));
      }
    } else if ("captureRegion".equals(name)) {
      Object[] rest = (Object[]) args;
      regionX = toInt(rest[0]);
      regionY = toInt(rest[1]);
      regionWidth = toInt(rest[2]);
      regionHeight = toInt(rest[3]);
      suggestRegion();
    }
  }

  private void suggestRegion() {
    // The last two arguments are left null.
    Object args[]
      = { toInteger(regionX), toInteger(regionY),
          toInteger(regionWidth), toInteger(regionHeight),
          null, null };
    if (available) {
      if (debugLog != null) {
        debugLog.log("sr "+regionX+","+regionY
                     +" "+regionWidth+"x"+regionHeight);
      }
      module.call("suggestRegion", args);
    }
  }

  private int toInt(Object val) {
    return ((Integer) val).intValue();
  }

  private boolean toBoolean(Object val) {
    return ((Boolean) val).booleanValue();
  }

  private Integer toInteger(int val) {
    if (val == Integer.MAX_VALUE)
      return null;
    return new Integer(val);
  }

  private LCXmitCEvent sendingEvent = new LCXmitCEvent(this, LCXmitCEvent.START_NO_PLUGIN);
  int frameCounter;
}
