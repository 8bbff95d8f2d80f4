package solvovio.debuglog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * DebugLog is a logger for information useful to Solvovio debugging.
 * Messages are kept in an in-memory ring buffer.  Clients which want
 * debugging information should call the DebugLogApplet.addCL() method,
 * passing a report receiver which collects the report.
 *
 */
public final class DebugLog extends OutputStream {

    private String name;
    private int index;

    static final Vector logNames = new Vector();
    static int logCount=0;
    static boolean readerWaiting=false;
    static boolean frozen=false;
    static int evictedCount=0;
    static boolean dropping=false;
    static boolean disabled=false;

    private static final int MAX_MESSAGE = 2400;
    private static final int HEADER_SIZE = 11;
    static byte[] ring = new byte[4096];
    static int head=0;
    static int used=0;
    private static final int GROW_LIMIT=65536;



    public static void disable() {
      disabled=true;
    }

    /* The ring buffer grows by factors of four up to GROW_LIMIT;
       after that the oldest entries are evicted.

       Each log entry has the following format:
       1. 8 bytes long -- time
       2. 1 byte -- index into logNames
       3. 2 bytes -- length of following message
    */

    private static boolean makeRoom(int length) {
      int logLen=ring.length;

      if(used+length> logLen) {
        if((logLen<GROW_LIMIT) && head==0) {
          byte[] longer=new byte[4*logLen];
          System.arraycopy(ring,0,longer,0,used);
          ring=longer;
        } else if(frozen) {
          return false;
        } else while(used+length>logLen) {
          int rLen=(256*byteAt(9)+byteAt(10))+HEADER_SIZE;
          if(rLen>MAX_MESSAGE) {
            disabled=true;
            System.err.println("DANGER: DebugLog broken");
            return false;
          }
          head=(head+rLen)%logLen;
          used-=rLen;
          evictedCount++;
        }
      }
      return true;
    }

    private static int byteAt(int j) {
      return ring[(j+head)%ring.length] & 255;
    }

    public DebugLog(Object object) {
        name = object.toString();
    }

    public void log(Object part1) {
        logRecord(false, part1, "", "", null);
    }
    public void log(Object part1, Object part2) {
        logRecord(false, part1, part2, "", null);
    }
    public void log(Object part1, Object part2, Object part3) {
        logRecord(false, part1, part2, part3, null);
    }
    public void logSafely(Object part1, Object part2, Object part3) {
        logRecord(true, part1, part2, part3, null);
    }
    public void logError(Object part1, Throwable err) {
        logRecord(false, part1, "", "", err);
    }
    public void logError(Object part1, Object part2, Throwable err) {
        logRecord(false, part1, part2, "", err);
    }
    public void logError(Object part1, Object part2, Object part3, Throwable err) {
        logRecord(false, part1, part2, part3, err);
    }


    private void logRecord(boolean safely, Object part1, Object part2, Object part3,
                           Throwable err) {
        // log is entirely disabled
        if(disabled) return;
        long crTime = System.currentTimeMillis();
        synchronized (logNames) {
            bufLen = HEADER_SIZE;
            appendText(safely, part1);
            appendText(safely, part2);
            appendText(safely, part3);

            if(err!=null) {
              err.printStackTrace(printOut);
              printOut.flush();
            }
            logCount++;

            if(!dropping) {
              if (index == 0) {
                  int i = logNames.size();
                  if (i < 255) {
                      logNames.addElement(name);
                      index = i+1;
                  }
              }
              int len;

              // strip trailing linefeeds

              for(len=bufLen; len>HEADER_SIZE; len--) {
                if(buf[len-1]!=10) break; // not '\n'
              }

              if(!makeRoom(len)) {
                dropping=true;
              } else {
                bufLen=0;

                try {
                  dataOut.writeLong(crTime);
                  dataOut.writeByte(index);
                  dataOut.writeShort(len-HEADER_SIZE);
                } catch (IOException ex) {
                  // nothing, writes to memory
                }

                int ringLen = ring.length;
                int rPos = (head+used)%ringLen;
                int siz=0;

                if(rPos+len>ringLen) {
                  siz=ringLen-rPos;
                  System.arraycopy(buf,0,ring,rPos,siz);
                  rPos=0;
                }
                if(siz!=len) System.arraycopy(buf,siz,ring,rPos,len-siz);
                used+=len;
              }
            }

            if (readerWaiting) {
                readerWaiting = false;
                logNames.notifyAll();
            }
        }
    }
    public void freeze() {
      synchronized (logNames) {
        frozen=true;
      }
   }
    public void write(int b) {
      if ((this == sink)&&(bufLen<MAX_MESSAGE)) buf[bufLen++]=(byte) b;
    }


    private static final DebugLog sink = new DebugLog("");
    private static final DataOutputStream dataOut = new DataOutputStream(sink);
    private static final PrintStream printOut = new PrintStream(sink);

    // message being assembled, header first
    private static byte[] buf = new byte[MAX_MESSAGE];
    private static int bufLen = 0;

    private static void appendText(boolean safely, Object object) {
        String s = (object == null ? "null" : object.toString());
        int len = s.length();
        if (safely) {
            for (int i = 0; i < len; i++) {
                if(bufLen==MAX_MESSAGE) return; // bailout
                char c = s.charAt(i);
                if (c >= 32 && c <= 126 && c != 92) {
                    buf[bufLen++]=(byte) c;
                } else {
                    String escape=
                      (c == 92) ? "\\\\" : (c == 10) ? "\\n" :
                      (c == 13) ? "\\r" : "\\u000".substring(0,6-Integer.toHexString(c).length())
                                   +Integer.toHexString(c);
                    appendText(false, escape);
                }
            }
        } else {
          if(len+bufLen> MAX_MESSAGE) {
            len = MAX_MESSAGE-bufLen;
          }

          if (len!=0) {
              // copies the low byte of each char
              s.getBytes(0, len, buf, bufLen);
              bufLen+=len;
          }
        }
    }
}
