package solvovio.apps.annotation;

import java.awt.Font;

import solvovio.awt.IButton;
import solvovio.awt.IPWCheckbox;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.MsgArea;
import solvovio.parts.IntC;
import solvovio.parts.PWCheckboxGroup;
import solvovio.parts.PWTextArea;
import solvovio.util.ResourceManager;

// Layout helpers of the slide views and panels.  Those LayoutFactory
// also has are handed on to it.

class LayoutUtil {

    static MsgArea createMsgArea(LayoutMap map, String resource)
	throws LayoutException
    {
	return LayoutFactory.createMsgArea(map, resource);
    }


    static IButton createButton(LayoutMap map, String resource)
	throws LayoutException
    {
	return LayoutFactory.createButton(map, resource);
    }


    static PWCheckboxGroup createCheckboxGroup(LayoutMap map,
					       String[] resources,
					       int[] values,
					       IntC state)
	throws LayoutException
    {
	return LayoutFactory.createCheckboxGroup(map, resources, values, state);
    }


    // The caller adds the checkbox to the group with its value.

    static IPWCheckbox createCheckbox(LayoutMap map, String resource,
				      PWCheckboxGroup group)
	throws LayoutException
    {
	IPWCheckbox c = new IPWCheckbox(map.getRM(resource), group);
	map.put(resource, c);
	return c;
    }


    static PWTextArea createTextArea(LayoutMap map, String resource)
	throws LayoutException
    {
	PWTextArea text = new PWTextArea();
	map.put(resource, text);

	ResourceManager rm = map.getRM(resource);
	Font f = rm.getFont("font");
	if (f != null) {
	    text.setFont(f);
	}
	text.setForeground(rm.getColor("fg", "#000000"));
	text.setBackground(rm.getColor("bg", "#ffffff"));

	return text;
    }

}
