package solvovio.apps.annotation;

import solvovio.awt.IButton;
import solvovio.pod.Applet;
import solvovio.util.ResourceManager;

/**
 * A TabButton carries the name of its tab, read from the "tab" resource.
 */

class TabButton extends IButton
{
    String tabName;

    TabButton(ResourceManager rm)
    {
        this(rm, null);
    }

    TabButton(ResourceManager rm, Applet applet)
    {
        super(rm, applet);
        // Read once at construction; tabName does not follow later resource changes.
        tabName = rm.getString("tab");
    }
}
