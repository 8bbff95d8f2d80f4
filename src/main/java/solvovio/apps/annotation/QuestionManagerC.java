/*
 * Client part that holds the question queue and the marked-question list and serves both to peers
 * through rpcConnect. It watches the queue list so that each added question gets it as a listener
 * and each removed or replaced one loses it. It then relays every QuestionEvent from those
 * questions, unchanged, to its own listeners. The marked list is only exposed; this class does not
 * watch its changes.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.media.Client;
import solvovio.parts.ListC;
import solvovio.parts.ListCEvent;
import solvovio.parts.ListCListener;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

/**
 * Queue of questions in an auditorium.
 *
 * Holds the list of queued questions and the list of marked questions,
 * and relays the events of the queued questions to its own listeners.
 * 
 */

public class QuestionManagerC 

	extends DOImplementation 

	implements ItemTypeNames, QuestionListener, ListCListener {

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Questions in the queue.
	 */
	private ListC list = new ListC();

	/**
	 * Marked questions.
	 */
	private ListC markedList = new ListC();

	private Client client;

	/**
	 * List of listeners to this auditorium question manager.
	 */
	private EventRegistry listeners = new EventRegistry();

	//////////////////////////////////////////////////////////////////////////

	/**
	 * QuestionManagerC constructor.
	 */
	public QuestionManagerC(Client client) {

		this.client = client;

		// Only the queue is watched; listChanged rejects events from any other source.
		list.addListCListener(this);
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Initialize service
	 */
	public void rpcStart(Channel channel) throws IOException {

		new EmptyRpcProxy(this, channel);
	}

	//////////////////////////////////////////////////////////////////////////

	public DistObject rpcConnect(String type, Proxy requestor) {

		if (type.equals("list")) {

			return list;

		} else if (type.equals("markedList")) {

			return markedList;

		} else if (type.equals("question")) {

			// Each "question" connection gets a new QuestionC with recording off.
			return new QuestionC(client);

		} else {

			// An unknown type yields null.
			return null;
		}
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Return the list of questions in the queue.
	 */
	public ListC getList() {

		return list;
	}

	public ListC getMarkedList() {

		return markedList;
	}

	//////////////////////////////////////////////////////////////////////////

	public void listChanged(ListCEvent event) {

		// Guards the casts below, which assume the items are questions from the queue.
		if (list != event.getSource()) {

			throw new IllegalArgumentException("ack! spurious list event");
		}
		switch (event.getId()) {

		case ListCEvent.ADD:

			int iAppend = event.getIndex();

			int nAppend = event.getCount();

			// For example, an ADD at index 3 with count 2 subscribes to the items at 3 and 4.
			for (int i = 0; i < nAppend; i++) {

				((QuestionC) list.getData(iAppend + i)).addQuestionListener(this);
			}
			return;

		case ListCEvent.REMOVE:

			int iRemove = event.getIndex();

			int nRemove = event.getCount();

			// The removed items are read from the event, since they are no longer in the list.
			for (int i = 0; i < nRemove; i++) {

				((QuestionC) event.getData(i)).removeQuestionListener(this);
			}
			return;

		case ListCEvent.REPLACE:

			// The old item comes from the event and the new one from the list at the same index.
			int iReplace = event.getIndex();

			((QuestionC) event.getData()).removeQuestionListener(this);

			((QuestionC) list.getData(iReplace)).addQuestionListener(this);

			return;

		default:

			return;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// QuestionListener methods: relay the events of the queued questions
	//

	public void questionEvent(QuestionEvent event) {

		// Events keep their original source, the QuestionC, so listeners can tell which question
		// changed.
		fireEvent(event);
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

		if (listeners.haveListeners()) {

			listeners.fire(event);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// end of QuestionManagerC
	//////////////////////////////////////////////////////////////////////////
}
