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


    static void createPairedLabels(LayoutMap map, 
				   String resource, 
				   String label1, 
				   String label2,
				   MsgQueue msgQueue, 
				   SeatingC seating)
	throws LayoutException
    {
	ColorLabel label1Cmpt = null;
	ColorLabel label2Cmpt = null;

	if (map.has(label1)) {
	    label1Cmpt = new ColorLabel(map.getRM(label1));
	}
	if (map.has(label2)) {
	    label2Cmpt = new ColorLabel(map.getRM(label2));
	}

	PairedLabelPanel p = 
	    new PairedLabelPanel(map.getRM(resource), msgQueue, seating, 
			label1Cmpt, label2Cmpt);

	map.put(resource, p);
	if (label1Cmpt != null) {
	    map.put(label1, label1Cmpt);
	}
	if (label2Cmpt != null) {
	    map.put(label2, label2Cmpt);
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
	MoodCanvas c = new MoodCanvas(map.getRM(moodMsgArea), msgQueue, 
				      seating, m);
	map.put(msgArea, m);
	map.put(moodMsgArea, c);
    }


    static Speaker getSpeaker(LayoutMap map, String resource) 
	throws LayoutException
    {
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
