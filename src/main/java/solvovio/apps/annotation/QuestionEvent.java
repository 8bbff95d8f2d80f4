/*
 * Event passed to QuestionListeners, carrying an id and, for new-chat events, a chat group.
 * QuestionC fires ids 1 to 4. The group is null whenever the two-argument constructor is used.
 */
package solvovio.apps.annotation;

import solvovio.apps.chatparts.ChatGroupC;
import solvovio.util.EventObject;

/**
 * Notification object for question events.
 * 
 * @see solvovio.apps.annotation.QuestionC
 *
 */

public class QuestionEvent extends EventObject {

	///////////////////////////////////////////////////////////////////////

	/**
	 * Denotes a new chat event.
	 */
	public static final int C_NEW_CHAT = 1;

	///////////////////////////////////////////////////////////////////////

	/**
	 * Denotes a queue event.
	 */
	public static final int C_QUEUE = 2;

	///////////////////////////////////////////////////////////////////////

	/**
	 * Denotes a dismiss event
	 */
	public static final int C_DISMISS = 3;

	///////////////////////////////////////////////////////////////////////

	/**
	 * Denotes a generic (or we haven't predigested this kind yet) event.
	 */
	public static final int C_CHANGED = 4;

	///////////////////////////////////////////////////////////////////////

	public static final int RAISED = 101;

	/**
	 * Separate id range from the 1 to 4 kinds, starting at 101.
	 */
	public static final int LOWERED = 102;

	public static final int MARKED = 103;

	public static final int UNMARKED = 104;

	///////////////////////////////////////////////////////////////////////

	private int id;

	/**
	 * Set only through the three-argument constructor; QuestionC passes it for C_NEW_CHAT.
	 */
	private ChatGroupC group; // for C_NEW_CHAT events

	///////////////////////////////////////////////////////////////////////

	/**
	 * Construct a question event.
	 */

	public QuestionEvent(Object source, int id, ChatGroupC group) {

		super(source);

		this.id = id;

		this.group = group;
	}

	///////////////////////////////////////////////////////////////////////

	public QuestionEvent(Object source, int id) {

		// Leaves group null.
		this(source, id, null);
	}

	///////////////////////////////////////////////////////////////////////

	public void deliver(Object listener) {

		((QuestionListener) listener).questionEvent(this);
	}

	///////////////////////////////////////////////////////////////////////

	public int getId() {

		// Listeners switch on this value to choose how to react.
		return id;
	}

	///////////////////////////////////////////////////////////////////////

	public ChatGroupC getGroup() {

		// Null unless the event was built with a group.
		return group;
	}

	///////////////////////////////////////////////////////////////////////
	// end of QuestionEvent
	///////////////////////////////////////////////////////////////////////

}
