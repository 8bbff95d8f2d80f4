/*
 * Stand-in for the media plug-in (not part of the client): an audio
 * stream of a media channel.  The server makes one transmitter stream on
 * each member's channel, whose frames it relays to the others, and one
 * receiver stream for each other member, whose object is that member's
 * OccupantC.  The Speakers that hear a receiver play its frames.
 */
package solvovio.media;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import solvovio.pod.MsgQueue;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

class AudioStreamCImpl extends DOImplementation implements AudioStreamC {

    private MediaChannelCImpl channel;
    private boolean transmitter;
    private DistObject object;
    private boolean created;
    private AudioStreamProxy proxy;
    private int seq;				// of the next frame sent
    private Hashtable volumes = new Hashtable();	// requester -> Float
    private EventRegistry listeners = new EventRegistry();

    /** The SpeakerImpls that hear this stream. */
    Vector hearers = new Vector();

    AudioStreamCImpl(MediaChannelCImpl channel, boolean transmitter) {
	this.channel = channel;
	this.transmitter = transmitter;
    }

    protected void rpcStart(Channel ch) throws IOException {
	proxy = new AudioStreamProxy(this, ch);
    }

    protected void rpcEnd(Proxy p) {
	proxy = null;
	if (created)
	    channel.streamChanged(MediaChannelCEvent.STREAM_DESTROYED, this);
    }

    // ---- the server's calls

    void setObject(DistObject object) {
	this.object = object;
	if (!created) {
	    created = true;
	    channel.streamChanged(MediaChannelCEvent.STREAM_CREATED, this);
	}
    }

    void receiveFrame(int seq, byte[] samples) {
	for (int i = hearers.size(); --i >= 0; )
	    ((SpeakerImpl)hearers.elementAt(i)).hear(this, seq, samples);
    }

    // ---- sending (the caller holds the queue)

    void send(byte[] samples) {
	if (proxy != null)
	    proxy.sendFrame(seq++, samples);
    }

    void setTalking(boolean talking) {
	if (proxy != null)
	    proxy.setTalking(talking);
    }

    public void transmitFromFile(final String filename) {
	new Thread("transmitFromFile " + filename) {
	    public void run() {
		MsgQueue q = msgQueue();
		if (q == null)
		    return;
		byte[] b = new byte[solvovio.client.media.Module.FRAME];
		try {
		    FileInputStream in = new FileInputStream(filename);
		    try {
			setTalkingHolding(q, true);
			int n;
			while ((n = in.read(b)) > 0) {
			    byte[] frame = new byte[n];
			    System.arraycopy(b, 0, frame, 0, n);
			    synchronized (q) {
				send(frame);
			    }
			    Thread.sleep(solvovio.client.media.Module.FRAME_MS);
			}
		    } finally {
			in.close();
			setTalkingHolding(q, false);
		    }
		} catch (Exception e) {
		    System.err.println("transmitFromFile: " + e);
		}
	    }
	}.start();
    }

    private void setTalkingHolding(MsgQueue q, boolean talking) {
	synchronized (q) {
	    setTalking(talking);
	}
    }

    // ---- AudioStreamC

    public MediaChannelC getChannel() {
	return channel;
    }

    public DistObject getObject() {
	return object;
    }

    public boolean isTransmitter() {
	return transmitter;
    }

    public void addVolumeRequest(Object requester, float volume) {
	volumes.put(requester, new Float(volume));
	listeners.fire(new AudioStreamCEvent(this));
    }

    public void removeVolumeRequest(Object requester) {
	if (volumes.remove(requester) != null)
	    listeners.fire(new AudioStreamCEvent(this));
    }

    public float getVolume() {
	float v = 1f;
	for (Enumeration e = volumes.elements(); e.hasMoreElements(); )
	    v = Math.min(v, ((Float)e.nextElement()).floatValue());
	return v;
    }

    public void addAudioStreamCListener(AudioStreamCListener l) {
	listeners.addListener(l);
    }

    public void removeAudioStreamCListener(AudioStreamCListener l) {
	listeners.removeListener(l);
    }
}
