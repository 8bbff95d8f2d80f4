package solvovio.awt;

import java.awt.Component;

import solvovio.util.ResourceManager;

/**
 * Both factories here return null for an unrecognized desc.
 */
public interface LMWidgetFactory {

  // The children may be other Components, Strings or unevaluated
  // fn forms (depending on the layout).

  public Component newWidget(String desc, ResourceManager rm,
			     Object[] children)
    throws LayoutException;

}
