package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

// Protocol hashes: own 35628247776697360, accepted peer 3553666949704914011.
// The server's stub uses the mirror pair (own 3553666949704914011,
// accepted peer 35628247776697360).  Shorts travel as ints.

class SlideControlProxy extends Proxy {

    private SlideControlSink   target;

    SlideControlProxy(SlideControlSink t, Channel c) throws IOException
    {
        target = t;
        if (c != null) {
            c.start(this);
        }
    }

    public long rpcProtocolHash() {
        return 35628247776697360L;
    }

    public boolean rpcPeerHashIsOK(long sHash) {
        if (sHash != 3553666949704914011L) {
            return false;
        }
        return true;
    }

    public void sTelepoint(short x, short y)
    {
        final SlideControlProxy s = this;
        final Channel          c = s.rpcChannel();

        synchronized (c) {
            c.startMsg(s);
            c.putByte(((byte) 0));
            c.putInt(x);
            c.putInt(y);
            if (s.logStream != null) {
                //  Format call...
                final StringBuffer     lS = new StringBuffer();
                
                lS.append("sTelepoint(");
                lS.append(x);
                lS.append(", ");
                lS.append(y);
                lS.append(')');
                s.rpcLogCall(true, lS.toString());
            }
            c.send();
        }
    }

    public void sTelepointerOff()
    {
        final SlideControlProxy s = this;
        final Channel          c = s.rpcChannel();

        synchronized (c) {
            c.startMsg(s);
            c.putByte(((byte) 1));
            if (s.logStream != null) {
                //  Format call...
                final StringBuffer     lS = new StringBuffer();
                
                lS.append("sTelepointerOff(");
                lS.append(')');
                s.rpcLogCall(true, lS.toString());
            }
            c.send();
        }
    }

    protected void rpcReceive()
    {
        final SlideControlProxy s = this;
        final Channel          m = s.rpcChannel();

        switch (m.getByte()) {
            case 0: {
                //  SlideControlSink.cCancelPrefetch.
                final DistObject       slide = m.getObject();
                
                m.messageReceived();
                if (s.logStream != null) {
                    logCCancelPrefetch(slide);
                }
                target.cCancelPrefetch(slide);
                break;
            }
            
            case 1: {
                //  SlideControlSink.cPrefetch.
                final DistObject       slide = m.getObject();
                
                m.messageReceived();
                if (s.logStream != null) {
                    logCPrefetch(slide);
                }
                target.cPrefetch(slide);
                break;
            }
            
            case 2: {
                //  SlideControlSink.cSetInfo.
                final int              index = m.getInt();
                final int              count = m.getInt();
                final int              nextIndex = m.getInt();
                final int              nextCount = m.getInt();
                
                m.messageReceived();
                if (s.logStream != null) {
                    logCSetInfo(index, count, nextIndex, nextCount);
                }
                target.cSetInfo(index, count, nextIndex, nextCount);
                break;
            }
            
            case 3: {
                //  SlideControlSink.cSetParams.
                final String           annotationFont = m.getString();
                
                m.messageReceived();
                if (s.logStream != null) {
                    logCSetParams(annotationFont);
                }
                target.cSetParams(annotationFont);
                break;
            }
            
            case 4: {
                //  SlideControlSink.cShowSlide.
                final DistObject       slide = m.getObject();
                
                m.messageReceived();
                if (s.logStream != null) {
                    logCShowSlide(slide);
                }
                target.cShowSlide(slide);
                break;
            }
            
            case 5: {
                //  SlideControlSink.cTelepoint.
                final short            x = (short) m.getInt();
                final short            y = (short) m.getInt();
                
                m.messageReceived();
                if (s.logStream != null) {
                    logCTelepoint(x, y);
                }
                target.cTelepoint(x, y);
                break;
            }
            
            case 6: {
                //  SlideControlSink.cTelepointerOff.
                m.messageReceived();
                if (s.logStream != null) {
                    logCTelepointerOff();
                }
                target.cTelepointerOff();
                break;
            }
            
            default: {
                throw new IllegalArgumentException("Unknown RPC message " + 
                                                   "index");
            }
        }
    }

    private void logCCancelPrefetch(DistObject slide)
    {
        final StringBuffer     lS = new StringBuffer();
        final SlideControlProxy s = this;
        
        lS.append("cCancelPrefetch(");
        lS.append(slide);
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }

    private void logCPrefetch(DistObject slide)
    {
        final StringBuffer     lS = new StringBuffer();
        final SlideControlProxy s = this;
        
        lS.append("cPrefetch(");
        lS.append(slide);
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }

    private void logCSetInfo(int index, int count, int nextIndex, int nextCount)
    {
        final StringBuffer     lS = new StringBuffer();
        final SlideControlProxy s = this;
        
        lS.append("cSetInfo(");
        lS.append(index);
        lS.append(", ");
        lS.append(count);
        lS.append(", ");
        lS.append(nextIndex);
        lS.append(", ");
        lS.append(nextCount);
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }

    private void logCSetParams(String annotationFont)
    {
        final StringBuffer     lS = new StringBuffer();
        final SlideControlProxy s = this;
        
        lS.append("cSetParams(");
        s.rpcAppendString(lS, annotationFont);
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }

    private void logCShowSlide(DistObject slide)
    {
        final StringBuffer     lS = new StringBuffer();
        final SlideControlProxy s = this;
        
        lS.append("cShowSlide(");
        lS.append(slide);
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }

    private void logCTelepoint(short x, short y)
    {
        final StringBuffer     lS = new StringBuffer();
        final SlideControlProxy s = this;
        
        lS.append("cTelepoint(");
        lS.append(x);
        lS.append(", ");
        lS.append(y);
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }

    private void logCTelepointerOff()
    {
        final StringBuffer     lS = new StringBuffer();
        final SlideControlProxy s = this;
        
        lS.append("cTelepointerOff(");
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }
}
