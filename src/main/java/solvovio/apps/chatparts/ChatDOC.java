/*
 * Keeps a bounded chat log for one RPC connection and passes messages both ways. Network callbacks
 * and local calls become ChatEvents, which are appended to the history and then fired to
 * registered listeners. showMsg sends outgoing text through the proxy created in rpcStart. That
 * proxy is null before rpcStart and after rpcEnd, and showMsg drops text while it is null.
 */
package solvovio.apps.chatparts;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

public class ChatDOC extends DOImplementation implements ChatMsgListener
{
    private ChatMsgProxy clientProxy;

    private EventRegistry listeners;

    /**
     * Holds ChatEvents oldest first, capped at historyLimit; access is guarded by synchronizing on
     * the Vector itself.
     */
    private Vector history;

    /**
     * With 50, the 51st event first removes element 0, so the size stays at 50.
     */
    private int historyLimit = 50;
        
    public ChatDOC()
    {
        super();
        history = new Vector();
    }
     
    public void rpcStart(Channel channel) throws IOException
    {
        clientProxy = new ChatMsgProxy(this,channel);
    }

    public void rpcEnd(Proxy proxy)
    {          
        clientProxy = null;
    }
        
    // ChatMsgListener interface
    // This is called from the network
    //
    public void notifyMsg(String from, String msg)
    {
        fireChatEvent(ChatEvent.C_CHAT_MSG, false,from,msg);
    }

    public void userMsg(String occupantId, String user, String msg)
    {

        // Lookup is keyed by this connection's channel; for an unknown id it yields null, and the
        // message is then shown unmuted and not as self.
        OccupantC occupant = OccupantC.getOccupant(clientProxy.rpcChannel(),occupantId);

        if (occupant!=null && occupant.isLocalMuted())
        {
                return;
        }         

        // The prefix is built here, e.g. user "ann" gives "ann: " before the text.
        fireChatEvent(ChatEvent.C_CHAT_MSG,occupant==null?false:occupant.isSelf(),
                      user+": ", msg);
    }

    // This is called locally
    //
    public void showMsg(String msg)
    {
        // Only null is dropped here, so an empty string is still sent, unlike the two-argument
        // form below.
        if (msg!=null && clientProxy!=null)
        clientProxy.userMsg(msg);    
    }

    public void showMsg(String preText,String msg)
    {
        if (msg!=null && msg.length()>0 && clientProxy!=null)
        clientProxy.infoMsg(preText,msg);
    }

    /**
     * Bypasses the proxy: only history and local listeners see this text.
     */
    public void localMsg(String preText, String msg)
    {
        fireChatEvent(ChatEvent.C_CHAT_MSG,false,preText,msg);
    }
         
    public void clear()
    {
        // The clear is recorded in history too, so postHistory replays it in order.
        fireChatEvent(ChatEvent.C_CHAT_CLEAR,false,null,null);
    }

      
    public void addChatEventListener(ChatEventListener ce)
    {

        if ( listeners == null )
        {
            listeners = new EventRegistry();
        }

        listeners.addListener(ce); 

    }
                       
    public void removeChatEventListener(ChatEventListener ce)
    {
        if ( listeners != null )
        {
            listeners.removeListener(ce);
        }
    }
         
    private void fireChatEvent(int id,boolean isSelf,String preText,String msg)
    {           

        ChatEvent e = new ChatEvent(this,id,isSelf,preText,msg);

        // The event joins history before listeners hear it, and firing happens outside the lock.
        synchronized (history)
        {
            if (history.size()>=historyLimit)
            {
                history.removeElementAt(0);
            }
            history.addElement(e);
        }

        if ( listeners != null && listeners.haveListeners() )
        {

            listeners.fire(e);
        }                                  
    }

    public void postHistory(ChatEventListener cl)
    {
        // The lock is held for the whole replay, so no event is added or evicted while a listener
        // is being caught up.
        synchronized (history)
        {
            for (Enumeration e = history.elements(); e.hasMoreElements(); )
            {
                cl.chatEvent( (ChatEvent) e.nextElement());
            }                 
        }
    }
}
