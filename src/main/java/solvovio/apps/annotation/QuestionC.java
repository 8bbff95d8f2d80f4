/*
 * Client-side distributed object for one question. Its state lives in registered IntC and StringC
 * parts, which peers reach by id through rpcConnect. User actions (raise, select, post, floor,
 * chat) go to the server through the proxy created in rpcStart. Every part change arrives in
 * intChanged or stringChanged, which pick one of three reused QuestionEvent objects and fire it to
 * QuestionListeners. The server calls cSetInfo to supply the author, floor group and owning
 * object; after that, changes to the author's user info are relayed as generic change events. The
 * action methods need rpcStart to have run first, because stub is null before it and after rpcEnd.
 */
package solvovio.apps.annotation;

import java.io.IOException;
import java.util.Hashtable;

import solvovio.apps.chatparts.ChatEvent;
import solvovio.apps.chatparts.ChatEventListener;
import solvovio.apps.chatparts.ChatGroupC;
import solvovio.apps.chatparts.OccupantC;
import solvovio.media.Client;
import solvovio.parts.IntC;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.parts.StringC;
import solvovio.parts.StringCEvent;
import solvovio.parts.StringCListener;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

//////////////////////////////////////////////////////////////////////////

/**
 * Distributed object that represents one question in a question manager.
 * A question can be raised, selected, filtered or dismissed, and knows
 * its place in the question queue.
 */

public class QuestionC 

	extends DOImplementation 

	implements QuestionClient, IntCListener, StringCListener, ChatEventListener {

    //////////////////////////////////////////////////////////////////////////

    Client client;

    //
    // rpc instance variables:
    QuestionServerProxy stub;

    //
    // remote parts list:

    Hashtable distObjects;

    //
    // state vars and controls:

    /**
     * The Question text.
     */
    StringC question = (StringC)register("question", new StringC());

    /**
     * The Answer text.
     */
    StringC answer = (StringC)register("answer", new StringC());

    /**
     * Non-zero if this question is raised.
     */
    IntC raised = (IntC)register("raised", new IntC());

    /**
     * Number of users that have selected this question.
     */
    IntC nSelected = (IntC)register("nSelected", new IntC());

    /**
     * Non-zero if this question is filtered.
     */
    IntC filtered = (IntC)register("filtered", new IntC());

    /**
     * Non-zero if this question's user has the floor.
     */
    IntC hasFloor = (IntC)register("hasFloor", new IntC());

    /**
     * Non-zero if this question was dismissed.
     */
    IntC dismissed = (IntC)register("dismissed", new IntC());

    /**
     * Number of questions in the current question manager queue.
     */
    IntC queueCount = (IntC)register("queueCount", new IntC());

    /**
     * Number of marked questions in the current question manager queue.
     */
    IntC markedCount = (IntC)register("markedCount", new IntC());

    /**
     * The position of this question in the current question manager queue
     */
    IntC queuePlace = (IntC)register("queuePlace", new IntC());

    /**
     * Positive if questions are enabled.
     */
    IntC enabledFlag = (IntC)register("qEnabled", new IntC());

    //
    // remote ChatParts:
    
    /**
     * Authoring user of this question 
     */
    OccupantC user;

    /**
     * Floor group of this question
     */
    ChatGroupC floorGroup;
   
    /**
     * Owning QnA distributed object
     */ 
    QnADOC qnaDO;

    /**
     * Chat group returned by chatWith
     */ 
    ChatGroupC chatGroup;

    /** 
     * Canned event objects: (this one (QuestionEvent.C_CHANGED) for generic property) 
     */
    QuestionEvent changedEvent = new QuestionEvent(this, QuestionEvent.C_CHANGED);
    
    /**
     * Canned event representing change in queue position/contents
     */ 
    QuestionEvent queueEvent = new QuestionEvent(this, QuestionEvent.C_QUEUE);

    /**
     * Canned event representing removal (dismissal) from the running queue
     */ 
    QuestionEvent dismissEvent = new QuestionEvent(this, QuestionEvent.C_DISMISS);

    /**
     * List of listeners to this question.
     */
    private EventRegistry listeners = new EventRegistry();

    //////////////////////////////////////////////////////////////////////////

    /**
     * Create a new question client part.
     */
    public QuestionC(Client client) { 

	// Delegates with recording off for the question's chat group.
	this(client, false);
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * Create a new question client part.
     * @param recording passed on to the question's chat group
     */
    public QuestionC(Client client, boolean recording) { 

	// Kept for rpcConnect, which builds an OccupantC with this client for each "occupant" request.
	this.client = client;

	// Registered under "group" so peers can connect to it; chatWith hands back this same object.
	chatGroup =
	    (ChatGroupC)register("group", new ChatGroupC(client, recording));

	// Each part listened to here sends its changes through intChanged or stringChanged; a part
	// left out would change silently, with no QuestionEvent fired.
	raised.addIntCListener(this);

        nSelected.addIntCListener(this);
        
	filtered.addIntCListener(this);
	
        hasFloor.addIntCListener(this);
	
	dismissed.addIntCListener(this);

	// set up queue part listeners to relay predigested events
	queueCount.addIntCListener(this);
	markedCount.addIntCListener(this);
	queuePlace.addIntCListener(this);	
	// The text parts take the StringC listener path, and eventFor maps both to changedEvent.
	question.addStringCListener(this);
	answer.addStringCListener(this);
	// Peers reach this part by the id "qEnabled", not by its field name.
	enabledFlag.addIntCListener(this);
    }

    //////////////////////////////////////////////////////////////////////////

    protected void rpcStart(Channel channel) throws IOException {
		// One proxy per channel; every server request in this class goes through stub.
		stub = new QuestionServerProxy(this, channel);
    }

    //////////////////////////////////////////////////////////////////////////

    protected void rpcEnd(Proxy proxyBeingTerminated) {
		// Until rpcStart runs again, any action method that uses stub throws NullPointerException.
		stub = null;
    }

    //////////////////////////////////////////////////////////////////////////

    public DistObject rpcConnect(String id, Proxy requestor) {

	// "occupant" is not looked up in the table: each request gets a newly built OccupantC.
	if (id.equals("occupant")) {
			return new OccupantC(client);

	}
	// Any other id resolves to a registered part; an unknown id yields null.
	return (DistObject)distObjects.get(id);
    }

    //////////////////////////////////////////////////////////////////////////

    Object register(String id, DistObject object) { 

	// Created lazily because register runs from field initializers, before the constructor body
	// could set up the table.
	if (distObjects == null) { 
		distObjects = new Hashtable(20);
	}
	// A repeated id replaces the earlier entry.
	distObjects.put(id, object);
	// Returns its argument, so a field can be built and registered in one expression and then cast
	// back to its own type.
	return object;
    }

    //////////////////////////////////////////////////////////////////////////
    // accessors + modifiers:
    //

    public void setRaised(boolean val) { 
		stub.sSetRaised(val); 
    }

    //////////////////////////////////////////////////////////////////////////

    void setSelected(boolean val) { stub.sSetSelected(val); }

    //////////////////////////////////////////////////////////////////////////

    public void post() {		

		// Runs the message queue's component update before the post request goes out.
		msgQueue().updateComponents();
		stub.sPost();
    }

    //////////////////////////////////////////////////////////////////////////

    public void postPrivately() {		

		msgQueue().updateComponents();
		stub.sPostPrivately();
    }

    //////////////////////////////////////////////////////////////////////////

    public boolean isRaised() {

	// Any non-zero value counts as raised; for example, 2 gives true.
	return (raised.intValue() == 0) ? false : true;
    }

    //////////////////////////////////////////////////////////////////////////

    public boolean wasDismissed() {

	return (dismissed.intValue() == 0) ? false : true;
    }

    //////////////////////////////////////////////////////////////////////////

    public StringC getQuestion() { 

	return question;
    }

    //////////////////////////////////////////////////////////////////////////

    public boolean areQuestionsEnabled() {

    // Stricter than the other flags: only a positive value enables questions, so 0 and -1 both
    // give false.
    return (enabledFlag.getValue() <= 0) ? false : true;
    
    }

    //////////////////////////////////////////////////////////////////////////

    public int getQueueCount() {

    return queueCount.intValue();
    }

    //////////////////////////////////////////////////////////////////////////

    public int getMarkedCount() {
    
    return markedCount.intValue();        
    }

    //////////////////////////////////////////////////////////////////////////

    public int getQueuePlace() {

    return queuePlace.intValue();        
    }

    //////////////////////////////////////////////////////////////////////////

    public ChatGroupC getFloorGroup() {

    return floorGroup;        
    }

    //////////////////////////////////////////////////////////////////////////

    public QnADOC getQNADO() {

    return qnaDO;        
    }

    //////////////////////////////////////////////////////////////////////////

    public StringC getAnswer() {

    return answer;
    }

    //////////////////////////////////////////////////////////////////////////

    public OccupantC getUser() {

    return user;
    }

    //////////////////////////////////////////////////////////////////////////

    public IntC getFiltered() {

    return filtered;    
        
    }

    //////////////////////////////////////////////////////////////////////////

    public IntC getNSelected() {
        return nSelected;
    }
    
    //////////////////////////////////////////////////////////////////////////

    public ChatGroupC chatWith(OccupantC occupant) {

	// Returns the local group at once, without waiting for the server's reply.
	stub.sChatWith(occupant);
	return chatGroup;
    }

    //////////////////////////////////////////////////////////////////////////

    public void stopChatWith(OccupantC occupant) {
    
        stub.sStopChatWith(occupant);
    }

    //////////////////////////////////////////////////////////////////////////

    public boolean hasFloor() {

        return (hasFloor.intValue() == 0) ? false : true;
    }

    //////////////////////////////////////////////////////////////////////////

    public void giveFloor() {

        stub.sGiveFloor();
    }

    //////////////////////////////////////////////////////////////////////////

    public void takeFloor(boolean giveback) {

        stub.sTakeFloor(giveback);
    }

    //////////////////////////////////////////////////////////////////////////

    public void postFromFloor(String text) {

    	stub.sPostFromFloor(text);
    }

    //////////////////////////////////////////////////////////////////////////

    private QuestionEvent eventFor(DistObject obj) {

	// All three queue parts share queueEvent and dismissed maps to dismissEvent; every other part,
	// such as question, answer or raised, falls through to changedEvent. The events carry no
	// values, so listeners read the current state back from the question.
	if (obj == queueCount) {
	    return queueEvent;

	} else if (obj == markedCount) {
	    return queueEvent;

	}  else if (obj == queuePlace) {
	    return queueEvent;

	} else if (obj == dismissed) { 
	    return dismissEvent;
	}
	return changedEvent;

    }

    //////////////////////////////////////////////////////////////////////////
    // IntCListener interface:
    //

    public void intChanged(IntCEvent event) {

	// getIntC identifies which part changed, and that choice decides the event kind.
	fireEvent(eventFor(event.getIntC()));
    }

    //////////////////////////////////////////////////////////////////////////
    // StringCListener interface:
    //

    public void stringChanged(StringCEvent event) {

	fireEvent(eventFor(event.getStringC()));
    }
    
    //////////////////////////////////////////////////////////////////////////
    // ChatEventListener interface:
    
    public void chatEvent(ChatEvent chatEvent) {
        
        // Only user-info changes of the author are relayed; every other chat event id is ignored.
        switch (chatEvent.getId()) {
            case ChatEvent.C_USER_INFO_CHANGED:
                fireEvent(changedEvent);
                return;
        }   
    }
    
    //////////////////////////////////////////////////////////////////////////
    // callbacks:

    /**
     * Sets the user, floor group and owning QnA object of this question.
     */

    public void cSetInfo(DistObject ownerOc, DistObject floorGroup, DistObject qnaDOC) {
	
    // The casts throw ClassCastException if the server passes objects of other types.
    this.user = (OccupantC)ownerOc;

    this.floorGroup = (ChatGroupC)floorGroup;

    this.qnaDO = (QnADOC)qnaDOC;
    
    // Listening to the author lets a change to the author's info refire changedEvent, so views
    // showing the user name can refresh.
    this.user.addChatEventListener(this);
    }

    //////////////////////////////////////////////////////////////////////////

    public void cOpenChat(DistObject chatGroupObject) { 
    
		// Unlike the canned events, a fresh event is built for each call, carrying the chat group
		// that getGroup returns.
		fireEvent(new QuestionEvent(this, QuestionEvent.C_NEW_CHAT, (ChatGroupC)chatGroupObject));
    }    

    //////////////////////////////////////////////////////////////////////////

    public void addQuestionListener(QuestionListener listener) {

    listeners.addListener(listener);
    }

    //////////////////////////////////////////////////////////////////////////

    public void removeQuestionListener(QuestionListener listener) {

    listeners.removeListener(listener);
    }

    //////////////////////////////////////////////////////////////////////////

    private void fireEvent(QuestionEvent event) {

    // Skips a null event and skips firing when nobody is registered.
    if ((event != null) && listeners.haveListeners()) {
        listeners.fire(event);
    }
    }

    //////////////////////////////////////////////////////////////////////////
    // end of QuestionC
    //////////////////////////////////////////////////////////////////////////

}
