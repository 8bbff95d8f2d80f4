package solvovio.apps.chatparts;

import java.io.IOException;

import solvovio.media.Client;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

/**
 * Client side of the p-chat service. It creates p-chat groups on request and reports their start
 * and end as ChatEvents.
 */
public class PrivateChatManagerC extends DOImplementation
        implements PrivateChatListener {
    private Client client;

    private PrivateChatProxy stub;

    private EventRegistry listeners; // for ChatEvents, lazy allocated

    // set for UI components to enable and disable
    private boolean enabled;
    /**
     * Passed to every ChatGroupC this manager creates.
     */
    private boolean allowGroups;
    
    public PrivateChatManagerC(Client client) {
	// Groups are not allowed by default.
	this(client, false);
    }
    
    public PrivateChatManagerC(Client client, boolean allowGroups) {
        this.client = client;
	this.allowGroups = allowGroups;
    }

    public void rpcStart(Channel channel)
            throws IOException {
        stub = new PrivateChatProxy(this, channel);
    }

    public void rpcEnd(Proxy p) {
        stub = null;
    }

    /**
     * Connection point for the "privateChat" service: creates the client side
     * of a p-chat group.
     */
    public DistObject rpcConnect(String service, Proxy client) {
        if (service.equals("privateChat")) {
            return new ChatGroupC(this.client, allowGroups);
        }
        // Any other service name is refused with null.
        return null;
    }

    /**
     * Called when a p-chat has started, giving us our end of the group
     * object.
     *
     */
    public void newPrivateChat(DistObject group, String memberId) {
        // The group must be a ChatGroupC; other types fail this cast.
        fireEvent(ChatEvent.C_NEW_PRIVATE_CHAT, (ChatGroupC) group, memberId);
    }

    /**
     * Called when a p-chat has ended. Once you get this event, you can
     * reset your UI
     *
     */
    public void endPrivateChat(String memberId) {
        // The end event carries no group, only the member id.
        fireEvent(ChatEvent.C_END_PRIVATE_CHAT, null, memberId);
    }

    /**
     * Check if a p-chat with the given member is possible; not with
     * oneself, nor before oneself is known.
     *
     */
    public boolean privateChatOk(String member) {
        // There is no channel before rpcStart() or after rpcEnd(), so no p-chat is possible.
        if (stub == null) {
            return false;
        }
        OccupantC self = OccupantC.getSelf(stub.rpcChannel());
        if (self == null || member.equals(self.getOccupantId())) {
            return false;
        }
        return true;
    }

    /**
     * Ask the stub to create a p-chat with the given member
     *
     */
    public void createPrivateChat(String member) {
        if (stub != null) {
            // Requests made without a stub are dropped.
            stub.createPrivateChat(member);
        }
    }

    public void setEnabled(boolean enable) {
        // Only stored; this class does not act on it.
        enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addChatEventListener(ChatEventListener listener) {
        if (listeners == null) {
            listeners = new EventRegistry();
        }
        listeners.addListener(listener);
    }

    public void removeChatEventListener(ChatEventListener listener) {
        if (listeners != null) {
            listeners.removeListener(listener);
        }

    }

    /**
     * Emit event associated with this manager.
     *
     */
    private void fireEvent(int id, ChatGroupC group, String memberId) {
        if (listeners != null && listeners.haveListeners()) {
            listeners.fire(new ChatEvent(this,
                    id,
                    group,
                    memberId));
        }
    }

}
