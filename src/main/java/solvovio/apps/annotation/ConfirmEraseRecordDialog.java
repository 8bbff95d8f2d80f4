package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.awt.Insets;

import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.PWDialog;
import solvovio.pod.Msg;
import solvovio.util.ResourceManager;

/**
 * Asked when recording starts while the log is not empty: append to the
 * recording (appendMsg), erase it and record anew (eraseMsg), or cancel
 * (cancelMsg, also sent when the window is closed).  The dialog goes
 * away by itself once a choice is made.
 */
public 
class ConfirmEraseRecordDialog extends PWDialog { 

   public
   ConfirmEraseRecordDialog(Component parent,  
                            ResourceManager rm,
                            Msg appendMsg,
                            Msg eraseMsg,
                            Msg cancelMsg) {
      super(parent, rm.getString("title", "Start Recording"), false);
      this.appendMsg = appendMsg;
      this.eraseMsg = eraseMsg;
      this.cancelMsg = cancelMsg;
      // These are the inside size; the borders are added on top, so with 300 and 5-pixel side
      // insets the window is 310 wide.
      int width = rm.getInt("width", 300);      
      int height = rm.getInt("height", 150);

      LayoutMap lm;
      try {
         lm = new LayoutMap(rm, "layout");
         appendButton = LayoutFactory.createButton(lm, "appendButton");
         eraseButton = LayoutFactory.createButton(lm, "eraseButton");
         cancelButton = LayoutFactory.createButton(lm, "cancelButton");
         LayoutFactory.createMsgArea(lm, "messageArea").setText(
            rm.getString("message", "The current recording is not empty.\n" +
                         "Append to it, or erase it and record anew?"));
         
         setLayout(new BorderLayout());
         add("Center", lm.getRoot());
      } catch (LayoutException e) {
         System.err.println("ConfirmEraseRecordDialog " + e.getMessage());
         throw new IllegalArgumentException("layout error: " + e.getMessage());
      }
      // This will force dialog to lay out
      addNotify();
      // insets() gives the real borders only once addNotify has made the peer.
      Insets i = insets();
      resize(width + i.left + i.right, height + i.top + i.bottom);
      validate();    
      align(CENTER, CENTER);
      show();
   }

   /**
    * Each choice enqueues exactly one message and closes the dialog; returning true marks the
    * event handled.
    */
   private boolean choose(Msg msg) {
      msg.enqueue();
      dispose();
      return true;
   }

   public boolean action(Event e, Object arg) {
      if (e.target == appendButton) return choose(appendMsg);
      if (e.target == eraseButton) return choose(eraseMsg);
      if (e.target == cancelButton) return choose(cancelMsg);
      // Events from any other target are left unhandled.
      return false;
   }

   public boolean handleEvent(Event e) {
      // Closing the window counts as cancel, so that way out also ends in a reply.
      if (e.id == Event.WINDOW_DESTROY) return choose(cancelMsg);
      return super.handleEvent(e);
   }

   Component appendButton, eraseButton, cancelButton;
   Msg appendMsg, eraseMsg, cancelMsg;
}
