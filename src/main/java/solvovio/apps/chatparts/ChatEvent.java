package solvovio.apps.chatparts;

import solvovio.util.EventObject;

/** Chat event types and an event object. <p>

    Event types starting with S_ denote events trigged by the server 
    while events begining with C_ are trigged locally <p>
 */
public class ChatEvent extends EventObject
{
    // means a change occured in occupant
    public static final int S_USER_INFO_CHANGED   =  1;     
    // user name change in group 
    public static final int S_USER_NAME_CHANGED   =  2;
    // user enter group event
    public static final int S_USER_ENTER_GROUP    =  3;
    // user exit group event
    public static final int S_USER_EXIT_GROUP     =  4;
    public static final int S_USER_CONN_INFO_CHANGED =  5;
    public static final int S_GROUP_NAME_CHANGED  =  6;    
    public static final int S_GROUP_DESTROY       =  7;
    public static final int S_USER_ENTER_GROUP_AT =  8;
    public static final int S_USER_EXIT_GROUP_AT  =  9;
    public static final int C_USER_INFO_CHANGED   = 10;
    public static final int C_USER_NAME_CHANGED   = 11;
    public static final int C_USER_ENTER_GROUP    = 12;
    public static final int C_USER_EXIT_GROUP     = 13;
    public static final int C_NEW_CHAT_GROUP      = 14;
    public static final int C_NEW_PRIVATE_CHAT    = 15;
    /**
     * This value is out of sequence. New type ids must not reuse 100.
     */
    public static final int C_END_PRIVATE_CHAT    =100;
    public static final int C_GROUP_DISPOSE       = 16;
    public static final int C_GROUP_CONNECTED     = 17;
    public static final int C_GROUP_DISCONNECTED  = 18;
    public static final int C_GROUPMANAGER_READY  = 19;
    public static final int C_GROUPLIST_DISPOSE   = 20;
    public static final int C_CHAT_MSG            = 21;
    public static final int C_CHAT_CLEAR          = 22;
    public static final int C_CHAT_FRAME_DISPOSE  = 23;
    public static final int C_GROUP_INFO_CHANGED  = 24;

    /**
     * Each constructor sets only some fields. The rest stay null, false or 0, and which ones mean
     * anything depends on id.
     */
    private int id;
    private Object      group;
    private String      groupName;
    private Object      occupant;
    private String      occupantId;
    private String      userName;
    private String      prefix;
    private String      msg;
    private boolean isSelf;
    private int index;
    private String argStr;

    /** Create a Chat Event. <br>
        The arguments may be omitted depending on the values of the
        ID */ 
    public ChatEvent(Object source, int id, Object group, Object occupant,
                     String groupName, String userName)
    {
        super(source);
        this.id = id;
        this.group = group;
        this.occupant = occupant;
        this.groupName  = groupName;
        this.userName = userName;
    }
       
    // chat message constructor
    public ChatEvent(Object source, int id, boolean isSelf, String prefix, String msg)
    {
        super(source);
        this.id = id;
        this.isSelf = isSelf;
        this.prefix = prefix;
        this.msg = msg;
    }

    /**
     * Carries only the type. ChatFrame uses it for C_CHAT_FRAME_DISPOSE.
     */
    public ChatEvent( Object source, int id )
    {
        super(source);
        this.id         = id;
    }

    public ChatEvent( Object source, int id, Object group,
                      Object occupant, int index )
    {
        super(source);
        this.id         = id;
        this.group      = group;
        this.occupant   = occupant;
        this.index      = index;
    }

    public ChatEvent( Object source, int id, Object group,
                      Object occupant, int index, String argStr  )
    {
        super(source);
        this.id         = id;
        this.group      = group;
        this.occupant   = occupant;
        this.index = index;
        this.argStr = argStr;
    }

    /**
     * Identifies the occupant by id only, so getOccupant() returns null for events built this way.
     */
    public ChatEvent( Object source, int id, Object group, String occupantId)
    {
        super(source);
        this.id         = id;
        this.group      = group;
        this.occupantId = occupantId;
    }

        
    /**
     * The registry must hold only ChatEventListener instances. Any other type fails this cast with
     * a ClassCastException.
     */
    public void deliver(Object l)
    {
        ((ChatEventListener)l).chatEvent(this);
    }
        
    /** Returns the event type (arg eventId) */
    public int        getId()              { return id; }       
    /** Returns the triggering occupantC object (arg occupantC) */
    public Object     getOccupant()        { return occupant; }  
    /** Returns the triggering group object (arg group) */
    public Object     getGroup()           { return group; }    
    /** Returns the occupant ID string if any (arg occupantId) */
    public String     getOccupantId()      { return occupantId; }  
    /** Returns the user's name string if any (arg userName) */
    public String     getUserName()        { return userName; }   
    /** Returns the group chat group name (arg groupName) */
    public String     getGroupName()       { return groupName; }
    /**
     * prefix, msg and isSelf are set only by the chat message constructor. ChatDOC uses it for
     * C_CHAT_MSG and C_CHAT_CLEAR, and for the clear event both strings are null.
     */
    public String getPrefix()        { return prefix; }
    public String getMsg()           { return msg; }
    public boolean getIsSelf()       { return isSelf; }
    public String     getArgStr()          { return argStr; }    
    public int        getIndex()           { return index; }
    /**
     * occupantId, index and argStr are left out of this text.
     */
    public String toString()
    {
        return "ChatEvent[id=" +  id   
            +",cg="  + group
            +",gn="  + groupName
            +",o="   + occupant
            +",un="  + userName
            +",pre=" + prefix
            +",msg=" + msg
            +",is="  + isSelf 
            +  "]";
    }
}
