/*
 * Stand-in for the SolvoVio server (not part of the client): an image
 * slide (a snapshot, or a whiteboard with no image), the peer of
 * AnnotationProxy, with its shared annotations.  Clients draw through
 * tools they open on it: "createAnnotationTool" adds an annotation when
 * the tool publishes, "openAnnotationTool <uid> <gen>" replaces or (with
 * the one-byte stub 51) erases one; both are peers of PublishProxy.
 */
package solvovio.server;

import java.io.IOException;
import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

class ImageSlideS extends SlideS {

    static class Ann {
	int uid;
	int gen;
	byte[] bytes;
    }

    String url;
    Vector anns = new Vector();
    private int nextUid = 1;

    ImageSlideS(String url, String name) {
	super("image", name);
	this.url = url;
    }

    int indexOf(int uid) {
	for (int i = 0; i < anns.size(); i++)
	    if (((Ann)anns.elementAt(i)).uid == uid)
		return i;
	return -1;
    }

    void clearAnnotations() {
	anns.removeAllElements();
	callAll(1, new Object[0]);				// cClearAnnotations
    }

    Ann add(byte[] bytes) {
	Ann a = new Ann();
	a.uid = nextUid++;
	a.gen = 1;
	a.bytes = bytes;
	anns.addElement(a);
	callAll(0, new Object[] {new Integer(anns.size() - 1), new Integer(a.uid),	// cAddAnnotation
				 new Integer(a.gen), a.bytes});
	return a;
    }

    /** Replaces a's bytes, or erases it when they are the stub (51). */
    void replace(Ann a, byte[] bytes) {
	int i = anns.indexOf(a);
	if (i < 0)
	    return;
	if (bytes.length == 1 && bytes[0] == 51) {
	    anns.removeElementAt(i);
	    callAll(2, new Object[] {new Integer(i)});		// cRemoveAnnotation
	    return;
	}
	a.gen++;
	a.bytes = bytes;
	callAll(3, new Object[] {new Integer(i), new Integer(a.uid),	// cReplaceAnnotation
				 new Integer(a.gen), a.bytes});
    }

    SlideS copy() {
	ImageSlideS s = new ImageSlideS(url, name);
	for (int i = 0; i < anns.size(); i++)
	    s.add(((Ann)anns.elementAt(i)).bytes);
	return s;
    }

    End newEnd(Member m) {
	return new End(this, m, 143328028601420453L, 41867437500586176L) {
	    void started() {
		if (url != null)
		    call(4, new Object[] {url});			// cSetURL
		for (int i = 0; i < anns.size(); i++) {
		    Ann a = (Ann)anns.elementAt(i);
		    call(0, new Object[] {new Integer(i), new Integer(a.uid),
					  new Integer(a.gen), a.bytes});
		}
	    }

	    protected DistObject rpcConnect(String name, Proxy requester) {
		if (name.equals("createAnnotationTool"))
		    return new Tool(null);
		if (name.startsWith("openAnnotationTool ")) {
		    String rest = name.substring("openAnnotationTool ".length()).trim();
		    int sp = rest.indexOf(' ');
		    int uid = Integer.parseInt(rest.substring(0, sp).trim());
		    int gen = Integer.parseInt(rest.substring(sp + 1).trim());
		    int i = indexOf(uid);
		    Ann a = (i < 0) ? null : (Ann)anns.elementAt(i);
		    Tool t = new Tool(a);
		    t.stale = (a == null || a.gen != gen);
		    return t;
		}
		return null;
	    }

	    public void received(ServerProxy from, int index, Channel ch) {
		if (index != 0)
		    throw new IllegalArgumentException("Unknown RPC message index");
		ch.messageReceived();				// sClearAnnotations
		clearAnnotations();
	    }
	};
    }

    // PublishProxy's peer: one client's tool on this slide
    class Tool extends DOImplementation implements Receiver {
	Ann ann;			// what it edits; null until a new one is published
	boolean stale;			// opened on a gone or older annotation
	byte[] bytes;
	ServerProxy proxy;

	Tool(Ann ann) {
	    this.ann = ann;
	}

	protected void rpcStart(Channel channel) throws IOException {
	    proxy = new ServerProxy(this, channel,
				    6942172058329037386L, 21607981969749305L);
	    if (stale)					// the tool gives up
		proxy.call(0, new Object[] {(ann == null) ? new byte[0] : ann.bytes});
	}

	public void received(ServerProxy from, int index, Channel ch) {
	    switch (index) {
	    case 0:					// sDone
		ch.messageReceived();
		ch.close(null);
		return;
	    case 1:					// sPublish
		ch.messageReceived();
		if (stale || bytes == null)
		    return;
		if (ann == null)
		    ann = add(bytes);
		else if (ann.bytes != bytes)
		    replace(ann, bytes);
		return;
	    case 2:					// sReplace(bytes)
		int n = ch.getInt();
		byte[] b = new byte[Math.max(n, 0)];
		ch.getBytes(b, 0, b.length);
		ch.messageReceived();
		if (stale || n < 0)
		    return;
		bytes = b;
		if (ann != null)
		    replace(ann, b);
		return;
	    }
	    throw new IllegalArgumentException("Unknown RPC message index");
	}
    }
}
