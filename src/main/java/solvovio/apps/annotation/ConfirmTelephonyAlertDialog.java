package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.awt.Insets;

import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.PWDialog;
import solvovio.pod.Msg;
import solvovio.pod.MsgQueue;
import solvovio.util.ResourceManager;

/**
 * The silence alert of the phone recording.  The buttons re-arm the alert
 * after 60 or 300 seconds or at once (silence60Msg, silence300Msg,
 * silence0Msg); the panel then disposes the dialog.  Turning the alert
 * off, or closing the window, disposes the dialog and then enqueues
 * silenceOffMsg.
 */
public 
class ConfirmTelephonyAlertDialog extends PWDialog { 

   /**
    * alertLevel chooses the text: for 2 the key "message2" is read, then "message", then the
    * built-in line.
    */
   public
   ConfirmTelephonyAlertDialog(Component parent,  
                               AuditoriumApplet applet,
                               RecorderC recorder,
                               ResourceManager rm,
                               int alertLevel,
                               Msg silence60Msg,
                               Msg silence300Msg,
                               Msg silence0Msg,
                               Msg silenceOffMsg,
                               MsgQueue msgQueue) {
      super(parent, rm.getString("title", "Telephony Alert"), false);
      this.silence60Msg = silence60Msg;
      this.silence300Msg = silence300Msg;
      this.silence0Msg = silence0Msg;
      this.silenceOffMsg = silenceOffMsg;
      int width = rm.getInt("width", 300);      
      int height = rm.getInt("height", 150);

      LayoutMap lm;
      try {
         lm = new LayoutMap(rm, "layout");
         silence60Button =
            LayoutFactory.createAppletButton(lm, "silence60", applet);
         silence300Button =
            LayoutFactory.createAppletButton(lm, "silence300", applet);
         silence0Button =
            LayoutFactory.createAppletButton(lm, "silence0", applet);
         silenceOffButton =
            LayoutFactory.createAppletButton(lm, "silenceOff", applet);
         // The message may differ by alert level.
         LayoutFactory.createMsgArea(lm, "messageArea").setText(
            rm.getString("message" + alertLevel, rm.getString("message",
                         "No sound is being heard on the phone line.")));
         if (lm.has("phoneStatus")) {
            // The recorder fills the phone status slot, but only if the layout has one.
            recorder.makePhoneStatusLabel(lm, "phoneStatus");
         }
         
         setLayout(new BorderLayout());
         add("Center", lm.getRoot());
      } catch (LayoutException e) {
         System.err.println("ConfirmTelephonyAlertDialog " + e.getMessage());
         throw new IllegalArgumentException("layout error: " + e.getMessage());
      }
      // This will force dialog to lay out
      addNotify();
      Insets i = insets();
      // insets() gives the real borders only once addNotify has made the peer.
      resize(width + i.left + i.right, height + i.top + i.bottom);
      validate();    
      align(CENTER, CENTER);
      show();
   }

   private boolean turnOff() {
      // Unlike the other choices, turning off disposes the dialog first and only then enqueues
      // silenceOffMsg.
      dispose();
      silenceOffMsg.enqueue();
      return true;
   }

   public boolean action(Event e, Object arg) {
      // The re-arm buttons only enqueue their message; the dialog stays open until the panel
      // disposes it.
      if (e.target == silence60Button) silence60Msg.enqueue();
      else if (e.target == silence300Button) silence300Msg.enqueue();
      else if (e.target == silence0Button) silence0Msg.enqueue();
      else if (e.target == silenceOffButton) return turnOff();
      else return false;
      // All four buttons count as handled.
      return true;
   }

   public boolean handleEvent(Event e) {
      // Closing the window has the same effect as the off button.
      if (e.id == Event.WINDOW_DESTROY) return turnOff();
      return super.handleEvent(e);
   }

   Component silence60Button, silence300Button, silence0Button,
             silenceOffButton;
   Msg silence60Msg, silence300Msg, silence0Msg, silenceOffMsg;
}
