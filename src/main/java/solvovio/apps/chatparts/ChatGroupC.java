/*
 * Client-side state for one chat group connection. rpcConnect hands out the group's subordinate
 * objects: user list, chat document, group name, media channel and fresh occupant objects.
 * addOccupant, removeOccupant, setGroupInfo and changeGroupInfo update state and turn each change
 * into a ChatEvent for listeners. Occupants' audio streams are routed to registered speakers.
 * Streams are attached when an occupant joins, when its stream appears or when it is locally
 * unmuted, and detached when it leaves, is locally muted or its stream is destroyed. occupantsLock
 * guards the occupant table, and the speakers table is its own monitor.
 */
package solvovio.apps.chatparts;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import solvovio.media.AudioStreamC;
import solvovio.media.AudioStreamCEvent;
import solvovio.media.AudioStreamCListener;
import solvovio.media.Client;
import solvovio.media.MediaChannelC;
import solvovio.media.MediaChannelCEvent;
import solvovio.media.MediaChannelCListener;
import solvovio.media.Speaker;
import solvovio.media.StreamC;
import solvovio.parts.ListC;
import solvovio.parts.StringC;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

public class ChatGroupC extends DOImplementation implements GroupListener,
                                                            ChatEventListener, MediaChannelCListener,
                                                            AudioStreamCListener
{
    /** if we need to print some debugging stuff */
    public static boolean debug = false;

    /**
     * Handed out under "groupName" by rpcConnect; its current value is put into group events.
     */
    private StringC groupName = new StringC();

    private String groupId;

    /**
     * Non-null only between rpcStart and rpcEnd; isConnected, leaveGroup, setName, getSelfId and
     * userIsGlobalMuted depend on it.
     */
    private GroupProxy clientProxy;

    private ListC userList;

    /**
     * Used as a set: each speaker maps to itself.
     */
    private Hashtable speakers;

    private ChatDOC chatDoc;

    private boolean privateChat;

    private boolean muted;

    private EventRegistry listeners;
 
    /**
     * Null when client is null or gives no channel; every audio method then returns early.
     */
    private MediaChannelC mediaChannel;

    private Client client;

    /**
     * When true, this object registers as listener on each newly created audio stream.
     */
    private boolean listensToStreams;
    
    // occupant list , which is readOnly at the api level
    private Object occupantsLock = new Object();
    /**
     * Maps occupant id to OccupantC; a second add with the same id is ignored.
     */
    private Hashtable occupants = new Hashtable();

    /** constructor.
        client is the object that allows to get platform specific objects */
    public ChatGroupC(Client client)
    {
        this(client,false);
    }
        
    public ChatGroupC(Client client, boolean listensToStreams)
    {
        this.client = client;
        this.listensToStreams = listensToStreams;

        // One chat document for this object's lifetime, returned for every "chat" request.
        chatDoc = new ChatDOC();

        if ( client != null )
            {
                mediaChannel = client.newChannelC();
            }

        if ( mediaChannel != null )
            {
                // Registration lets channelChanged see streams being created and destroyed.
                mediaChannel.addMediaChannelCListener(this);
            }

        userList = new ListC();

        speakers = new Hashtable(4);
    }

    /** Transmits the given file on the first audio transmitter stream of the channel. */

    public void yammer( String filename )
    {
             
        if ( mediaChannel == null )
            {
                return;
            }

        // Only the first audio transmitter found gets the file; if there is none, nothing is sent.
        for (Enumeration s = mediaChannel.getStreams();
             s.hasMoreElements() ;)
            {
                Object streamCandidate = s.nextElement();
                if (streamCandidate instanceof AudioStreamC &&
                    ((AudioStreamC)streamCandidate).isTransmitter())
                    {
                        ((AudioStreamC)streamCandidate).transmitFromFile( filename );
                        return;
                    }
            }
    }
           
       
    public void rpcStart(Channel channel) throws IOException
    {
        clientProxy = new GroupProxy(this,channel);
    }

    public void rpcEnd(Proxy proxy)
    {
        // The proxy is cleared first, so listeners handling the events below already see
        // isConnected() false; dispose is fired before disconnected.
        clientProxy = null;
        String gn = groupName.getValue();
        fireGroupEvent(ChatEvent.C_GROUP_DISPOSE,   null, gn, null);
        fireGroupEvent(ChatEvent.C_GROUP_DISCONNECTED, null, gn, null);
    }

    public DistObject rpcConnect(String objtype, Proxy clientProxy)
    {
        // objtype must be non-null and match exactly; any other name yields null.
        if (objtype.equals("nameList"))
            return userList;
        else if (objtype.equals("chat"))
            {
                return chatDoc;
            }
        else if (objtype.equals("groupName"))
            {
                return groupName;
            }
        else if (objtype.equals("mediaChannel"))
            {
                return mediaChannel;
            }
        else if (objtype.equals("occupant"))
            {
                // A new occupant object on every request; it enters the table only through
                // addOccupant.
                return new OccupantC(client);
            }
        return null;
    }

    public boolean isConnected()
    {
        if ( clientProxy == null )
        {
            return false;
        }
        else
        {
            return true;
        }
    }        


    public void setGroupInfo(String groupId, boolean privateChat)
    {
        this.groupId = groupId;
        this.privateChat = privateChat;
        fireGroupEvent(ChatEvent.C_GROUP_CONNECTED, null, groupName.getValue(), null);
    }

    public void changeGroupInfo(boolean mute)
    {
        this.muted = mute;
        fireGroupEvent(ChatEvent.C_GROUP_INFO_CHANGED, null, groupName.getValue(), null);
    }
 
    public void addOccupant(DistObject occupant)
    {
        OccupantC occ = (OccupantC) occupant;
        String occupantId = occ.getOccupantId();            

        // The decision is taken under the lock, but events and stream wiring happen after it is
        // released.
        boolean changed = false;

        synchronized ( occupantsLock )
            {
                // Check and insert happen together under the lock, so two adds with the same id
                // give one enter event.
                if (occupants.get (occupantId)==null)
                    {
                        occupants.put(occupantId,occ);
                        changed = true;
                    }
            }

        if ( changed )
            {
                fireGroupEvent(ChatEvent.C_USER_ENTER_GROUP, occ,null,occ.getUserName());

                // Registering here is how this group hears the occupant's C_USER_INFO_CHANGED and
                // reacts to mute changes in chatEvent.
                occ.addChatEventListener(this);

                // if occupant is "local muted" then it's not up to us to decide to
                // listen for his streams or not.  we already decided not to
                // when we got the local mute event
                if ( !occ.isLocalMuted() ) 
                    {
                        addOccupantStreams(occ);
                    }
            }
    }

    public void removeOccupant(DistObject occupant)
    {
        OccupantC occ = (OccupantC) occupant;
        String occupantId = occ.getOccupantId();
        boolean changed = false;

        // remove occupantId from this list to listen for mute events
        occ.removeChatEventListener(this);

        synchronized ( occupantsLock )
            {
                // Only an occupant that was in the table gets an exit event and has its streams
                // detached.
                if (occupants.get (occupantId)!=null)
                    {
                        occupants.remove( occupantId );
                        //remove listener on occupant so we dont get the mute event
                        occ.removeChatEventListener(this);
                        changed = true;
                    }
            }

        if ( changed )
            {
                fireGroupEvent(ChatEvent.C_USER_EXIT_GROUP,occ,null,occ.getUserName());	
                removeOccupantStreams(occ);
            }
    }

    public String getGroupName()
    {
        return groupName.getValue();
    }

    public String getGroupId()
    {
        return groupId;
    }

    public ChatDOC getChatC()
    {
        return chatDoc;
    }

    
    /** adds a speaker to the group.

        This command adds the specified speaker to the group.  This in
        effect means that the audio streams recevied by this group
        will now  also be listened to on the given speaker.
        The speaker can be removed by  calling removeSpeaker.  
    **/
    public void addSpeaker(Speaker speaker)
    {
        // Without a media channel the speaker is not even recorded.
        if ((speaker==null) || (mediaChannel==null))
            return;

        synchronized (speakers)
            {
                // only add new speaker from this group
                if (speakers.get(speaker)==null)
                    {
                        // Mapping the speaker to itself makes the table a set; a repeated add
                        // leaves the speaker's streams alone.
                        speakers.put(speaker,speaker);
                        // Current occupants' audio is wired at once; later arrivals go through
                        // addOccupantStreams.
                        for (Enumeration e = occupants.elements();
                             e.hasMoreElements(); )
                            {
                                OccupantC occ = (OccupantC) e.nextElement();
                                // Don't add streams from mute users.
                                if (!occ.isLocalMuted())
                                    {
                                        for (Enumeration s = mediaChannel.getStreams(occ);
                                             s.hasMoreElements() ;)
                                            {
                                                Object streamCandidate = s.nextElement();
                                                if (streamCandidate instanceof AudioStreamC)
                                                    {
                                                        speaker.addStream( (AudioStreamC) streamCandidate );
                                                    }
                                            }
                                    }
                            }
                        return;
                    }
            }
    }

    /** removes a speaker previously added to the group.

        This commands removes the specified speaker from the group.
        If the speaker was not already added to the group, this
        command does nothing.
    **/
    public void removeSpeaker(Speaker speaker)
    {
        if ((speaker==null) || (mediaChannel==null))
            return;

        synchronized (speakers)
            {
                if (speakers.get(speaker) != null)
                    {       
                        // Detaches everything the speaker plays from this channel before
                        // forgetting it; an unknown speaker is left alone.
                        speaker.removeStreamsOn(mediaChannel);
                        speakers.remove(speaker);
                        return;
                    }
            }
    }

    public MediaChannelC getMediaChannel()
    {
        return mediaChannel;
    }

    public ListC getChatGroupUserList()
    {
        return userList;
    }

    public boolean isPrivateChat()
    {
        return privateChat;
    }

    public boolean isMuted()
    {
        return muted;
    }

    public boolean isKnownMember(String occupantId)
    {
        // A null id also gives false, via getOccupant.
        if ( getOccupant(occupantId) == null )
            {
                return false;
            }
        else
            return true;
    }

    public boolean audioAvailable(String occupantId)
    {
        OccupantC occ = getOccupant(occupantId);
        if ( occ != null )
            {
                return occ.isAudioAvailable();
            }
        else
            return false;
    }
           
    /**
     * Joins names of everyone but self, e.g. ann and bob plus self gives "ann, bob" in Hashtable
     * order; alone gives "".
     */
    public String occupantsString() 
    {
        String occupantList = null;

        synchronized ( occupantsLock )
            {
                Enumeration e = occupants.elements();
                while ( e.hasMoreElements() )
                    {
                        OccupantC occ = (OccupantC) e.nextElement();
                        if ( !occ.isSelf() )
                            {
                                if ( occupantList == null )
                                    {
                                        occupantList = occ.getUserName();
                                    }
                                else
                                    {
                                        occupantList += ", " + occ.getUserName();
                                    }
                            }
                    }
            }
        if ( occupantList == null )
            {
                return "";
            }
        return occupantList;
    }

    public Enumeration getOccupants()
    {
        // Enumerates the live table, not a copy.
        return occupants.elements();
    }

    public int getNumOccupants() 
    {
        return occupants.size();
    }
		
    public boolean userIsGlobalMuted()  
    {
        // False while disconnected or when no self occupant is found on the channel.
        if ( clientProxy == null )
            {
                return false;
            }
        OccupantC occ = OccupantC.getSelf(clientProxy.rpcChannel());
        if ( occ != null && occ.isGlobalMuted())
            {
                return true;
            }
        return false;	 
    }

    public String getSelfId()  
    {
        if ( clientProxy == null )
            {
                return null;
            }
        // Self is looked up through the current channel, so this returns null when disconnected.
        OccupantC occ = OccupantC.getSelf(clientProxy.rpcChannel());
        if ( occ == null )
            {
                return null;
            }
        return occ.getOccupantId();
    }

    public OccupantC getOccupant(String occupantId) 
    {
        // Hashtable.get throws NullPointerException on a null key, so null returns here.
        if ( occupantId == null )
            {
                return null;
            }

        OccupantC o;

        synchronized ( occupantsLock )
            {										
                o = (OccupantC)occupants.get (occupantId);
            }

        return o;
    }

    public void leaveGroup()
    {
        // Does nothing while disconnected; the same holds for setName.
        if ( clientProxy != null )
            {                                 
                clientProxy.leaveGroup();
            }	
    }

    public void setName()
    {
        if ( clientProxy != null )
            {                                 
                clientProxy.setName();
            }
    }

    private void addOccupantStreams(OccupantC occ)
    {
        if (occ==null)
            {
                // We gracefully handle a null occ
                return;  
            }

        if ( mediaChannel == null )
            {
                return;
            }

        // Every speaker gets every audio stream of the occupant: 2 speakers and 3 audio streams
        // make 6 addStream calls.
        synchronized (speakers)
            {
                for (Enumeration e = speakers.elements();
                     e.hasMoreElements(); )
                    {
                        Speaker speaker = (Speaker)e.nextElement();
                        for (Enumeration s = mediaChannel.getStreams(occ);
                             s.hasMoreElements() ;)
                            {
                                Object streamCandidate = s.nextElement();
                                if (streamCandidate instanceof AudioStreamC)
                                    {					
                                        speaker.addStream( (AudioStreamC) streamCandidate );
                                    }
                            }
                    }
            }
    }

    private void removeOccupantStreams(OccupantC occ)
    {
        if (occ==null)
            {	
                // We gracefully handle a null occ
                return;
            }

        if ( mediaChannel == null )
            {
                return;
            }

        // Mirrors addOccupantStreams, detaching each audio stream of the occupant from each
        // speaker.
        synchronized (speakers)
            {
                for (Enumeration e = speakers.elements();
                     e.hasMoreElements(); )
                    {
                        Speaker speaker = (Speaker)e.nextElement();
                        for (Enumeration s = mediaChannel.getStreams(occ);
                             s.hasMoreElements() ;)
                            {
                                Object streamCandidate = s.nextElement();
                                if (streamCandidate instanceof AudioStreamC)
                                    {					
                                        speaker.removeStream( (AudioStreamC) streamCandidate );
                                    }
                            }
                    }
            }
    }

    /**
     * Works by stream rather than owner, so a destroyed stream leaves all speakers whoever it
     * belonged to.
     */
    private void removeStreamFromSpeakers(AudioStreamC asc)
    {
        synchronized (speakers)
            {
                for (Enumeration e = speakers.elements();
                     e.hasMoreElements(); )
                    {
                        Speaker speaker = (Speaker)e.nextElement();
                        speaker.removeStream( asc );
                    }
            }
    }
           
    public void channelChanged(MediaChannelCEvent mcce)
    {
        // A new stream is wired in two independent ways: to speakers if its owner is a known,
        // locally unmuted occupant, and to this listener if listensToStreams is set.
        if (mcce.getId() == MediaChannelCEvent.STREAM_CREATED)
            {
                StreamC newstream = mcce.getStream();
                DistObject owner = newstream.getObject();
                if (owner != null && owner instanceof OccupantC)
                    {
                        OccupantC occ = (OccupantC) owner;

                        // only do this if occupant is in our occupant list
                        // and is not local muted
                        if ( occupants.containsKey( occ.getOccupantId() ) &&
                             !occ.isLocalMuted() )	
                            {
                                addOccupantStreams(occ);
                            }
                    }
                if (listensToStreams && newstream instanceof AudioStreamC)
                    {
                        AudioStreamC stream = (AudioStreamC)newstream;
                        stream.addAudioStreamCListener(this);
                    }
            } else if (mcce.getId() == MediaChannelCEvent.STREAM_DESTROYED)
                {
                    StreamC stream =  mcce.getStream();
                    if (stream instanceof AudioStreamC)
                        {
                            removeStreamFromSpeakers((AudioStreamC)stream);
                            if (listensToStreams)
                                {
                                    ((AudioStreamC)stream).removeAudioStreamCListener(this);
                                }
                        }
                }
    }

    public void streamChanged(AudioStreamCEvent ace)
    {
    }

    //--- ChatEventListener interface

    public void chatEvent(ChatEvent ce)
    {
        // The occupant's current local mute state decides the action, so repeated events apply the
        // same state again; getOccupant must hold an OccupantC.
        if ( ce.getId() == ChatEvent.C_USER_INFO_CHANGED)
            {
                // if occupant just became muted then remove his streams
                // if occupant just became unmuted then put his streams back
                if ( mediaChannel != null )	// dont assume we have audio
                    {
                        OccupantC occ = (OccupantC) ce.getOccupant();	
                        if ( occ.isLocalMuted() )
                            {
                                removeOccupantStreams(occ);
                            }
                        else
                            {
                                addOccupantStreams(occ);
                            }
                    }
            }

        //let the message propagate to anyone who's listening to us
        if ( listeners != null && listeners.haveListeners() )
            {
                // Every event is passed on, including occupant info changes that were just handled
                // above.
                listeners.fire(ce);
            }
    }
      
    public void addChatEventListener(ChatEventListener ce)
    {
        // Created on first add; removing before any add does nothing.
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

    private void fireGroupEvent(int id, OccupantC occupant, String groupName, String userName)
    {           
        if ( listeners != null && listeners.haveListeners() )
            {
                // The group argument is always this object, and the event is built only when
                // someone is listening.
                listeners.fire(new ChatEvent(this,id,
                                             this,occupant,groupName,userName));
            }                                  
    }

}
