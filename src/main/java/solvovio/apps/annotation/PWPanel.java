/*
 * Wraps one component in a panel and reports every event the panel handles to an Observer before
 * the default handling runs.
 */
package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.util.Observer;

import solvovio.awt.ColorPanel;

public 
class PWPanel extends ColorPanel {

   static PWPanel
   create(Observer obs, Component src) {
      PWPanel p = new PWPanel();
      p.setLayout(new BorderLayout());
      p.add("Center", src);
      p.observer = obs;
      return p;
   }

   public Observer observer;

   public boolean
   handleEvent(Event evt) {
      if (observer != null) {
         // The Observer gets a null Observable and the AWT Event as its argument.
         observer.update(null, evt);
      }
      return super.handleEvent(evt);
   }

}
