/*
 * Stand-in for the media plug-in (not part of the client): a speaker.  It
 * wraps its child with a level meter, plays the frames of the streams
 * added to it on the device's speaker at its volume and at the volume
 * requested of each stream, and shows the level of what it plays.
 */
package solvovio.media;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Vector;

class SpeakerImpl extends Panel implements Speaker {

    private ClientImpl client;
    private int border;
    private Vector streams = new Vector();
    private float volume = 1f;
    private LevelMeter meter = new LevelMeter();

    SpeakerImpl(ClientImpl client, Component child, int border) {
	this.client = client;
	this.border = border;
	setLayout(new BorderLayout(border, 0));
	add("Center", child);
	add("East", meter);
    }

    public Insets insets() {
	return new Insets(border, border, border, border);
    }

    void showLevel(float level) {
	meter.setLevel(level);
    }

    /** A frame of a stream it hears. */
    void hear(AudioStreamCImpl stream, int seq, byte[] samples) {
	client.play(this, stream, seq, samples, volume * stream.getVolume());
    }

    // ---- Speaker

    public void addStream(AudioStreamC stream) {
	if (stream.isTransmitter() || streams.contains(stream))
	    return;
	streams.addElement(stream);
	((AudioStreamCImpl)stream).hearers.addElement(this);
    }

    public void addStreamsOn(MediaChannelC channel) {
	for (Enumeration e = channel.getStreams(); e.hasMoreElements(); ) {
	    Object s = e.nextElement();
	    if (s instanceof AudioStreamC)
		addStream((AudioStreamC)s);
	}
    }

    public Enumeration getStreams() {
	return ((Vector)streams.clone()).elements();
    }

    public void removeStream(AudioStreamC stream) {
	if (streams.removeElement(stream))
	    ((AudioStreamCImpl)stream).hearers.removeElement(this);
    }

    public void removeStreamsOn(MediaChannelC channel) {
	for (Enumeration e = getStreams(); e.hasMoreElements(); ) {
	    AudioStreamC s = (AudioStreamC)e.nextElement();
	    if (s.getChannel() == channel)
		removeStream(s);
	}
    }

    public void removeAllStreams() {
	for (Enumeration e = getStreams(); e.hasMoreElements(); )
	    removeStream((AudioStreamC)e.nextElement());
    }

    public void setVolume(float volume) {
	this.volume = volume;
    }
}
