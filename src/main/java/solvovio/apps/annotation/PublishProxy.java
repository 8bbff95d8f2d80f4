/*
 * Carries a publish session over an RPC channel. sDone, sPublish and sReplace each write a
 * one-byte message index and their arguments, then send; rpcReceive reads incoming messages and
 * hands index 0 to the ByteReplaceReceiver as cReplace. Each send holds the channel's lock from
 * startMsg to send so calls from different threads cannot mix their bytes. Calls are logged only
 * while logStream is set.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class PublishProxy extends Proxy {

    private ByteReplaceReceiver target;

    PublishProxy(ByteReplaceReceiver receiver, Channel c) throws IOException
    {
        target = receiver;
        // With a null channel the proxy is built but not started on any channel.
        if (c != null) {
            c.start(this);
        }
    }

    public long rpcProtocolHash() {
        return 21607981969749305L;
    }

    public boolean rpcPeerHashIsOK(long sHash) {
        // A peer is accepted only when its hash equals this one fixed value.
        if (sHash != 6942172058329037386L) {
            return false;
        }
        return true;
    }

    public void sDone()
    {
        final PublishProxy     s = this;
        final Channel          c = s.rpcChannel();

        synchronized (c) {
            c.startMsg(s);
            // Message indices here are 0 for sDone, 1 for sPublish and 2 for sReplace; the peer
            // must use the same numbering.
            c.putByte(((byte) 0));
            if (s.logStream != null) {
                //  Format call...
                final StringBuffer     lS = new StringBuffer();
                
                lS.append("sDone(");
                lS.append(')');
                s.rpcLogCall(true, lS.toString());
            }
            c.send();
        }
    }

    public void sPublish()
    {
        final PublishProxy     s = this;
        final Channel          c = s.rpcChannel();

        synchronized (c) {
            c.startMsg(s);
            c.putByte(((byte) 1));
            if (s.logStream != null) {
                //  Format call...
                final StringBuffer     lS = new StringBuffer();
                
                lS.append("sPublish(");
                lS.append(')');
                s.rpcLogCall(true, lS.toString());
            }
            c.send();
        }
    }

    public void sReplace(byte[] newBytes, int offset, int length)
    {
        final PublishProxy     s = this;
        final Channel          c = s.rpcChannel();

        synchronized (c) {
            c.startMsg(s);
            c.putByte(((byte) 2));
            // A null array goes out as length -1; otherwise the length is followed by exactly that
            // many bytes from offset, e.g. offset 4 and length 3 send bytes 4 to 6.
            if (newBytes == null) {
                c.putInt((-1));
            } else {
                c.putInt(length);
                c.putBytes(newBytes, offset, length);
            }
            if (s.logStream != null) {
                //  Format call...
                final StringBuffer     lS = new StringBuffer();
                
                lS.append("sReplace(");
                if (newBytes == null) {
                    lS.append("null");
                } else if (s.logArrayDepth < 1) {
                    lS.append("[...]");
                } else {
                    s.rpcAppendByteArray(lS, newBytes, offset, length);
                }
                lS.append(')');
                s.rpcLogCall(true, lS.toString());
            }
            c.send();
        }
    }

    protected void rpcReceive()
    {
        final PublishProxy     s = this;
        final Channel          m = s.rpcChannel();

        switch (m.getByte()) {
            case 0: {
                //  ByteReplaceReceiver.cReplace.
                byte[]                 newBytes;
                
                newBytes = null;
                {
                    final int              _r1 = m.getInt();
                    
                    // A negative length decodes to null, matching the -1 that sReplace writes for
                    // null.
                    if (_r1 < 0) {
                        newBytes = null;
                    } else {
                        final int              _l1 = s.
                            rpcCheckArrayLength(_r1);
                        
                        newBytes = new byte[_l1];
                        m.getBytes(newBytes, 0, _r1);
                    }
                }
                // The whole message is read before it is logged and passed to the receiver.
                m.messageReceived();
                if (s.logStream != null) {
                    logCReplace(newBytes);
                }
                target.cReplace(newBytes);
                break;
            }
            
            // Any index other than 0 throws IllegalArgumentException.
            default: {
                throw new IllegalArgumentException("Unknown RPC message " + 
                                                   "index");
            }
        }
    }

    private void logCReplace(byte[] newBytes)
    {
        final StringBuffer     lS = new StringBuffer();
        final PublishProxy     s = this;
        
        lS.append("cReplace(");
        if (newBytes == null) {
            lS.append("null");
        } else if (s.logArrayDepth < 1) {
            lS.append("[...]");
        } else {
            s.rpcAppendByteArray(lS, newBytes, 0, newBytes.length);
        }
        lS.append(')');
        // The first argument is false here, for an incoming call, and true in the sending methods.
        s.rpcLogCall(false, lS.toString());
    }
}
