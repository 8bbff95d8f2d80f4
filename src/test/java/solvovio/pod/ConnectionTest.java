package solvovio.pod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Label;
import java.net.URL;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import solvovio.parts.IntC;
import solvovio.parts.StringC;
import solvovio.rpc.Channel;
import solvovio.rpc.ClientConnection;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.server.IntS;
import solvovio.server.Server;
import solvovio.server.Service;
import solvovio.server.StringS;

/** A client reaches the server stand-in over a loopback socket. */
public class ConnectionTest {

    Server server;
    Connector connector;
    MsgQueue queue;

    @Before
    public void setUp() throws Exception {
	// Port 0 lets the server take any free port, which getPort() reads back.
	server = new Server(0);
	server.start();
	connector = Connector.forHost("127.0.0.1", server.getPort(), Connector.TCP_ONLY);
	queue = Connector.newMsgQueue("test");
	// The queue is started before any connection, since the client's deliveries run on it.
	queue.start();
    }

    @After
    public void tearDown() {
	queue.destroy();
	server.stop();
    }

    interface Condition {
	boolean holds();
    }

    static void await(Condition c) throws InterruptedException {
	long end = System.currentTimeMillis() + 10000;
	while (!c.holds()) {
	    assertTrue("timed out", System.currentTimeMillis() < end);
	    Thread.sleep(20);
	}
    }

    /** Records why its channel ended. */
    static class Ending extends DOImplementation {
	volatile String reason;
	protected void rpcStart(Channel channel) throws java.io.IOException {
	    new ConnMgrServerProxy(null, channel);	// any real stub
	}
	protected void rpcEnd(Proxy proxy) {
	    // The reason is read from the channel when the proxy ends, and stays null until then.
	    reason = proxy.rpcChannel().closedReason();
	}
    }

    @Test
    public void intCarriesCallsBothWays() throws Exception {
	final IntS counter = new IntS(42, true);
	server.register("counter", counter);
	final IntC value = new IntC();
	connector.openConnection(queue, "counter", "solvovio.parts.IntC", value, null, null);
	await(new Condition() {
	    public boolean holds() { return value.getValue() == 42 && value.isEditable(); }
	});
	// The client's value is changed while holding the queue, so the change does not interleave
	// with its deliveries.
	synchronized (queue) {
	    value.setValue(7);
	}
	await(new Condition() {
	    public boolean holds() { return counter.getValue() == 7; }
	});
    }

    @Test
    public void messagesLongerThanOneBufferArriveWhole() throws Exception {
	longTextBothWays(connector);
    }

    @Test
    public void httpModesCarryCallsBothWays() throws Exception {
	longTextBothWays(Connector.forHost("127.0.0.1", server.getPort(), Connector.HTTP_ONLY));
	// In this mode the code base is set to the server's own address and port.
	Connector forwarded = Connector.forHost("127.0.0.1", server.getPort(), Connector.HTTP80_ONLY);
	forwarded.setCodeBase(new URL("http://127.0.0.1:" + server.getPort() + "/"));
	longTextBothWays(forwarded);
    }

    // a text longer than one buffer to the client's StringC, and a longer one back
    void longTextBothWays(Connector connector) throws Exception {
	StringBuffer b = new StringBuffer();
	// 12000 characters, more than one buffer; the reply doubles that to 24000.
	for (int i = 0; i < 12000; i++)
	    b.append((char)('a' + i % 26));
	final String big = b.toString();
	final StringS text = new StringS(big, true);
	server.register("text", text);
	final StringC value = new StringC();
	connector.openConnection(queue, "text", "solvovio.parts.StringC", value, null, null);
	await(new Condition() {
	    public boolean holds() { return big.equals(value.getValue()) && value.isEditable(); }
	});
	// The upper-cased prefix makes the reply differ from the text already held, so the old value
	// cannot satisfy the wait.
	final String back = big.toUpperCase() + big;
	synchronized (queue) {
	    value.setValue(back);
	}
	await(new Condition() {
	    public boolean holds() { return back.equals(text.getText()); }
	});
    }

    /** Takes a sub-object by name, and records the object a call names. */
    static class Parent extends DOImplementation {
	final IntC child = new IntC();
	volatile DistObject named;
	protected void rpcStart(Channel channel) throws java.io.IOException {
	    channel.start(new Proxy() {
		protected void rpcReceive() {
		    // The call number byte is skipped, then the one object argument is read;
		    // messageReceived ends the message.
		    rpcChannel().getByte();
		    named = rpcChannel().getObject();
		    rpcChannel().messageReceived();
		}
	    });
	}
	protected DistObject rpcConnect(String name, Proxy requester) {
	    // Only "value" resolves, and any other name gives null.
	    return name.equals("value") ? child : null;
	}
    }

    @Test
    public void subObjectIsConnectedAndPassedByReference() throws Exception {
	final IntS shared = new IntS(42, false);
	server.register("parent", new Service() {
	    public DistObject open(String protocol) {
		return new DOImplementation() {
		    protected void rpcStart(Channel ch) throws java.io.IOException {
			solvovio.server.ServerProxy p = new solvovio.server.ServerProxy(null, ch, 0, 0);
			DistObject part = shared.open(protocol);
			// The part is connected under "value" first and then passed in call 0. The client must
			// resolve it to its own child, hence the check that the two are equal.
			p.rpcConnect("value", part);
			p.call(0, new Object[] {part});
		    }
		};
	    }
	});
	final Parent parent = new Parent();
	connector.openConnection(queue, "parent", "test", parent, null, null);
	await(new Condition() {
	    public boolean holds() { return parent.named != null && parent.child.getValue() == 42; }
	});
	assertEquals(parent.child, parent.named);
    }

    @Test
    public void callsSentBeforeThePeerClosesAreDelivered() throws Exception {
	server.register("once", new Service() {
	    public DistObject open(String protocol) {
		return new DOImplementation() {
		    protected void rpcStart(Channel ch) throws java.io.IOException {
			solvovio.server.ServerProxy p = new solvovio.server.ServerProxy(null, ch,
				9167786730107077225L, 50980967483264850L);
			p.call(0, new Object[] {new Long(42)});		// doSet
			ch.close("done");
		    }
		};
	    }
	});
	final IntC value = new IntC();
	synchronized (queue) {		// the calls wait on the queue until the break is in
	    connector.openConnection(queue, "once", "solvovio.parts.IntC", value, null, null);
	    // Holding the queue for 500 ms lets the close arrive before the doSet is delivered, and
	    // the value must still become 42.
	    Thread.sleep(500);
	}
	await(new Condition() {
	    public boolean holds() { return value.getValue() == 42; }
	});
    }

    @Test
    public void aCallThatFailsDoesNotHoldUpTheNext() throws Exception {
	server.register("odd", new Service() {
	    public DistObject open(String protocol) {
		return new DOImplementation() {
		    protected void rpcStart(Channel ch) throws java.io.IOException {
			solvovio.server.ServerProxy p = new solvovio.server.ServerProxy(null, ch,
				9167786730107077225L, 50980967483264850L);
			p.call(7, new Object[0]);			// no such call
			p.call(0, new Object[] {new Long(42)});		// doSet
		    }
		};
	    }
	});
	final IntC value = new IntC();
	connector.openConnection(queue, "odd", "solvovio.parts.IntC", value, null, null);
	await(new Condition() {
	    public boolean holds() { return value.getValue() == 42; }
	});
    }

    @Test
    public void unknownEntityEndsWithUnknownService() throws Exception {
	final Ending client = new Ending();
	// "nobody" is not registered, so the protocol name plays no part.
	connector.openConnection(queue, "nobody", "x.Proto", client, null, null);
	await(new Condition() {
	    public boolean holds() { return client.reason != null; }
	});
	assertEquals("Unknown service", client.reason);
    }

    @Test
    public void hashMismatchClosesWithProtocolMismatch() throws Exception {
	server.register("counter", new IntS(1, false));
	final Ending client = new Ending();
	// The client names IntC's protocol, but its channel speaks another stub's, so the hashes
	// differ.
	connector.openConnection(queue, "counter", "solvovio.parts.IntC", client, null, null);
	await(new Condition() {
	    public boolean holds() { return client.reason != null; }
	});
	assertEquals("Protocol mismatch", client.reason);
    }

    @Test
    public void serverGoingAwayShowsServerDisconnected() throws Exception {
	// An array, so the anonymous service can set the flag.
	final boolean[] opened = new boolean[1];
	server.register("room", new Service() {
	    public DistObject open(String protocol) {
		opened[0] = true;
		return new DOImplementation() {
		    protected void rpcStart(Channel ch) throws java.io.IOException {
			ch.start(new Proxy());
		    }
		};
	    }
	});
	final Hashtable params = new Hashtable();
	params.put("pw.eName", "room");
	params.put("pw.port", String.valueOf(server.getPort()));
	params.put("pw.connectMode", "t");
	final URL base = new URL("http://127.0.0.1:" + server.getPort() + "/");
	final Applet applet = new Applet();
	applet.setStub(new AppletStub() {
	    public boolean isActive() { return true; }
	    public URL getDocumentBase() { return base; }
	    public URL getCodeBase() { return base; }
	    public String getParameter(String name) { return (String)params.get(name); }
	    public AppletContext getAppletContext() { return null; }
	    public void appletResize(int width, int height) { }
	});
	applet.init();
	applet.start();
	await(new Condition() {
	    public boolean holds() { return opened[0]; }
	});
	// The server is stopped only after the service was opened, so the message reflects a live
	// connection dropping, not a failed connect.
	server.stop();
	await(new Condition() {
	    public boolean holds() { return shownText(applet) != null; }
	});
	assertEquals("Server disconnected", shownText(applet));
	applet.stop();
	applet.destroy();
    }

    @Test
    public void detachUnbindsTheQueueFromTheConnector() {
	MsgQueue invisible = Connector.newMsgQueue("invisible", false);
	ChannelMsgQueue hub = (ChannelMsgQueue)invisible.getTCBMsgQueue(ChannelMsgQueue.acceptKey);
	connector.detach(invisible);
	assertNull(hub.connectorImpl);
	// The link is put back and detach is run again, to check that it clears the link each time,
	// not just the first.
	hub.connectorImpl = connector.impl;
	connector.detach(invisible);
	assertNull(hub.connectorImpl);
    }

    @Test
    public void aCancelledSidelinedMessageLeavesTheOthersQueued() throws Exception {
	final MsgQueue q = Connector.newMsgQueue("sideline");
	final boolean[] delivered = new boolean[1];
	Msg ready = new Msg(q) {
	    public void deliver() { delivered[0] = true; }
	};
	Msg held = new Msg(q) {
	    public void deliver() { }
	};
	ready.enqueue();
	// held is sidelined rather than enqueued. Cancelling it must not keep ready from being
	// delivered once the queue starts.
	q.tcbQueue.sideline(held);
	held.cancel();
	// The queue starts only after both messages are in place.
	q.start();
	await(new Condition() {
	    public boolean holds() { return delivered[0]; }
	});
	q.destroy();
    }

    @Test
    public void aConnectionWithoutRunnerRunsNoQueue() {
	ClientConnection c = new ClientConnection("127.0.0.1", server.getPort(),
		Connector.TCP_ONLY, connector.impl, null);
	// A connection built with no runner runs no queue, not even the test's.
	assertFalse(c.isRunner(queue.tcbQueue));
    }

    /**
     * Gives the text of the first Label, or null when none is shown yet.
     */
    static String shownText(Applet applet) {
	Component[] c = applet.getComponents();
	for (int i = 0; i < c.length; i++)
	    if (c[i] instanceof Label)
		return ((Label)c[i]).getText();
	return null;
    }
}
