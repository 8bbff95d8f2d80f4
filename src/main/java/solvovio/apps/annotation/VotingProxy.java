package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

// Protocol hashes: own 47828259486525185, accepted peer 4230490287279549586.
// The server's stub uses the mirror pair (own 4230490287279549586,
// accepted peer 47828259486525185).

class VotingProxy extends Proxy {

    private PollSlideClient    target;

    VotingProxy(PollSlideClient t, Channel c) throws IOException
    {
        target = t;
        if (c != null) {
            c.start(this);
        }
    }

    public long rpcProtocolHash() {
        return 47828259486525185L;
    }

    public boolean rpcPeerHashIsOK(long sHash) {
        if (sHash != 4230490287279549586L) {
            return false;
        }
        return true;
    }

    public void sClearVotes()
    {
        final VotingProxy      s = this;
        final Channel          c = s.rpcChannel();

        synchronized (c) {
            c.startMsg(s);
            c.putByte(((byte) 0));
            if (s.logStream != null) {
                //  Format call...
                final StringBuffer     lS = new StringBuffer();
                
                lS.append("sClearVotes(");
                lS.append(')');
                s.rpcLogCall(true, lS.toString());
            }
            c.send();
        }
    }

    public void sEndEdit(boolean save)
    {
        final VotingProxy      s = this;
        final Channel          c = s.rpcChannel();

        synchronized (c) {
            c.startMsg(s);
            c.putByte(((byte) 1));
            c.putBoolean(save);
            if (s.logStream != null) {
                //  Format call...
                final StringBuffer     lS = new StringBuffer();
                
                lS.append("sEndEdit(");
                lS.append(save);
                lS.append(')');
                s.rpcLogCall(true, lS.toString());
            }
            c.send();
        }
    }

    public void sStartEdit()
    {
        final VotingProxy      s = this;
        final Channel          c = s.rpcChannel();

        synchronized (c) {
            c.startMsg(s);
            c.putByte(((byte) 2));
            if (s.logStream != null) {
                //  Format call...
                final StringBuffer     lS = new StringBuffer();
                
                lS.append("sStartEdit(");
                lS.append(')');
                s.rpcLogCall(true, lS.toString());
            }
            c.send();
        }
    }

    protected void rpcReceive()
    {
        final VotingProxy      s = this;
        final Channel          m = s.rpcChannel();

        switch (m.getByte()) {
            case 0: {
                //  PollSlideClient.cSetChoices.
                final String           question = m.getString();
                String[]               choices;
                
                choices = null;
                {
                    final int              _r1 = m.getInt();
                    
                    if (_r1 >= 0) {
                        final int              _l1 = s.
                            rpcCheckArrayLength(_r1);
                        
                        choices = new String[_l1];
                        for (int _i1 = 0; _i1 < _r1; _i1++) {
                            choices[_i1] = m.getString();
                        }
                    } else {
                        choices = null;
                    }
                }
                m.messageReceived();
                if (s.logStream != null) {
                    logCSetChoices(question, choices);
                }
                target.cSetChoices(question, choices);
                break;
            }
            
            case 1: {
                //  PollSlideClient.cSetResults.
                int[]                  counts;
                
                counts = null;
                {
                    final int              _r1 = m.getInt();
                    
                    if (_r1 >= 0) {
                        final int              _l1 = s.
                            rpcCheckArrayLength(_r1);
                        
                        counts = new int[_l1];
                        for (int _i1 = 0; _i1 < _r1; _i1++) {
                            counts[_i1] = m.getInt();
                        }
                    } else {
                        counts = null;
                    }
                }
                m.messageReceived();
                if (s.logStream != null) {
                    logCSetResults(counts);
                }
                target.cSetResults(counts);
                break;
            }
            
            default: {
                throw new IllegalArgumentException("Unknown RPC message " + 
                                                   "index");
            }
        }
    }

    private void logCSetChoices(String question, String[] choices)
    {
        final StringBuffer     lS = new StringBuffer();
        final VotingProxy      s = this;
        
        lS.append("cSetChoices(");
        s.rpcAppendString(lS, question);
        lS.append(", ");
        if (choices == null) {
            lS.append("null");
        } else if (s.logArrayDepth >= 1) {
            final int              _m = Math.min(s.logArrayLength,
                                                 choices.length);
            
            lS.append('{');
            for (int _i1 = 0; _i1 < _m; _i1++) {
                if (_i1 > 0) {
                    lS.append(", ");
                }
                s.rpcAppendString(lS, choices[_i1]);
            }
            if (_m != choices.length) {
                lS.append("...");
                lS.append(choices.length - _m);
            }
            lS.append('}');
        } else {
            lS.append("{...}");
        }
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }

    private void logCSetResults(int[] counts)
    {
        final StringBuffer     lS = new StringBuffer();
        final VotingProxy      s = this;
        
        lS.append("cSetResults(");
        if (counts == null) {
            lS.append("null");
        } else if (s.logArrayDepth >= 1) {
            final int              _m = Math.min(s.logArrayLength,
                                                 counts.length);
            
            lS.append('{');
            for (int _i1 = 0; _i1 < _m; _i1++) {
                if (_i1 > 0) {
                    lS.append(", ");
                }
                lS.append(counts[_i1]);
            }
            if (_m != counts.length) {
                lS.append("...");
                lS.append(counts.length - _m);
            }
            lS.append('}');
        } else {
            lS.append("{...}");
        }
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }
}
