package solvovio.apps.annotation;

import java.awt.Event;

import solvovio.awt.IButton;
import solvovio.util.ResourceManager;

/**
 * A CommandButton runs its command itself when clicked: the expand button
 * opens the applet's expanded slide frame.  It sits in the slide area,
 * which is donated to another page, so its clicks never reach the applet.
 */

class CommandButton extends IButton
{
    private AuditoriumSlidesApplet target;

    CommandButton(ResourceManager rm, AuditoriumSlidesApplet applet)
    {
        super(rm, applet);
        target = applet;
    }

    public boolean action(Event e, Object arg)
    {
        target.showExpandedFrame();
        return true;
    }
}
