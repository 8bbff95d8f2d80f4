/*
 * Carries seat and mood control over an RPC channel. doSetMood and doSetqoSeat each send a
 * one-byte index and one int under the channel's lock; rpcReceive decodes doConfigure (index 0)
 * and doSetSeat (index 1) and passes them to the ConfigListener. Arrays travel as a count followed
 * by that many elements, with a negative count meaning null. Logging happens only while logStream
 * is set.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

class SeatControlProxy extends Proxy {

    /**
     * Receives every decoded incoming call.
     */
    private ConfigListener     seatHandler;

    SeatControlProxy(ConfigListener h, Channel c) throws IOException
    {
        seatHandler = h;
        // With a null channel the proxy is not started on any channel.
        if (c != null) {
            c.start(this);
        }
    }

    public long rpcProtocolHash() {
        return 14698997267726432L;
    }

    public boolean rpcPeerHashIsOK(long sHash) {
        // Only a peer reporting exactly this hash is accepted.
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
            // Index 0 carries the mood, index 1 the seat id; the peer must decode the same
            // numbering.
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
            // The send completes inside the lock, so the index and int of one call go out
            // together.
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
            // Arguments are read in the sender's order: seat array, three layout counts, seat,
            // mood, title, moodStart, then the two arrays; changing the order on one side only
            // garbles every later field.
            case 0: {
                //  ConfigListener.doConfigure.
                final DistObject       seatArray = m.getObject();
                final int              groups = m.getInt();
                final int              rowsPerGroup = m.getInt();
                final int              seatsPerRow = m.getInt();
                final int              seat = m.getInt();
                final int              mood = m.getInt();
                final String           moodsTitle = m.getString();
                final int              moodStart = m.getInt();
                int[]                  moodColors;
                
                moodColors = null;
                {
                    final int              _r1 = m.getInt();
                    
                    // A count of 0 gives an empty array and a negative count gives null; e.g.
                    // count 3 then reads three ints into the array.
                    if (_r1 >= 0) {
                        final int              _l1 = s.
                            rpcCheckArrayLength(_r1);
                        
                        moodColors = new int[_l1];
                        for (int _i1 = 0; _i1 < _r1; _i1++) {
                            moodColors[_i1] = m.getInt();
                        }
                    } else {
                        moodColors = null;
                    }
                }
                String[]               moodLabels;
                
                moodLabels = null;
                {
                    final int              _r1 = m.getInt();
                    
                    // Labels follow the same count rule as the colours, each element read as a
                    // string.
                    if (_r1 >= 0) {
                        final int              _l1 = s.
                            rpcCheckArrayLength(_r1);
                        
                        moodLabels = new String[_l1];
                        for (int _i1 = 0; _i1 < _r1; _i1++) {
                            moodLabels[_i1] = m.getString();
                        }
                    } else {
                        moodLabels = null;
                    }
                }
                // The full message is read before logging and before the handler runs.
                m.messageReceived();
                if (s.logStream != null) {
                    logDoConfigure(seatArray, groups, rowsPerGroup,
                                   seatsPerRow, seat, mood, moodsTitle,
                                   moodStart, moodColors, moodLabels);
                }
                // The decoded values go to doConfigure unchanged, nulls included.
                seatHandler.doConfigure(seatArray, groups, rowsPerGroup,
                                        seatsPerRow, seat, mood, moodsTitle,
                                        moodStart, moodColors, moodLabels);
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
            
            // Any other index throws IllegalArgumentException.
            default: {
                throw new IllegalArgumentException("Unknown RPC message " + 
                                                   "index");
            }
        }
    }

    private void logDoConfigure(DistObject seatArray, int groups,
                                int rowsPerGroup, int seatsPerRow, int seat,
                                int mood, String moodsTitle, int moodStart,
                                int[] moodColors, String[] moodLabels)
    {
        final StringBuffer     lS = new StringBuffer();
        final SeatControlProxy s = this;
        
        lS.append("doConfigure(");
        // Arguments are written in call order, separated by commas.
        lS.append(seatArray);
        lS.append(", ");
        lS.append(groups);
        lS.append(", ");
        lS.append(rowsPerGroup);
        lS.append(", ");
        lS.append(seatsPerRow);
        lS.append(", ");
        lS.append(seat);
        lS.append(", ");
        lS.append(mood);
        lS.append(", ");
        s.rpcAppendString(lS, moodsTitle);
        lS.append(", ");
        lS.append(moodStart);
        lS.append(", ");
        if (moodColors == null) {
            lS.append("null");
        } else if (s.logArrayDepth >= 1) {
            final int              _m = Math.min(s.logArrayLength,
                                                 moodColors.length);
            
            lS.append('{');
            for (int _i1 = 0; _i1 < _m; _i1++) {
                if (_i1 > 0) {
                    lS.append(", ");
                }
                lS.append(moodColors[_i1]);
            }
            if (_m != moodColors.length) {
                lS.append("...");
                lS.append(moodColors.length - _m);
            }
            lS.append('}');
        } else {
            lS.append("{...}");
        }
        lS.append(", ");
        if (moodLabels == null) {
            lS.append("null");
        } else if (s.logArrayDepth >= 1) {
            final int              _m = Math.min(s.logArrayLength,
                                                 moodLabels.length);
            
            lS.append('{');
            for (int _i1 = 0; _i1 < _m; _i1++) {
                if (_i1 > 0) {
                    lS.append(", ");
                }
                // Labels go through rpcAppendString, as the title does, rather than being appended
                // raw.
                s.rpcAppendString(lS, moodLabels[_i1]);
            }
            if (_m != moodLabels.length) {
                lS.append("...");
                lS.append(moodLabels.length - _m);
            }
            lS.append('}');
        } else {
            lS.append("{...}");
        }
        lS.append(')');
        // False marks an incoming call; the sending methods pass true.
        s.rpcLogCall(false, lS.toString());
    }

    private void logDoSetSeat(int seatID)
    {
        final StringBuffer     lS = new StringBuffer();
        final SeatControlProxy s = this;
        
        lS.append("doSetSeat(");
        lS.append(seatID);
        lS.append(')');
        // Logged as incoming, like doConfigure.
        s.rpcLogCall(false, lS.toString());
    }
}
