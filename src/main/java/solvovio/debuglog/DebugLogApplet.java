package solvovio.debuglog;

import java.applet.Applet;
import java.awt.Color;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * DebugLogApplet is a DebugLog client which can be used to place log
 * information on a web page.  The color of the applet indicates its
 * state.
 */
public final class DebugLogApplet extends Applet implements Observer {
    static final private Vector observers = new Vector();
    static final private DebugLog debug = new DebugLog("DLA internal");

    private String myparam;
    private URL myurl;

    /**
     * addCL adds a log reader to the list of observers.
     *
     * <br><dl> Color codes:
     * <dt><p><b>BLUE</b>   <dd> No reports yet, a reader is waiting.
     * <!------><dt><b>GREEN</b>  <dd> A reader is waiting.
     * <!------><dt><b>YELLOW</b> <dd> A reader was updated.
     * <!------><dt><b>ORANGE</b> <dd> A reader is being handed the log.
     * <!------><dt><b>MAGENTA</b><dd> A duplicate reader exists.
     * <!------><dt><b>RED</b>    <dd> Idle, i.e., not running.
     * </dl>
     *
     * @param console the reader to add
     *
     */
    public static void addCL(Observer console) {
      // calls update just once with a Vector[] array; the console is
      // added unless it hands back this class's own observers

      Vector[] me=new Vector[1];
      console.update(null,me);
      Vector expected=me[0];

      // Null means the console did not fill in the one-element array.
      if(expected==null) {
        debug.log("Unable to addCL ", console);
      } else if(expected!=observers) {
        synchronized(observers) {
          observers.addElement(console);
          observers.notifyAll();
        }
      }
    }

    /**
     * Internal only constructor.
     */
    public DebugLogApplet(String param, URL codeBase) {
      myparam=param;
      myurl=codeBase;
    }
    /**
     * Internal only function for gateway constructor.
     */
    public String getParameter(String name) {
      return (myparam!=null) ? myparam : super.getParameter(name);
    }
    /**
     * Internal only function for gateway constructor.
     */
    public URL getCodeBase() {
      // This tests myparam rather than myurl, so an instance with a null param falls back to the
      // applet stub.
      return (myparam!=null) ? myurl : super.getCodeBase();
    }
    /**
     * Standard applet constructor.
     */
    public DebugLogApplet() { setBackground(java.awt.Color.red); }


    /**
     * Standard applet stop() function.
     */
    public void stop() { setBackground(java.awt.Color.red);     }

    /**
     * Use this function to set the background.
     */
    private void updateBackground(Color color) {
      // Only a standard applet changes color; instances built with a param never draw.
      if(myparam==null) {
        setBackground(color);
        repaint();
      }
    }

    /**
     * The update() function is for internal use only.
     */
    public void update(Observable ignored, Object arg) {

        if("duplicate".equals(arg)) {
          updateBackground(java.awt.Color.magenta);
          return;
        }

        Vector vect;
        // Every branch below holds the DebugLog lock, so the ring fields read together stay
        // consistent with logRecord.
        synchronized (vect = DebugLog.logNames) {
          if (arg==null) {
            // A null argument clears readerWaiting and wakes every waiting reader.
            DebugLog.readerWaiting = false;
            vect.notifyAll();
            return;
          }

          if(arg instanceof Observer) {
            java.awt.Color oldColor = getBackground();
            updateBackground(java.awt.Color.orange);
            Observer obs= (Observer) (arg);
            // The ring array is handed over directly, with head, tail, used, logCount,
            // evictedCount and the dropping flag as 0 or 1.
            obs.update(null,
              new Object[] {
                vect,
                DebugLog.ring,
                new int[] {
                  DebugLog.head,
                  (DebugLog.head+DebugLog.used)%DebugLog.ring.length,
                  DebugLog.used,
                  DebugLog.logCount,
                  DebugLog.evictedCount,
                  DebugLog.dropping ? 1 : 0
                },
                "3.5.8 main 16660"
              }
            );
            updateBackground(oldColor);
            return;
          }

          if(arg instanceof Vector[]) {
            ((Vector[]) arg)[0]=observers;
            return;
          }

          // Element 0 holds the count the caller last saw, and at least two elements are needed;
          // this returns only once logCount differs.
          if(arg instanceof int[]) {
              int [] updatesInfo=(int[])(arg);
              while(true) {
                int lastCount = DebugLog.logCount;
                if(updatesInfo[0] == lastCount) {
                  updateBackground((lastCount==0) ? java.awt.Color.blue : java.awt.Color.green);
                  DebugLog.readerWaiting=true;
                  try {
                    // wait releases the lock so logRecord can run; after an interrupt the loop
                    // waits again if logCount is unchanged.
                    vect.wait();
                  } catch(InterruptedException e) {
                    // we've been interrupted -- so it goes.
                  }
                } else {
                  updatesInfo[0] = lastCount;
                  updatesInfo[1] = DebugLog.evictedCount;
                  updateBackground(java.awt.Color.yellow);
                  return;
                }
              }
          }
        }
    }
}
