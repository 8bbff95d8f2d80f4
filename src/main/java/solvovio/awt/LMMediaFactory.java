/*
 * Builds speaker and microphone widgets, asking the optional media Client first. It falls back to
 * plain AWT components when there is no client or the client returns null. Resource values supply
 * border size, colours, font, label text and an image base name. Any other description yields
 * null.
 */
package solvovio.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Label;

import solvovio.media.Client;
import solvovio.util.ResourceManager;

// widget factory for media components (speaker and microphone)

public class LMMediaFactory implements LMWidgetFactory {

    /**
     * May be null, in which case every widget is built from the AWT fallback.
     */
    Client client;

    public LMMediaFactory(Client c){
	client=c;
    }

    public Component newWidget(String desc, ResourceManager rm,
			       Object[] children)
	throws LayoutException {

	if ("Speaker".equals(desc)) {
	    return createSpeaker(rm,children);
	}

	if ("Microphone".equals(desc)) {
	    return createMicrophone(rm,children);
	}

	return null;
    }

    private Component getSingleChild(Object[] children) {
	// Yields a child only when exactly one is given and it is a Component. Null or zero-length
	// arrays give null.
	Object child = (children != null ? children.length : 0) == 1 ? children[0] : null;

	if (child instanceof Component)
	    return (Component)child;

	return null;
    }

    private Component createSpeaker(ResourceManager rm,
			       Object[] children)
	throws LayoutException {

	Component child = getSingleChild(children);
	if (child == null) throw new LayoutException("Speaker requires a single child Component");

	int borderSize = rm.getInt("borderSize", 2);

	Component w = null;
	if (client != null) w = client.newSpeaker(child, borderSize);
	// The fallback is a ColorPanel with a vertical BoxLayout given borderSize, holding only the
	// child.
	if (w == null) {
	    ColorPanel p = new ColorPanel(rm);
	    p.setLayout(new BoxLayout("v", borderSize, borderSize));
	    p.add("/*/", child);
	    w = p;
	}
	
	// Colours apply to whichever widget was built, the client's or the fallback.
	Color bg = rm.getColor("bg");
	Color fg = rm.getColor("fg");
	if (bg != null) w.setBackground(bg);
	if (fg != null) w.setForeground(fg);
	return w;
    }

    private Component createMicrophone(ResourceManager rm,
			       Object[] children)
	throws LayoutException {

	if (children != null && children.length > 0)
	    throw new LayoutException("Microphone cannot have child components");

	String images = rm.getString("images");

	Component w = null;
	// The images base name selects four image variants by suffix. Without a client or a client
	// widget, an ILabel shows only the -x image.
	if (images != null) {
	    if (client != null)
		w = client.newMicrophone(rm.getFileImage(images + "-u").getImage(),
					 rm.getFileImage(images + "-d").getImage(),
					 rm.getFileImage(images + "-x").getImage(),
					 rm.getFileImage(images + "-r").getImage(),
					 false);
	    if (w == null)
		w = new ILabel(rm.getFileImage(images + "-x"));
	}
	else {
	    String text = rm.getString("text", "Hold to Talk");
	    if (client != null) w = client.newMicrophone(text);
	    // Only a microphone made by the client gets the colours and font. The Label fallback keeps
	    // the AWT defaults.
	    if (w != null) {
		Color bg = rm.getColor("bg");
		Color fg = rm.getColor("fg");
		Font ft = rm.getFont("font");
		if (bg != null) w.setBackground(bg);
		if (fg != null) w.setForeground(fg);
		if (ft != null) w.setFont(ft);
	    }
	    else w = new Label(text);
	}
	return w;
    }

}
