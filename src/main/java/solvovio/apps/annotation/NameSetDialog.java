/*
 * Non-modal dialog asking for a name, built from a resource-driven layout with a message area, a
 * text field and OK/Cancel buttons. It sizes, centers and shows itself inside the constructor, so
 * callers only construct it. Completion is reported through Msg objects: OK enqueues okMsg and
 * then, through dispose, disposeMsg; Cancel enqueues only disposeMsg.
 */
package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Event;
import java.awt.Insets;
import java.awt.TextField;

import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.MsgArea;
import solvovio.awt.PWDialog;
import solvovio.pod.Msg;
import solvovio.util.ResourceManager;

public 
class NameSetDialog extends PWDialog { 

   public
   NameSetDialog(Component parent,  
                 ResourceManager rm,
                 String title,
                 String message, 
                 String name,
                 Msg okMsg,
                 Msg disposeMsg) {
      super(parent, title, false);
      this.resources = rm;
      this.okMsg = okMsg;
      this.disposeMsg = disposeMsg;
      int width = rm.getInt("width", 300);      
      int height = rm.getInt("height", 250);

      LayoutMap lm;
      try {
         lm = new LayoutMap(rm, "layout");
         if (okMsg != null) {
            // Without an okMsg the layout's okButton slot is filled with null, so okButton stays
            // null and updateOkState does nothing.
            okButton = createButton(lm, "okButton");
         } else {
            lm.put("okButton", null);
         }
         cancelButton = createButton(lm, "cancelButton");
         MsgArea msgArea = new MsgArea(lm.getRM("messageArea"));
         msgArea.setText(message);
         lm.put("messageArea", msgArea);
         inputField = LayoutFactory.createTextField(lm, "inputArea");
         inputField.setText(name);
         
         setLayout(new BorderLayout());
         add("Center", lm.getRoot());
      } catch (LayoutException e) {
         System.err.println("NameSetDialog " + e.getMessage());
         // Layout errors are turned into an unchecked exception, so construction never completes
         // with a partial layout.
         throw new IllegalArgumentException("layout error: " + e.getMessage());
      }
      // This will force dialog to lay out
      addNotify();
      // Insets are added so that width and height from the resources describe the content area
      // rather than the outer frame.
      Insets i = insets();
      resize(width + i.left + i.right, height + i.top + i.bottom);
      validate();    
      align(CENTER, CENTER);
      show();
      inputField.requestFocus();
   }

   public String getName() {
      if (inputField == null) return null;
      // Whitespace-only input counts as no name, which disables OK and blocks Enter in the field.
      String name = inputField.getText().trim();
      return name.equals("") ? null : name;
   }

   private Component createButton(LayoutMap lm, String name)
   throws LayoutException {
      Component button;
      try {
         button = new IButton(lm.getRM(name));
      } catch (IllegalArgumentException ex) {
         // If the resources cannot build an IButton, a plain AWT button labelled with the layout
         // name is used instead.
         button = new Button(name);
      }
      lm.put(name, button);
      return button;
   }

   void updateOkState() {
      if (okButton != null) {
         okButton.enable(getName() != null);
      }
   }

   public boolean action(Event e, Object arg) {
      if (e.target == cancelButton) {
         dispose();
         return true;
      }
      if (e.target == okButton ||
         (e.target == inputField && getName() != null)) {
         if (okMsg != null) okMsg.enqueue();
         dispose();
         return true;
      }
      return false;
   }

   public boolean keyUp(Event e, int key) {
      if (e.target == inputField) {
         updateOkState();
      }
      // Returning false lets the key event continue to default handling.
      return false;
   }
   public void dispose() {
      // Every close path runs through here, so disposeMsg is enqueued exactly as often as dispose
      // is called.
      if (disposeMsg != null) disposeMsg.enqueue();
      super.dispose();
   }

   Component okButton, cancelButton;
   ResourceManager resources;
   TextField inputField;
   Msg okMsg, disposeMsg;
}
