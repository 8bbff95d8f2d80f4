/*
 * Encodes capture-side calls as messages on an rpc Channel, and decodes the two acknowledgement
 * messages that come back before handing them to a CaptureAckListener. Each outgoing method takes
 * the channel's lock, starts a message, writes a one-byte message index and then its arguments,
 * optionally logs the call, and sends. Holding the lock for the whole message keeps concurrent
 * senders from interleaving fields. Incoming messages arrive through rpcReceive, which reads the
 * index byte and one int, marks the message received, and then calls the listener. The peer must
 * decode outgoing indices 0 to 4 and encode incoming indices 0 and 1 in exactly these layouts.
 */
package solvovio.capture;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class CaptureRpcProxy extends Proxy {

    /**
     * Receives the decoded acknowledgements; it is set once in the constructor and is not
     * null-checked before rpcReceive calls it.
     */
    private CaptureAckListener _user;

    CaptureRpcProxy(CaptureAckListener user, Channel channel) throws IOException {
        // _user is stored before the channel is started, so the listener is in place before the
        // channel can deliver to this proxy; a null channel skips starting.
        _user = user;
        if (channel != null)
            channel.start(this);
    }

    public long rpcProtocolHash() {
        return 9021029178964976L;
    }

    /**
     * Accepts the peer only when its hash equals one fixed constant; any other value makes this
     * return false.
     */
    public boolean rpcPeerHashIsOK(long peerHash) {
        if (peerHash != 3623850426901963634L)
            return false;
        return true;
    }

    public void sBeginFrame(int width, int height, int blockWidth, int blockHeight) {
        Channel channel = rpcChannel();
        synchronized (channel) {
            channel.startMsg(this);
            // Index 0 identifies sBeginFrame, and the four ints follow in this order, which the
            // receiver must read in the same order.
            channel.putByte((byte) 0);
            channel.putInt(width);
            channel.putInt(height);
            channel.putInt(blockWidth);
            channel.putInt(blockHeight);
            // The log string is built only when a log stream is set, and before send, while the
            // channel lock is still held.
            if (logStream != null) {
                StringBuffer buf = new StringBuffer();
                buf.append("sBeginFrame(");
                buf.append(width);
                buf.append(", ");
                buf.append(height);
                buf.append(", ");
                buf.append(blockWidth);
                buf.append(", ");
                buf.append(blockHeight);
                buf.append(')');
                rpcLogCall(true, buf.toString());
            }
            channel.send();
        }
    }

    public void sBlock(int blockIndex, int x, int y, int width, int height, byte data[],
                       int offset, int length) {
        Channel channel = rpcChannel();
        synchronized (channel) {
            channel.startMsg(this);
            channel.putByte((byte) 1);
            channel.putInt(blockIndex);
            channel.putInt(x);
            channel.putInt(y);
            channel.putInt(width);
            channel.putInt(height);
            // A null array is encoded as length -1 with no bytes, which keeps it distinct from an
            // empty array (length 0); otherwise only the length bytes starting at offset are
            // written.
            if (data == null) {
                channel.putInt(-1);
            } else {
                channel.putInt(length);
                channel.putBytes(data, offset, length);
            }
            if (logStream != null) {
                StringBuffer buf = new StringBuffer();
                buf.append("sBlock(");
                buf.append(blockIndex);
                buf.append(", ");
                buf.append(x);
                buf.append(", ");
                buf.append(y);
                buf.append(", ");
                buf.append(width);
                buf.append(", ");
                buf.append(height);
                buf.append(", ");
                if (data == null) {
                    buf.append("null");
                } else {
                    // With logArrayDepth below 1, the array is shown as [...] instead of having
                    // its bytes dumped.
                    if (logArrayDepth < 1) {
                        buf.append("[...]");
                    } else {
                        rpcAppendByteArray(buf, data, offset, length);
                    }
                }
                buf.append(')');
                rpcLogCall(true, buf.toString());
            }
            channel.send();
        }
    }

    public void sColorMap(int colorCount, byte data[], int offset, int length) {
        Channel channel = rpcChannel();
        synchronized (channel) {
            channel.startMsg(this);
            // Index 2 carries the colour count and then uses the same length-prefixed byte
            // encoding as sBlock.
            channel.putByte((byte) 2);
            channel.putInt(colorCount);
            if (data == null) {
                channel.putInt(-1);
            } else {
                channel.putInt(length);
                channel.putBytes(data, offset, length);
            }
            if (logStream != null) {
                StringBuffer buf = new StringBuffer();
                buf.append("sColorMap(");
                buf.append(colorCount);
                buf.append(", ");
                if (data == null) {
                    buf.append("null");
                } else {
                    if (logArrayDepth < 1) {
                        buf.append("[...]");
                    } else {
                        rpcAppendByteArray(buf, data, offset, length);
                    }
                }
                buf.append(')');
                rpcLogCall(true, buf.toString());
            }
            channel.send();
        }
    }

    public void sEndFrame() {
        Channel channel = rpcChannel();
        synchronized (channel) {
            channel.startMsg(this);
            // Index 3 carries no arguments, so the message is only the index byte.
            channel.putByte((byte) 3);
            if (logStream != null) {
                StringBuffer buf = new StringBuffer();
                buf.append("sEndFrame(");
                buf.append(')');
                rpcLogCall(true, buf.toString());
            }
            channel.send();
        }
    }

    public void sMousePos(int sequence, int mouseX, int mouseY) {
        Channel channel = rpcChannel();
        synchronized (channel) {
            channel.startMsg(this);
            // Index 4 is followed by the sequence and then the x and y coordinates.
            channel.putByte((byte) 4);
            channel.putInt(sequence);
            channel.putInt(mouseX);
            channel.putInt(mouseY);
            if (logStream != null) {
                StringBuffer buf = new StringBuffer();
                buf.append("sMousePos(");
                buf.append(sequence);
                buf.append(", ");
                buf.append(mouseX);
                buf.append(", ");
                buf.append(mouseY);
                buf.append(')');
                rpcLogCall(true, buf.toString());
            }
            channel.send();
        }
    }

    protected void rpcReceive() {
        int blocksAcked, mouseAcked;
        Channel channel = rpcChannel();
        // The first byte selects the message: 0 is a block acknowledgement and 1 a mouse
        // acknowledgement, and each carries one int.
        switch (channel.getByte()) {
            case 0:
                blocksAcked = channel.getInt();
                // messageReceived is called after the argument is read and before the listener
                // runs, so the listener only handles a value already taken off the channel.
                channel.messageReceived();
                if (logStream != null) {
                    logAckBlock(blocksAcked);
                }
                _user.cAckBlock(blocksAcked);
                return;
            case 1:
                mouseAcked = channel.getInt();
                channel.messageReceived();
                if (logStream != null) {
                    logAckMouse(mouseAcked);
                }
                _user.cAckMouse(mouseAcked);
                return;
        }
        // Any other index byte ends in IllegalArgumentException, and the rest of that message is
        // left unread.
        throw new IllegalArgumentException("Unknown RPC message index");
    }

    /**
     * Incoming calls are logged with false, while the send methods pass true.
     */
    private void logAckBlock(int blocksAcked) {
        StringBuffer buf = new StringBuffer();
        buf.append("cAckBlock(");
        buf.append(blocksAcked);
        buf.append(')');
        rpcLogCall(false, buf.toString());
    }

    private void logAckMouse(int mouseAcked) {
        StringBuffer buf = new StringBuffer();
        buf.append("cAckMouse(");
        buf.append(mouseAcked);
        buf.append(')');
        rpcLogCall(false, buf.toString());
    }
}
