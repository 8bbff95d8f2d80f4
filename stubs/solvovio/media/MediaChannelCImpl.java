/*
 * Stand-in for the media plug-in (not part of the client): a media
 * channel, a chat group's "mediaChannel".  The server connects its
 * streams as the sub-objects "transmitter" and "receiver"; a stream is
 * created once the server has given its object, and destroyed when its
 * channel ends.
 */
package solvovio.media;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

class MediaChannelCImpl extends DOImplementation implements MediaChannelC {

    private Vector streams = new Vector();	// the created streams
    private EventRegistry listeners = new EventRegistry();

    protected void rpcStart(Channel ch) throws IOException {
	new MediaChannelProxy(ch);
    }

    protected DistObject rpcConnect(String name, Proxy requester) {
	if (name.equals("transmitter") || name.equals("receiver"))
	    return new AudioStreamCImpl(this, name.equals("transmitter"));
	return null;
    }

    void streamChanged(int id, AudioStreamCImpl stream) {
	if (id == MediaChannelCEvent.STREAM_CREATED)
	    streams.addElement(stream);
	else
	    streams.removeElement(stream);
	listeners.fire(new MediaChannelCEvent(id, this, stream));
    }

    /** The transmitter stream, or null. */
    AudioStreamCImpl transmitter() {
	for (int i = 0; i < streams.size(); i++) {
	    AudioStreamCImpl s = (AudioStreamCImpl)streams.elementAt(i);
	    if (s.isTransmitter())
		return s;
	}
	return null;
    }

    public Enumeration getStreams() {
	return ((Vector)streams.clone()).elements();
    }

    public Enumeration getStreams(DistObject remoteChannel) {
	Vector v = new Vector();
	for (int i = 0; i < streams.size(); i++) {
	    AudioStreamCImpl s = (AudioStreamCImpl)streams.elementAt(i);
	    if (s.getObject() == remoteChannel)
		v.addElement(s);
	}
	return v.elements();
    }

    public void addMediaChannelCListener(MediaChannelCListener l) {
	listeners.addListener(l);
    }

    public void removeMediaChannelCListener(MediaChannelCListener l) {
	listeners.removeListener(l);
    }
}
