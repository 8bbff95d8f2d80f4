package solvovio.apps.annotation;

import java.awt.Component;
import java.awt.Event;

import solvovio.parts.ButtonC;
import solvovio.parts.PWTextField;
import solvovio.parts.StringC;
import solvovio.util.ResourceManager;

//---------------------------------------------------------------------

// A PWTextField attached to a push button.
class ButtonTextField extends PWTextField {

  ButtonC pushButton;

  Component nextComponent;

  ButtonTextField(ResourceManager rsrcManager, StringC text,
      ButtonC pushButton)
  {
    super();
    bind(text);
    this.pushButton = pushButton;

    setBackground(rsrcManager.getColor("fieldBg", "#c0c0c0"));
  }

  public void setNext(Component c)
  {
    nextComponent = c;
  }

  /**
   * Return pushes the bound button and selects the text so new typing replaces it. Focus then
   * moves to the next component, or stays here when none is set.
   */
  public boolean action(Event e, Object arg)
  {
    // whenever someone presses return in a textfield, active its button
    if (pushButton != null) {
      pushButton.push();
    }

    selectAll();

    // set the keyboard focus to the next one in the sequence
    if (nextComponent != null) {
      nextComponent.requestFocus();
    }
    else {
      requestFocus();
    }

    return true;  // the event has been handled
  }
}
