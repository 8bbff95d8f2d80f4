package solvovio.apps.annotation;

import java.applet.Applet;
import java.awt.TextField;

import solvovio.awt.ColorLabel;
import solvovio.awt.IButton;
import solvovio.awt.IPWCheckbox;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.MsgArea;
import solvovio.parts.IntC;
import solvovio.parts.PWCheckboxGroup;
import solvovio.parts.PWColorLabel;
import solvovio.parts.StringC;
import solvovio.pod.MsgQueue;

// Builds the widgets named in a layout.  Each method makes its widget
// from the resources of the layout entry, puts it into the map under
// the same name and returns it.

class LayoutFactory {

    // ------------------------------------------------------------
    // Buttons

    static IButton createButton(LayoutMap map, String resource)
	throws LayoutException
    {
	// The same name picks both the resource entry and the slot in the map.
	IButton b = new IButton(map.getRM(resource));
	map.put(resource, b);
	return b;
    }


    static IButton createChoiceButton(LayoutMap map, String resource,
				      String[] stateKeys)
	throws LayoutException
    {
	// The button gets one state for each key in stateKeys.
	IButton b = new IButton(map.getRM(resource), stateKeys);
	map.put(resource, b);
	return b;
    }


    static IButton createAppletButton(LayoutMap map, String resource,
				      Applet applet)
	throws LayoutException
    {
	// Same as createButton, but the button is also given the applet.
	IButton b = new IButton(map.getRM(resource), applet);
	map.put(resource, b);
	return b;
    }


    static IButton createAppletChoiceButton(LayoutMap map, String resource,
					    String[] stateKeys, Applet applet)
	throws LayoutException
    {
	IButton b = new IButton(map.getRM(resource), stateKeys, applet);
	map.put(resource, b);
	return b;
    }


    static PWCheckboxGroup createCheckboxGroup(LayoutMap map,
					       String[] resources,
					       int[] values,
					       IntC state)
	throws LayoutException
    {
	PWCheckboxGroup group = new PWCheckboxGroup();

	// resources and values run in parallel: values[i] is the value of checkbox i, and a shorter
	// values array throws ArrayIndexOutOfBoundsException.
	for (int i = 0; i < resources.length; i++) {
	    IPWCheckbox c = new IPWCheckbox(map.getRM(resources[i]), group);
	    map.put(resources[i], c);
	    group.addChoice(c, values[i]);
	}
	// Only the checkboxes go into the map; the group itself has no slot and is bound to state only
	// after every choice is in.
	group.bind(state);
	return group;
    }

    // ------------------------------------------------------------
    // Labels and text

    static ColorLabel createColorLabel(LayoutMap map, String resource)
	throws LayoutException
    {
	ColorLabel l = new ColorLabel(map.getRM(resource));
	map.put(resource, l);
	return l;
    }


    static PWColorLabel createStringColorLabel(LayoutMap map, String resource,
					       StringC value)
	throws LayoutException
    {
	// Takes a StringC value; createIntColorLabel is the same for an IntC.
	PWColorLabel l = new PWColorLabel(map.getRM(resource), value);
	map.put(resource, l);
	return l;
    }


    static PWColorLabel createIntColorLabel(LayoutMap map, String resource,
					    IntC value)
	throws LayoutException
    {
	// Takes an IntC value; createStringColorLabel is the same for a StringC.
	PWColorLabel l = new PWColorLabel(map.getRM(resource), value);
	map.put(resource, l);
	return l;
    }


    static MsgArea createMsgArea(LayoutMap map, String resource)
	throws LayoutException
    {
	MsgArea m = new MsgArea(map.getRM(resource));
	map.put(resource, m);
	return m;
    }


    static MsgArea createBoundMsgArea(LayoutMap map, String resource,
				      StringC value)
	throws LayoutException
    {
	// The area shows value rather than text set by the caller.
	MsgArea m = new MsgArea(map.getRM(resource), value);
	map.put(resource, m);
	return m;
    }


    static TextField createTextField(LayoutMap map, String resource)
	throws LayoutException
    {
	// ComponentFactory makes the field; this method only makes it editable.
	TextField text = ComponentFactory.createTextField(map, resource);
	text.setEditable(true);		// bound to no StringC: the user types in it
	return text;
    }

    // ------------------------------------------------------------
    // Slides

    static SlidePanel createSlidePanel(LayoutMap map, String resource,
				       SlideClientContext context,
				       SlideDisplayC slideDisplay)
	throws LayoutException
    {
	// context and slideDisplay go straight to the panel; this method adds only the map entry.
	SlidePanel p = new SlidePanel(map.getRM(resource), context,
				      slideDisplay);
	map.put(resource, p);
	return p;
    }


    // The "slide i of n" line with the title of the set.

    static SlideTitlePanel createSlideTitlePanel(LayoutMap map, String resource,
					       SlideDisplayC slideDisplay,
					       boolean presenter,
					       MsgQueue msgQueue)
	throws LayoutException
    {
	// The presenter flag and the queue go to the panel unchanged.
	SlideTitlePanel p = new SlideTitlePanel(map.getRM(resource),
						slideDisplay, presenter,
						msgQueue);
	map.put(resource, p);
	return p;
    }


    // The image named by a string, such as the presenter's picture.

    static ImageStringBinder createImageStringBinder(LayoutMap map, String resource,
					     SlideClientContext context,
					     StringC imageName)
	throws LayoutException
    {
	ImageStringBinder b = new ImageStringBinder(map.getRM(resource),
						    context, imageName);
	map.put(resource, b);
	return b;
    }

}
