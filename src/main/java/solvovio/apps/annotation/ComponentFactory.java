/*
 * Builds the annotation client's AWT components from layout resources and registers them for
 * layout. Each create method asks the LayoutMap for the ResourceManager under a resource name,
 * builds a component from it, and puts the component back into the map under that same name, so
 * later lookups by name find it. The seat map and message area methods build a small group of
 * linked components in one call. getSpeaker and getMicrophone only read the map and return what
 * they find when it has the expected type.
 */
package solvovio.apps.annotation;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Font;

import solvovio.apps.chatparts.RichChatArea;
import solvovio.awt.ColorLabel;
import solvovio.awt.IPWCheckbox;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.MsgArea;
import solvovio.media.Microphone;
import solvovio.media.Speaker;
import solvovio.parts.IntC;
import solvovio.parts.PWILabel;
import solvovio.parts.PWTextField;
import solvovio.pod.MsgQueue;
import solvovio.util.ResourceManager;

class ComponentFactory {

    static IPWCheckbox createCheckbox(LayoutMap map, String resource)
	throws LayoutException
    {
	IPWCheckbox c;

	c = new IPWCheckbox(map.getRM(resource));
	map.put(resource, c);
	return c;
    }


    static Checkbox createAwtCheckbox(LayoutMap map, String resource) 
	throws LayoutException
    {
	String label;
	Checkbox c;

	// The AWT checkbox takes only its label text from the resource, under the key label.
	label = map.getRM(resource).getString("label");
	c = new Checkbox(label);
	map.put(resource, c);
	return c;
    }


    static PWILabel createLabel(LayoutMap map, String resource, IntC choice)
	throws LayoutException
    {
	PWILabel l;
	l = new PWILabel(map.getRM(resource), choice);
	// Without a shared choice the label is set to entry 0, so it shows a value from the start.
	if (choice == null) {
	    l.select(0);
	}
	map.put(resource, l);
	return l;
    }


    static PWTextField createTextField(LayoutMap map, String resource)
	throws LayoutException
    {
	PWTextField text = new PWTextField(3);
	map.put(resource, text);

	ResourceManager rm = map.getRM(resource);
	// The font is optional; the colours fall back to black text on white when fg or bg is unset.
	Font f = rm.getFont("font");
	if (f != null) {
	    text.setFont(f);
	}
	text.setForeground(rm.getColor("fg", "#000000"));
	text.setBackground(rm.getColor("bg", "#ffffff"));
	
	return text;
    }


    static SlideList createSlideList(LayoutMap map, String resource)
	throws LayoutException
    {
	SlideList sl = new SlideList(map.getRM(resource));
	map.put(resource, sl);
	return sl;
    }


    static RichChatArea createChatArea(LayoutMap map, String resource)
	throws LayoutException
    {
	RichChatArea a = new RichChatArea(map.getRM(resource));
	map.put(resource, a);
	return a;
    }


    static QnATextArea createQnATextArea(LayoutMap map, String resource)
	throws LayoutException
    {
	QnATextArea a = new QnATextArea(map.getRM(resource));
	map.put(resource, a);
	return a;
    }


    static void createSeatMap(LayoutMap map, 
				   String resource, 
				   String seatLabel, 
				   String rowLabel,
				   MsgQueue msgQueue, 
				   SeatingC seating)
	throws LayoutException
    {
	ColorLabel seatLabelCmpt = null;
	ColorLabel rowLabelCmpt = null;

	// Each caption label is built only if the map has a resource for it; otherwise SeatMap
	// receives null in its place and nothing is registered under that name.
	if (map.has(seatLabel)) {
	    seatLabelCmpt = new ColorLabel(map.getRM(seatLabel));
	}
	if (map.has(rowLabel)) {
	    rowLabelCmpt = new ColorLabel(map.getRM(rowLabel));
	}

	SeatMap seatMap = 
	    new SeatMap(map.getRM(resource), msgQueue, seating, 
			seatLabelCmpt, rowLabelCmpt);

	map.put(resource, seatMap);
	if (seatLabelCmpt != null) {
	    map.put(seatLabel, seatLabelCmpt);
	}
	if (rowLabelCmpt != null) {
	    map.put(rowLabel, rowLabelCmpt);
	}
    }


    static void createMsgArea(LayoutMap map, 
			      String msgArea, 
			      String moodMsgArea,
			      MsgQueue msgQueue,
			      SeatingC seating)
	throws LayoutException
    {
	MsgArea m = new MsgArea(map.getRM(msgArea));
	// The mood canvas is wired to the message area built just above, and each is then registered
	// under its own name.
	MoodCanvas c = new MoodCanvas(map.getRM(moodMsgArea), msgQueue, 
				      seating, m);
	map.put(msgArea, m);
	map.put(moodMsgArea, c);
    }


    static Speaker getSpeaker(LayoutMap map, String resource) 
	throws LayoutException
    {
	// A missing entry and a component of another type both give null, since instanceof is false
	// for null.
	Component o = map.get(resource);
	if (o instanceof Speaker) {
	    return (Speaker) o;
	}
	else {
	    return null;
	}
    }


    static Microphone getMicrophone(LayoutMap map, String resource) 
	throws LayoutException
    {
	Component o = map.get(resource);
	if (o instanceof Microphone) {
	    return (Microphone) o;
	}
	else {
	    return null;
	}
    }

}
