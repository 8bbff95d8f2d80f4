/*
 * Stand-in for the media plug-in (not part of the client): a push-to-talk
 * microphone button.  While it is held down, the device's microphone
 * frames go out on its stream: the one bound, or the transmitter stream
 * of the channel bound.  It shows its label, or its images (up, down,
 * inactive when disabled, active while it transmits).
 */
package solvovio.media;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

class MicrophoneImpl extends Canvas implements Microphone {

    private ClientImpl client;
    private String label;
    private Image[] images;		// up, down, inactive, active
    private AudioStreamCImpl stream;
    private MediaChannelCImpl channel;
    private boolean down;

    MicrophoneImpl(ClientImpl client, String label, Image[] images) {
	this.client = client;
	this.label = label;
	this.images = images;
    }

    /** The stream it sends on, or null. */
    AudioStreamCImpl transmitter() {
	if (stream != null)
	    return stream;
	return (channel == null) ? null : channel.transmitter();
    }

    private void press(boolean down) {
	if (down != this.down) {
	    this.down = down;
	    client.talk(this, down);
	    repaint();
	}
    }

    public boolean mouseDown(Event e, int x, int y) {
	if (isEnabled())
	    press(true);
	return true;
    }

    public boolean mouseUp(Event e, int x, int y) {
	press(false);
	return true;
    }

    public void disable() {
	press(false);
	super.disable();
	repaint();
    }

    public void enable() {
	super.enable();
	repaint();
    }

    // ---- Microphone

    public String getLabel() {
	return label;
    }

    public Image[] getImages() {
	return images;
    }

    public void setLabel(String label) {
	this.label = label;
	repaint();
    }

    public void setImages(Image imageUp, Image imageDown, Image imageInactive,
			  Image imageActive) {
	images = new Image[] {imageUp, imageDown, imageInactive, imageActive};
	repaint();
    }

    public void bind(AudioStreamC stream) {
	unbind();
	this.stream = (AudioStreamCImpl)stream;
    }

    public void bind(MediaChannelC channel) {
	unbind();
	this.channel = (MediaChannelCImpl)channel;
    }

    public void unbind() {
	press(false);
	stream = null;
	channel = null;
    }

    // ---- looks

    public Dimension preferredSize() {
	if (images != null && images[0] != null)
	    return new Dimension(images[0].getWidth(this), images[0].getHeight(this));
	FontMetrics fm = getFontMetrics(getFont());
	return new Dimension(fm.stringWidth(label) + 16, fm.getHeight() + 8);
    }

    public Dimension minimumSize() {
	return preferredSize();
    }

    public void paint(Graphics g) {
	Dimension d = size();
	if (images != null) {
	    Image i = !isEnabled() ? images[2] : down ? images[1] : images[0];
	    if (down && transmitter() != null)
		i = images[3];
	    if (i != null)
		g.drawImage(i, 0, 0, this);
	    return;
	}
	g.setColor(down ? Color.orange : getBackground());
	g.fillRect(0, 0, d.width, d.height);
	g.setColor(Color.lightGray);
	g.draw3DRect(0, 0, d.width - 1, d.height - 1, !down);
	g.setColor(isEnabled() ? getForeground() : Color.gray);
	FontMetrics fm = g.getFontMetrics();
	g.drawString(label, (d.width - fm.stringWidth(label)) / 2,
		     (d.height + fm.getAscent() - fm.getDescent()) / 2);
    }
}
