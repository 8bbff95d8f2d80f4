/*
 * Connects a SlideViewerClient to an RPC Channel in both directions. Seven outgoing methods each
 * write one message, made of an index byte from 0 to 6 and at most one int, while holding the
 * channel's lock, and then send it. rpcReceive reads an index byte from 0 to 4, decodes that
 * call's arguments, calls messageReceived and then calls the matching client callback. Sent and
 * received indices are numbered separately, so 0 sent is sClearPresenterText while 0 received is
 * cLoadMeasurements. Log text is built only when logStream is non-null.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

/** server proxy for SlideViewer
 */
public class SlideViewerServerProxy extends Proxy {
    public SlideViewerServerProxy(SlideViewerClient client, Channel channel) 
	throws IOException
    {
	this.client = client;
	// client is assigned before the channel is started with this proxy, because rpcReceive hands
	// every decoded call to it; with a null channel the proxy is built but not started.
	if (channel != null) channel.start(this);
    }

    /** Return the RPC protocol hash for this interface */
    public long rpcProtocolHash() { 
	// Fixed constant sent as this side's protocol hash; the peer is expected to send a different
	// one.
	return 57427469382884327L; 
    }

    /** Return true if the RPC protocol hash for this interface is acceptable to the other host. */
    public boolean rpcPeerHashIsOK(long hash) { 
	// Only this one value is accepted; every other hash, including 0, returns false.
	if (hash != -9042005982151888309L) {
	    return false;
	} {
	    return true;
	}	
    }

    /**
    * Clear the presenter text.
    */
    public void sClearPresenterText() {
	Channel channel = rpcChannel();
	// The lock keeps startMsg, the writes and send of one call together, so calls from other
	// threads on the same channel cannot mix their bytes into this message.
	synchronized (channel) {
	    channel.startMsg(this);
	    // The message is only this index byte, with no arguments after it.
	    channel.putByte((byte) 0 /* sClearPresenterText */);
	    if (logStream != null) {  //optimize logging
		StringBuffer logStringBuffer = new StringBuffer();
		logStringBuffer.append("sClearPresenterText(");
		logStringBuffer.append(')');
		rpcLogCall(true, logStringBuffer.toString()); 
	    }
	    channel.send(); 
	}
    }

    /**
    * Ask the client to authenticate.
    */
    public void sRequestAuthentication() {
	Channel channel = rpcChannel();
	synchronized (channel) {
	    channel.startMsg(this);
	    channel.putByte((byte) 1 /* sRequestAuthentication */);
	    if (logStream != null) {  //optimize logging
		StringBuffer logStringBuffer = new StringBuffer();
		logStringBuffer.append("sRequestAuthentication(");
		logStringBuffer.append(')');
		rpcLogCall(true, logStringBuffer.toString()); 
	    }
	    channel.send(); 
	}
    }

    /**
    * Ask auditorium client to reset.
    */
    public void sResetAuditorium() {
	Channel channel = rpcChannel();
	synchronized (channel) {
	    channel.startMsg(this);
	    channel.putByte((byte) 2 /* sResetAuditorium */);
	    if (logStream != null) {  //optimize logging
		StringBuffer logStringBuffer = new StringBuffer();
		logStringBuffer.append("sResetAuditorium(");
		logStringBuffer.append(')');
		rpcLogCall(true, logStringBuffer.toString()); 
	    }
	    channel.send(); 
	}
    }

    /**
    * Tell the client to send us load measurements.
    */
    public void sSendLoadMeasurements(int period) {
	Channel channel = rpcChannel();
	synchronized (channel) {
	    channel.startMsg(this);
	    channel.putByte((byte) 3 /* sSendLoadMeasurements */);
	    // period is written as one int after index 3; for a period of 30 the log line reads
	    // sSendLoadMeasurements(30).
	    channel.putInt(period);
	    if (logStream != null) {  //optimize logging
		StringBuffer logStringBuffer = new StringBuffer();
		logStringBuffer.append("sSendLoadMeasurements(");
		logStringBuffer.append(period);
		logStringBuffer.append(')');
		rpcLogCall(true, logStringBuffer.toString()); 
	    }
	    channel.send(); 
	}
    }

    /**
     * group is one int after index 4; sSetqosMemberList and sTryToJoin use the same one-int layout
     * with indices 5 and 6, so only the index byte tells the three calls apart.
     */
    public void sSetMemberList(int group) {
	Channel channel = rpcChannel();
	synchronized (channel) {
	    channel.startMsg(this);
	    channel.putByte((byte) 4 /* sSetMemberList */);
	    channel.putInt(group);
	    if (logStream != null) {  //optimize logging
		StringBuffer logStringBuffer = new StringBuffer();
		logStringBuffer.append("sSetMemberList(");
		logStringBuffer.append(group);
		logStringBuffer.append(')');
		rpcLogCall(true, logStringBuffer.toString()); 
	    }
	    channel.send(); 
	}
    }

    public void sSetqosMemberList(int group) {
	Channel channel = rpcChannel();
	synchronized (channel) {
	    channel.startMsg(this);
	    channel.putByte((byte) 5 /* sSetqosMemberList */);
	    channel.putInt(group);
	    if (logStream != null) {  //optimize logging
		StringBuffer logStringBuffer = new StringBuffer();
		logStringBuffer.append("sSetqosMemberList(");
		logStringBuffer.append(group);
		logStringBuffer.append(')');
		rpcLogCall(true, logStringBuffer.toString()); 
	    }
	    channel.send(); 
	}
    }

    public void sTryToJoin(int group) {
	Channel channel = rpcChannel();
	synchronized (channel) {
	    channel.startMsg(this);
	    channel.putByte((byte) 6 /* sTryToJoin */);
	    channel.putInt(group);
	    if (logStream != null) {  //optimize logging
		StringBuffer logStringBuffer = new StringBuffer();
		logStringBuffer.append("sTryToJoin(");
		logStringBuffer.append(group);
		logStringBuffer.append(')');
		rpcLogCall(true, logStringBuffer.toString()); 
	    }
	    channel.send(); 
	}
    }

    protected void rpcReceive() {
	Channel channel = rpcChannel();
	// The leading byte selects the call; each case must read its arguments in the sender's order,
	// because getInt and getString take no field name.
	switch (channel.getByte()) {
	case 0: {
	    // The order of the reads alone decides which value becomes softwareVersion, presTotal or
	    // audTotal.
	    int softwareVersion = channel.getInt();
	    int presTotal = channel.getInt();
	    int audTotal = channel.getInt();
	    // Each case reads all its arguments first, then calls messageReceived, and only then logs
	    // and calls the client.
	    channel.messageReceived();
	    if (logStream != null) logLoadMeasurements(softwareVersion, presTotal, audTotal);
	    client.cLoadMeasurements(softwareVersion, presTotal, audTotal);
	    return;
	}
	case 1: {
	    DistObject g = channel.getObject();
	    channel.messageReceived();
	    if (logStream != null) logNewChatGroup(g);
	    client.cNewChatGroup(g);
	    return;
	}
	case 2: {
	    // The four strings are read in the same order that cSetupBranding takes them.
	    String presLabel = channel.getString();
	    String audLabel = channel.getString();
	    String logoURL = channel.getString();
	    String skinName = channel.getString();
	    channel.messageReceived();
	    if (logStream != null) logSetupBranding(presLabel, audLabel, logoURL, skinName);
	    client.cSetupBranding(presLabel, audLabel, logoURL, skinName);
	    return;
	}
	case 3: {
	    channel.messageReceived();
	    // Calls with no arguments log a fixed string instead of building a StringBuffer.
	    if (logStream != null) rpcLogCall(false, "cShowInit()"); //optimize logging
	    client.cShowInit();
	    return;
	}
	case 4: {
	    channel.messageReceived();
	    if (logStream != null) rpcLogCall(false, "cShowMain()"); //optimize logging
	    client.cShowMain();
	    return;
	}
	// Any byte outside 0 to 4 ends decoding with an IllegalArgumentException before the client is
	// called.
	default: throw new IllegalArgumentException("Unknown RPC message index");
	}
    }

    /** Logs the received call.*/
    private void logLoadMeasurements(int softwareVersion, int presTotal, int audTotal) {
	// For values 3, 10 and 200 this builds cLoadMeasurements(3, 10, 200).
	StringBuffer logStringBuffer = new StringBuffer();
	logStringBuffer.append("cLoadMeasurements(");
	logStringBuffer.append(softwareVersion);
	logStringBuffer.append(", ");
	logStringBuffer.append(presTotal);
	logStringBuffer.append(", ");
	logStringBuffer.append(audTotal);
	logStringBuffer.append(')');
	rpcLogCall(false, logStringBuffer.toString()); 
    }

    /** Logs the received call.*/
    private void logNewChatGroup(DistObject g) {
	StringBuffer logStringBuffer = new StringBuffer();
	logStringBuffer.append("cNewChatGroup(");
	// StringBuffer.append(Object) uses String.valueOf, so a null g is logged as null.
	logStringBuffer.append(g);
	logStringBuffer.append(')');
	rpcLogCall(false, logStringBuffer.toString()); 
    }

    /** Logs the received call.*/
    private void logSetupBranding(String presLabel, String audLabel, String logoURL, String skinName) {
	StringBuffer logStringBuffer = new StringBuffer();
	logStringBuffer.append("cSetupBranding(");
	// String arguments go through rpcAppendString instead of plain append, unlike the int and
	// object arguments in the other log methods.
	rpcAppendString(logStringBuffer, presLabel);
	logStringBuffer.append(", ");
	rpcAppendString(logStringBuffer, audLabel);
	logStringBuffer.append(", ");
	rpcAppendString(logStringBuffer, logoURL);
	logStringBuffer.append(", ");
	rpcAppendString(logStringBuffer, skinName);
	logStringBuffer.append(')');
	rpcLogCall(false, logStringBuffer.toString()); 
    }

    /**
     * Set once in the constructor and the target of every call decoded by rpcReceive.
     */
    private SlideViewerClient client;

}
