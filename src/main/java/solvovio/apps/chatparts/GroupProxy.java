/*
 * Links a GroupListener to an RPC channel: leaveGroup and setName send argument-less requests
 * identified only by their index byte, and rpcReceive decodes group info and occupant changes and
 * hands them to the listener. Occupants arrive as DistObjects read with getObject. When logStream
 * is set, each call is rendered as text and marked as sent or received.
 */
package solvovio.apps.chatparts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

class GroupProxy extends Proxy {

    /*package*/ GroupProxy(GroupListener object, Channel channel)
      throws IOException
    {
      // Must be set before channel.start, since rpcReceive calls it for every message; a null
      // channel skips starting.
      listener = object;
      if (channel != null) channel.start(this);
    }

    private GroupListener listener;

    public long rpcProtocolHash() {
      return 54222400243131309L;
    }

    public boolean rpcPeerHashIsOK(long hash) {
      if (hash != 5889313792418935018L) {
        return false;
      }
      return true;
    }

    public void leaveGroup()
    {
        Channel ch = rpcChannel();
        // The lock keeps this one-byte message whole against other senders that lock the same
        // channel.
        synchronized (ch) {
            ch.startMsg(this);
            ch.putByte((byte)0);
            if (logStream!=null) {
              StringBuffer sb = new StringBuffer();
              sb.append("leaveGroup(");
              sb.append(')');
              rpcLogCall(true, sb.toString());
            }
            ch.send();
        }
    }

    /**
     * Carries no name argument; the request consists of index 1 alone.
     */
    public void setName()
    {
        Channel ch = rpcChannel();
        synchronized (ch) {
            ch.startMsg(this);
            ch.putByte((byte)1);
            if (logStream!=null) {
              StringBuffer sb = new StringBuffer();
              sb.append("setName(");
              sb.append(')');
              rpcLogCall(true, sb.toString());
            }
            ch.send();
        }
    }

    protected void rpcReceive() {
        DistObject occupant;
        String groupId;
        boolean muted;
        boolean privateChat;
        Channel ch = rpcChannel();
        // Incoming indices follow the alphabetical order of the listener methods, not their order
        // in GroupListener: 0 addOccupant, 1 changeGroupInfo, 2 removeOccupant, 3 setGroupInfo;
        // any other byte throws.
        switch (ch.getByte()) {
          case 0:
            occupant = ch.getObject();
            ch.messageReceived();
            if (logStream!=null) logAddOccupant(occupant);
            listener.addOccupant(occupant);
            break;
          case 1:
            muted = ch.getBoolean();
            ch.messageReceived();
            if (logStream!=null) logChangeGroupInfo(muted);
            listener.changeGroupInfo(muted);
            break;
          case 2:
            occupant = ch.getObject();
            ch.messageReceived();
            if (logStream!=null) logRemoveOccupant(occupant);
            listener.removeOccupant(occupant);
            break;
          case 3:
            // Group id is read before the private flag, matching the peer's write order.
            groupId = ch.getString();
            privateChat = ch.getBoolean();
            ch.messageReceived();
            if (logStream!=null) logSetGroupInfo(groupId, privateChat);
            listener.setGroupInfo(groupId, privateChat);
            break;
          default:
            throw new IllegalArgumentException("Unknown RPC message index");
        }
    }

    private void logAddOccupant(DistObject occupant) {
      StringBuffer sb = new StringBuffer();
      sb.append("addOccupant(");
      // The occupant is logged through its own string form, while rpcAppendString is used here
      // only for String arguments.
      sb.append(occupant);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

    private void logChangeGroupInfo(boolean muted) {
      StringBuffer sb = new StringBuffer();
      sb.append("changeGroupInfo(");
      sb.append(muted);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

    private void logRemoveOccupant(DistObject occupant) {
      StringBuffer sb = new StringBuffer();
      sb.append("removeOccupant(");
      sb.append(occupant);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

    private void logSetGroupInfo(String groupId, boolean privateChat) {
      StringBuffer sb = new StringBuffer();
      sb.append("setGroupInfo(");
      rpcAppendString(sb, groupId);
      sb.append(", ");
      sb.append(privateChat);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

}
