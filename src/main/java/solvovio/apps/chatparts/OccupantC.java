package solvovio.apps.chatparts;

import java.io.IOException;
import java.util.Hashtable;

import solvovio.media.Client;
import solvovio.media.ClientEvent;
import solvovio.media.ClientListener;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

/**
 * Client side of one chat occupant. Occupants are indexed per RPC channel in static tables, so
 * they can be looked up by channel and id without a reference to the group.
 */
public class OccupantC extends DOImplementation
        implements ChatInfoListener, ClientListener {

    /**
     * Maps a channel to the occupant that is the user; entries are set in initInfo() for self
     * only.
     */
    private static Hashtable selfByChannel = new Hashtable();
    /**
     * Maps a channel to a table of occupantId to OccupantC. Inner tables are dropped once they
     * become empty.
     */
    private static Hashtable occupantsByChannel = new Hashtable();

    private String userName = "";
    private String occupantId;
    private boolean localMuted = false;
    private boolean globalMuted = false;

    private boolean self = false;
    private boolean attached = false;
    private boolean audioAvailable = false;

    private int statusCode;
    private String appData;

    private ChatInfoProxy stub;
    private EventRegistry listeners;
    private Client client;			// may be null

    public OccupantC(Client client) {
        this.client = client;
    }

    public void rpcStart(Channel channel)
            throws IOException {
        // initInfo() reads the channel from this stub, so it must follow rpcStart().
        stub = new ChatInfoProxy(this, channel);
    }

    /**
     * Removes this occupant from the tables of its channel.
     *
     */
    public void rpcEnd(Proxy stub) {

        // The field is cleared, but the channel is taken from the parameter, which shadows it.
        this.stub = null;
        // Only occupants that got an id in initInfo() were registered.
        if (occupantId != null) {
            Channel channel = stub.rpcChannel();

            if (self) {
                selfByChannel.remove(channel);

                if (client != null) {
                    client.removeClientListener(this);
                }
            }

            synchronized (occupantsByChannel) {
                Hashtable occupants =
                        (Hashtable) occupantsByChannel.get(channel);
                if (occupants != null) {
                    // remove and cleanup
                    occupants.remove(occupantId);
                    // Removing empty tables keeps closed channels from staying in the map.
                    if (occupants.size() == 0) {
                        occupantsByChannel.remove(channel);
                    }
                }
            }
        }
    }

    /**
     * Sets the id of this occupant and registers it for its channel.
     *
     */
    public void initInfo(String occupantId, boolean self) {
        // get things in order
        this.occupantId = occupantId;
        this.self = self;


        // register in statics (channel-based)
        Channel channel = stub.rpcChannel();

        // Lookup and creation of the inner table happen under one lock, so two occupants on a new
        // channel share one table.
        synchronized (occupantsByChannel) {
            Hashtable occupants =
                    (Hashtable) occupantsByChannel.get(channel);
            if (occupants == null) {
                occupants = new Hashtable();
                occupantsByChannel.put(channel, occupants);
            }

            // A second occupant with the same id replaces the first.
            occupants.put(occupantId, this);
        }

        if (self) {
            selfByChannel.put(channel, this);
            // report the audio state of the client, if there is one
            if (client != null) {
                // Only the user's occupant follows the client's audio state, and it stops in
                // rpcEnd().
                client.addClientListener(this);
                if (stub != null) {
                    stub.setAudio(Client.isAvailable(), client.isAudioAvailable());
                }
            } else if (stub != null) {
                stub.setAudio(false, false);
            }
        }

    }

    /**
     * Update occupant info based on latest server broadcast.
     *
     */
    public void
            updateInfo(String userName,
            boolean globalMuted,
            int statusCode,
            String appData,
            boolean attached,
            boolean audioAvailable) {
        // userName must not be null.
        boolean userNameChanged =
                (!userName.equals(this.userName));

        this.globalMuted = globalMuted;
        this.statusCode = statusCode;
        this.appData = appData;
        this.attached = attached;
        this.audioAvailable = audioAvailable;

        // Fired before the field is updated. Listeners calling getUserName() still see the old
        // name, while the event carries the new one.
        if (userNameChanged) {
            fireEvent(ChatEvent.C_USER_NAME_CHANGED, userName);
        }

        this.userName = userName;

        // Fired on every update, even when nothing changed.
        fireEvent(ChatEvent.C_USER_INFO_CHANGED, this.userName);
    }

    /**
     * Says whether the occupant is the user; valid after initInfo()
     *
     */
    public boolean isSelf() {
        return self;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Mutes or unmutes this occupant locally.
     *
     */
    public void setLocalMute(boolean localMuted) {
        this.localMuted = localMuted;

        // notify listeners
        fireEvent(ChatEvent.C_USER_INFO_CHANGED, userName);
    }

    /**
     * Is this guest (client) muted, from this client only?
     *
     */
    public boolean isLocalMuted() {
        return localMuted;
    }

    /**
     * Call this to see if this occupant is muted for all participants.
     *
     */
    public boolean isGlobalMuted() {
        return globalMuted;
    }

    /**
     * Return the user name of this occupant.
     *
     */
    public String getUserName() {
        return userName;
    }

    /**
     * extra info about this occupant app defined
     *
     */
    public String getAppData() {
        return appData;
    }

    public boolean isAudioAvailable() {
        return audioAvailable;
    }

    /**
     * Returns the occupantId that was passed to initInfo()
     *
     */
    public String getOccupantId() {
        return occupantId;
    }

    /**
     * Looks up an occupant by id on the channel of this occupant.
     *
     */
    public OccupantC getOccupant(String occupantId) {
        // Returns null before rpcStart() or after rpcEnd().
        if (stub != null && stub.rpcChannel() != null) {
            return getOccupant(stub.rpcChannel(), occupantId);
        }
        return null;
    }

    /**
     * Get notified when audio is available, etc.
     *
     */
    public void clientChanged(ClientEvent ce) {
        synchronized (msgQueue()) {
            Client client = ce.getClient();
            if (stub != null) {
                stub.setAudio(Client.isAvailable(), client.isAudioAvailable());
            }
        }
    }

    /**
     * Add interested listener, getting a ChatEvent when the info of this
     * occupant changes.
     *
     */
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
     * Emit event associated with this occupant.
     *
     */
    private void fireEvent(int id, String msg) {
        // No event is built when nobody listens.
        if (listeners != null && listeners.haveListeners()) {
            listeners.fire(new ChatEvent(this,
                    id,
                    null,
                    this,
                    null,
                    msg));
        }
    }

    /**
     * Get occupant with the given id on a given channel
     *
     */
    public static OccupantC getOccupant(Channel channel, String memberId) {
        synchronized (occupantsByChannel) {
            Hashtable occupants =
                    (Hashtable) occupantsByChannel.get(channel);
            if (occupants == null) {
                return null;
            }

            return ((OccupantC) occupants.get(memberId));
        }
    }

    /**
     * Returns null until the user's occupant has run initInfo() on this channel, and again after
     * its rpcEnd().
     */
    public static OccupantC getSelf(Channel channel) {
        return ((OccupantC) selfByChannel.get(channel));
    }
}
