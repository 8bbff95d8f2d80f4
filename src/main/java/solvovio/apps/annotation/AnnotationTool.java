/*
 * Base class for remote annotation tools. rpcStart binds a PublishProxy and registers the tool
 * with the host, and rpcEnd drops the proxy and unregisters the tool. While the tool is CONNECTED,
 * flush, publish and close forward replacement bytes, publish and done messages through that
 * proxy.
 */
package solvovio.apps.annotation;

import java.awt.Event;
import java.awt.Graphics;
import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.Proxy;

abstract class AnnotationTool extends DOImplementation
implements ByteReplaceReceiver {
    ImageSlideC imageSlide;
    SlideAnnotationArea host;

    private PublishProxy stream;

    public final static int
	UNHANDLED = 0, HANDLED = 1, UNHANDLED_COMPLETE = 4,
	COMPLETE = 2, ABANDON = 3;

    public final static int PRECONNECT = 0, CONNECTED = 1, POSTCONNECT = 2;

    int state;

    protected AnnotationTool(ImageSlideC imageSlide,
			     SlideAnnotationArea host) {
	this.imageSlide = imageSlide;
	this.host = host;
    }

    /**
     * Only one connection is allowed per tool. A second start closes the new channel and leaves
     * the state untouched, so once a tool reaches POSTCONNECT it never reconnects.
     */
    protected void rpcStart(Channel channel) throws IOException {
	if (state != PRECONNECT) {
	    channel.close("Attempted reconnect");
	    return;
	}
	stream = new PublishProxy(this, channel);
	state = CONNECTED;
	host.addAnnotationTool(this);
    }

    protected void rpcEnd(Proxy p) {
	stream = null;
	state = POSTCONNECT;
	host.removeAnnotationTool(this);
    }

    /**
     * An incoming replace from the peer discards this tool's edit by abandoning it, which sends
     * done if the tool is still connected.
     */
    public void cReplace(byte[] bytes) {
	abandon();
    }

    protected void open(ImmutableAnnotation annotation) {
	imageSlide.openAnnotationTool(this, annotation.getUid(), annotation.getGen());
    }

    protected void create() {
	imageSlide.createAnnotationTool(this);
    }

    /**
     * Calls in any state other than CONNECTED are dropped without error, since stream is null
     * before rpcStart and after rpcEnd.
     */
    protected void flush(byte[] bytes) {
	if (state == CONNECTED)
	    stream.sReplace(bytes, 0, bytes.length);
    }

    protected void publish() {
	if (state == CONNECTED)
	    stream.sPublish();
    }

    protected void close() {
	if (state == CONNECTED)
	    stream.sDone();
    }

    public void abandon() {
	close();
    }

    protected SlidePanel panel() {
	return host.slidePanel;
    }

    public abstract ImmutableAnnotation getAnnotation();

    abstract int handleEvent(Event e, SlidePanel panel);

    public abstract void paint(Graphics g, SlidePanel panel);
}
