package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

class SeatControlProxy extends Proxy {

    private ConfigListener     seatHandler;

    SeatControlProxy(ConfigListener h, Channel c) throws IOException
    {
        seatHandler = h;
        if (c != null) {
            c.start(this);
        }
    }

    public long rpcProtocolHash() {
        return 14698997267726432L;
    }

    public boolean rpcPeerHashIsOK(long sHash) {
        if (sHash != -8167700869253836370L) {
            return false;
        }
        return true;
    }

    public void doSetMood(int mood)
    {
        final SeatControlProxy s = this;
        final Channel          c = s.rpcChannel();

        synchronized (c) {
            c.startMsg(s);
            c.putByte(((byte) 0));
            c.putInt(mood);
            if (s.logStream != null) {
                //  Format call...
                final StringBuffer     lS = new StringBuffer();
                
                lS.append("doSetMood(");
                lS.append(mood);
                lS.append(')');
                s.rpcLogCall(true, lS.toString());
            }
            c.send();
        }
    }

    public void doSetqoSeat(int seatID)
    {
        final SeatControlProxy s = this;
        final Channel          c = s.rpcChannel();

        synchronized (c) {
            c.startMsg(s);
            c.putByte(((byte) 1));
            c.putInt(seatID);
            if (s.logStream != null) {
                //  Format call...
                final StringBuffer     lS = new StringBuffer();
                
                lS.append("doSetqoSeat(");
                lS.append(seatID);
                lS.append(')');
                s.rpcLogCall(true, lS.toString());
            }
            c.send();
        }
    }

    protected void rpcReceive()
    {
        final SeatControlProxy s = this;
        final Channel          m = s.rpcChannel();

        switch (m.getByte()) {
            case 0: {
                //  ConfigListener.doConfigure.
                final DistObject       configChan = m.getObject();
                final int              cID = m.getInt();
                final int              wcs = m.getInt();
                final int              moods = m.getInt();
                final int              bs = m.getInt();
                final int              kbs = m.getInt();
                final String           pt = m.getString();
                final int              idmin = m.getInt();
                int[]                  seatIDs;
                
                seatIDs = null;
                {
                    final int              _r1 = m.getInt();
                    
                    if (_r1 >= 0) {
                        final int              _l1 = s.
                            rpcCheckArrayLength(_r1);
                        
                        seatIDs = new int[_l1];
                        for (int _i1 = 0; _i1 < _r1; _i1++) {
                            seatIDs[_i1] = m.getInt();
                        }
                    } else {
                        seatIDs = null;
                    }
                }
                String[]               windowNames;
                
                windowNames = null;
                {
                    final int              _r1 = m.getInt();
                    
                    if (_r1 >= 0) {
                        final int              _l1 = s.
                            rpcCheckArrayLength(_r1);
                        
                        windowNames = new String[_l1];
                        for (int _i1 = 0; _i1 < _r1; _i1++) {
                            windowNames[_i1] = m.getString();
                        }
                    } else {
                        windowNames = null;
                    }
                }
                m.messageReceived();
                if (s.logStream != null) {
                    logDoConfigure(configChan, cID, wcs, moods, bs, kbs,
                                   pt, idmin, seatIDs, windowNames);
                }
                seatHandler.doConfigure(configChan, cID, wcs, moods, bs, kbs,
                                        pt, idmin, seatIDs, windowNames);
                break;
            }
            
            case 1: {
                //  ConfigListener.doSetSeat.
                final int              seatID = m.getInt();
                
                m.messageReceived();
                if (s.logStream != null) {
                    logDoSetSeat(seatID);
                }
                seatHandler.doSetSeat(seatID);
                break;
            }
            
            default: {
                throw new IllegalArgumentException("Unknown RPC message " + 
                                                   "index");
            }
        }
    }

    private void logDoConfigure(DistObject configChan, int cID, int wcs, 
                                int moods, int bs, int kbs, String pt, 
                                int idmin, int[] seatIDs, 
                                String[] windowNames)
    {
        final StringBuffer     lS = new StringBuffer();
        final SeatControlProxy s = this;
        
        lS.append("doConfigure(");
        lS.append(configChan);
        lS.append(", ");
        lS.append(cID);
        lS.append(", ");
        lS.append(wcs);
        lS.append(", ");
        lS.append(moods);
        lS.append(", ");
        lS.append(bs);
        lS.append(", ");
        lS.append(kbs);
        lS.append(", ");
        s.rpcAppendString(lS, pt);
        lS.append(", ");
        lS.append(idmin);
        lS.append(", ");
        if (seatIDs == null) {
            lS.append("null");
        } else if (s.logArrayDepth >= 1) {
            final int              _m = Math.min(s.logArrayLength,
                                                 seatIDs.length);
            
            lS.append('{');
            for (int _i1 = 0; _i1 < _m; _i1++) {
                if (_i1 > 0) {
                    lS.append(", ");
                }
                lS.append(seatIDs[_i1]);
            }
            if (_m != seatIDs.length) {
                lS.append("...");
                lS.append(seatIDs.length - _m);
            }
            lS.append('}');
        } else {
            lS.append("{...}");
        }
        lS.append(", ");
        if (windowNames == null) {
            lS.append("null");
        } else if (s.logArrayDepth >= 1) {
            final int              _m = Math.min(s.logArrayLength,
                                                 windowNames.length);
            
            lS.append('{');
            for (int _i1 = 0; _i1 < _m; _i1++) {
                if (_i1 > 0) {
                    lS.append(", ");
                }
                s.rpcAppendString(lS, windowNames[_i1]);
            }
            if (_m != windowNames.length) {
                lS.append("...");
                lS.append(windowNames.length - _m);
            }
            lS.append('}');
        } else {
            lS.append("{...}");
        }
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }

    private void logDoSetSeat(int seatID)
    {
        final StringBuffer     lS = new StringBuffer();
        final SeatControlProxy s = this;
        
        lS.append("doSetSeat(");
        lS.append(seatID);
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }
}
