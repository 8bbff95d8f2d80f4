package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Event;
import java.awt.Insets;

import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.MsgArea;
import solvovio.awt.PWDialog;
import solvovio.pod.Msg;
import solvovio.util.ResourceManager;

/**
 * Asks the user to confirm an action.  OK enqueues okMsg; the dialog
 * enqueues doneMsg whenever it goes away.  Without an okMsg it is an
 * alert with a single button.
 */
public 
class ConfirmationDialog extends PWDialog { 

   public
   ConfirmationDialog(Component parent,  
                      ResourceManager rm,
                      String title,
                      String message, 
                      Msg okMsg,
                      Msg doneMsg) {
      super(parent, title, false);
      this.okMsg = okMsg;
      this.doneMsg = doneMsg;
      int width = rm.getInt("width", 300);      
      int height = rm.getInt("height", 150);

      LayoutMap lm;
      try {
         lm = new LayoutMap(rm, "layout");
         // Without okMsg the ok slot is filled with null, and only the cancel button is shown.
         if (okMsg != null) {
            okButton = createButton(lm, "okButton");
         } else {
            lm.put("okButton", null);
         }
         cancelButton = createButton(lm, "cancelButton");
         MsgArea msgArea = new MsgArea(lm.getRM("messageArea"));
         msgArea.setText(message);
         lm.put("messageArea", msgArea);
         
         setLayout(new BorderLayout());
         add("Center", lm.getRoot());
      } catch (LayoutException e) {
         System.err.println("ConfirmationDialog " + e.getMessage());
         throw new IllegalArgumentException("layout error: " + e.getMessage());
      }
      // This will force dialog to lay out
      addNotify();
      Insets i = insets();
      resize(width + i.left + i.right, height + i.top + i.bottom);
      validate();    
      align(CENTER, CENTER);
      show();
   }

   private Component createButton(LayoutMap lm, String name)
   throws LayoutException {
      Component button;
      // When IButton rejects the resource, a plain AWT Button labelled with the key is used
      // instead.
      try {
         button = new IButton(lm.getRM(name));
      } catch (IllegalArgumentException ex) {
         button = new Button(name);
      }
      lm.put(name, button);
      return button;
   }

   public boolean action(Event e, Object arg) {
      // Cancel sends nothing of its own; doneMsg still goes out through dispose.
      if (e.target == cancelButton) {
         dispose();
         return true;
      }
      // okMsg is enqueued before dispose, so it goes ahead of doneMsg.
      if (e.target == okButton) {
         okMsg.enqueue();
         dispose();
         return true;
      }
      return false;
   }

   /**
    * Every call of dispose enqueues doneMsg, from a button or from outside, and a second call
    * enqueues it again.
    */
   public void dispose() {
      if (doneMsg != null) doneMsg.enqueue();
      super.dispose();
   }

   Component okButton, cancelButton;
   Msg okMsg, doneMsg;
}
