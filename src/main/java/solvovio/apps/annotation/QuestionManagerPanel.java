package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.awt.TextField;

import solvovio.apps.chatparts.ChatEvent;
import solvovio.apps.chatparts.ChatEventListener;
import solvovio.apps.chatparts.ChatFrame;
import solvovio.apps.chatparts.ChatGroupC;
import solvovio.apps.chatparts.ChatTextPanel;
import solvovio.apps.chatparts.OccupantC;
import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.IPWCheckbox;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.MsgArea;
import solvovio.parts.IntC;
import solvovio.parts.ListC;
import solvovio.parts.ListCEvent;
import solvovio.parts.ListCListener;
import solvovio.parts.PWTextArea;
import solvovio.pod.MsgQueue;
import solvovio.util.ResourceManager;

/**
 * The presenter's question queue.
 *
 * Lists the queued questions of a QuestionManagerC.  The question
 * selected in the list is the current one: the panel shows its text and
 * its answer, which the presenter may edit, and its buttons give the
 * asker the floor, post the question publicly or privately to the
 * asker, and open a private chat with the asker.  While the panel is
 * active, the current question is marked selected on the server.
 *
 * Changes of the list and of its questions are applied through
 * QuestionChangeMsgs, once the list itself has taken them in.
 *
 * The UI elements are taken from the "layout" entry of the resource;
 * the private chat uses the "privateChatLayout" and "privateChatFrame"
 * entries.
 */

public class QuestionManagerPanel 

	extends ColorPanel 

	implements QuestionListener, ListCListener, ChatEventListener {

	//////////////////////////////////////////////////////////////////////////

	MsgQueue msgQueue;

	private Component parent;

	private ResourceManager resourceManager;

	private OccupantC self;

	private IntC audioEnabled;

	private QuestionManagerC manager;

	private ListC list;

	/**
	 * The question selected in the list, or null.
	 */
	private QuestionC current;

	/**
	 * True while the presenter is looking at the panel.
	 */
	private boolean active = false;

	//
	// user interface objects found in the layout:

	private QuestionPWMList questionList;

	private MsgArea questionArea;

	private PWTextArea answerArea;

	private IPWCheckbox filterBox;

	private IButton giveFloorButton, postButton, postPrivatelyButton, chatButton;

	private TextField qnaField;

	private IButton qnaPostButton;

	//
	// private chat with the asker of a question:

	private QuestionC chatQuestion;

	private ChatFrame chatFrame;

	private ChatTextPanel chatTextPanel;

	//////////////////////////////////////////////////////////////////////////

	/**
	 * QuestionManagerPanel constructor.
	 */
	public QuestionManagerPanel(Component parent, ResourceManager rm,
			OccupantC self, IntC audioEnabled, MsgQueue msgQueue) {

		super(rm);

		this.parent = parent;
		this.resourceManager = rm;
		this.self = self;
		this.audioEnabled = audioEnabled;
		this.msgQueue = msgQueue;

		try {
			LayoutMap map = new LayoutMap(rm, "layout");

			questionList = new QuestionPWMList(map.getRM("questions"));
			map.put("questions", questionList);

			questionArea = LayoutFactory.createMsgArea(map, "question");
			answerArea = LayoutUtil.createTextArea(map, "answer");

			giveFloorButton = LayoutFactory.createButton(map, "giveFloor");
			postButton = LayoutFactory.createButton(map, "post");
			postPrivatelyButton = LayoutFactory.createButton(map, "postPrivately");
			chatButton = LayoutFactory.createButton(map, "chat");

			if (map.has("filter")) {
				filterBox = ComponentFactory.createCheckbox(map, "filter");
				// The box starts disabled; updateCurrent binds it to the current question's
				// filtered flag.
				filterBox.disable();
			}
			// qnaPostButton exists only together with qnaText; updateControls and action allow for
			// its absence.
			if (map.has("qnaText")) {
				qnaField = LayoutFactory.createTextField(map, "qnaText");
				qnaPostButton = LayoutFactory.createButton(map, "qnaPost");
			}
			setLayout(new BorderLayout());
			add("Center", map.getRoot());
		} catch (LayoutException ex) {
			System.err.println("QuestionManagerPanel: " + ex.getMessage());
			throw new IllegalArgumentException("layout error: " + ex.getMessage());
		}

		// With no question current yet, every button starts disabled.
		updateControls();
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Bind this panel to a question manager.
	 */
	public void bind(QuestionManagerC manager) {

		// Rebinding the same manager does nothing, so listeners are never added twice.
		if (manager == this.manager) {

			return;
		}
		if (this.manager != null) {

			this.manager.removeQuestionListener(this);

			// Listeners leave the old list before the field is replaced, or the old list would
			// keep calling in.
			list.removeListCListener(this);
		}
		this.manager = manager;

		// Stays null when no manager is given, and questionList is then bound to null.
		list = null;

		if (manager != null) {

			list = manager.getList();

			list.addListCListener(this);

			manager.addQuestionListener(this);
		}
		questionList.bind(list);

		// The old selection may have gone with the old list.
		updateCurrent();
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * True while the private chat window is open.
	 */
	public boolean dialogShowing() {

		return chatFrame != null;
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * The presenter looks at the panel: mark the current question selected.
	 */
	public void doActivate() {

		// The active flag and the selection marks change under the queue lock, the same lock
		// updateCurrent is called under.
		synchronized (msgQueue) {

			// A second call sends no second setSelected(true).
			if (active) {

				return;
			}
			active = true;

			if (current != null) {

				current.setSelected(true);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * The presenter no longer looks at the panel.
	 */
	public void deactivate() {

		synchronized (msgQueue) {

			if (!active) {

				return;
			}
			active = false;

			if (current != null) {

				current.setSelected(false);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Follow the selection of the list.
	 */
	private void updateCurrent() {

		QuestionListItem item = (QuestionListItem) questionList.getSelectedItem();

		QuestionC question = (item == null) ? null : item.question;

		if (question == current) {

			return;
		}
		// Marks are sent only while active; otherwise current just changes.
		if (active) {

			// a question that has left the queue is left alone
			if ((current != null) && (list != null) && (list.indexOfData(current) >= 0)) {

				current.setSelected(false);
			}
			if (question != null) {

				question.setSelected(true);
			}
		}
		// current changes only after the old question's mark is cleared and the new one's is set.
		current = question;

		questionArea.bind((current == null) ? null : current.getQuestion());

		answerArea.bind((current == null) ? null : current.getAnswer());

		if (filterBox != null) {

			filterBox.bind((current == null) ? null : current.getFiltered());
		}
		updateControls();
	}

	//////////////////////////////////////////////////////////////////////////

	private void updateControls() {

		boolean hasCurrent = (current != null);

		// hasCurrent is tested first, so hasFloor is never called on null.
		giveFloorButton.enable(hasCurrent && !current.hasFloor());

		postButton.enable(hasCurrent);

		postPrivatelyButton.enable(hasCurrent);

		// Only one private chat at a time: the button stays off while a chat window is open.
		chatButton.enable(hasCurrent && (chatFrame == null));

		// Posting also needs the current question to have a Q&A object.
		if (qnaPostButton != null) {

			qnaPostButton.enable(hasCurrent && (current.getQNADO() != null));
		}
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Apply a change of the list or of one of its questions.
	 */
	void applyChange(QuestionChangeMsg change) {

		// The same non-null question on both sides means its contents changed; anything else is a
		// change of the list.
		if ((change.oldQuestion != null) && (change.oldQuestion == change.newQuestion)) {

			// the question itself changed: repaint its item
			if ((change.index >= 0) && (change.index < questionList.countItems())) {

				// The list may have changed since the message was made, so the index is checked
				// before use.
				questionList.itemChanged(change.index);
			}
			if (change.newQuestion == current) {

				updateControls();
			}
		} else {

			// the list changed: the selection may have gone with it
			updateCurrent();
		}
	}

	//////////////////////////////////////////////////////////////////////////

	private void postToQnA() {

		// Called only from action, with current not null; if there is no Q&A object, the typed
		// text is kept.
		QnADOC qna = current.getQNADO();

		if (qna != null) {

			qna.showMsg(self.getUserName() + ": ", qnaField.getText().trim());

			qnaField.setText("");
		}
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Open the private chat window with the asker of a question.
	 */
	private void openChat(QuestionC question) {

		ChatGroupC group = question.chatWith(question.getUser());

		try {
			LayoutMap map = new LayoutMap(resourceManager, "privateChatLayout");

			chatTextPanel = new ChatTextPanel(map.getRM("chat"), 1, audioEnabled, msgQueue);
			chatTextPanel.bind(group);
			map.put("chat", chatTextPanel);

			// Recorded so the chat is ended on this question even if the selection moves on.
			chatQuestion = question;

			chatFrame = new ChatFrame(parent, resourceManager.getRM("privateChatFrame"),
					map.getRoot(), false, question.getUser().getUserName());
			chatFrame.addChatEventListener(this);

		} catch (LayoutException ex) {
			System.err.println("QuestionManagerPanel.openChat: " + ex);
			throw new IllegalArgumentException("layout error: " + ex.getMessage());
		}
	}

	//////////////////////////////////////////////////////////////////////////

	public boolean action(Event event, Object arg) {

		Object target = event.target;

		// qnaField is included so that Enter in the field posts like qnaPostButton.
		if ((target == null)
				|| ((target != giveFloorButton) && (target != postButton)
					&& (target != postPrivatelyButton) && (target != chatButton)
					&& (target != qnaPostButton) && (target != qnaField))) {

			return super.action(event, arg);
		}
		synchronized (msgQueue) {

			// With no question current, the buttons do nothing but the controls are still
			// refreshed.
			if (current != null) {

				if (target == giveFloorButton) {
					current.giveFloor();

				} else if (target == postButton) {
					current.post();

				} else if (target == postPrivatelyButton) {
					current.postPrivately();

				} else if (target == chatButton) {
					openChat(current);
					// the applet's controls wait while the chat shows
					((SlideClientContext) parent).requestUIUpdate();

				} else {
					postToQnA();
				}
			}
			// Refreshed after each action, so that for example giving the floor turns its button
			// off.
			updateControls();
		}
		return true;
	}

	//////////////////////////////////////////////////////////////////////////

	public boolean handleEvent(Event event) {

		// Selection changes of the list are followed under the queue lock.
		if ((event.target == questionList)
				&& ((event.id == Event.LIST_SELECT) || (event.id == Event.LIST_DESELECT))) {

			synchronized (msgQueue) {

				updateCurrent();
			}
			return true;
		}
		return super.handleEvent(event);
	}

	//////////////////////////////////////////////////////////////////////////
	// QuestionListener methods: a queued question changed
	//

	public void questionEvent(QuestionEvent event) {

		if (event.getId() != QuestionEvent.C_CHANGED) {

			return;
		}
		QuestionC question = (QuestionC) event.getSource();

		// The change is applied later through the queue; the index is negative when the question
		// is not in the list, and applyChange then skips the repaint.
		new QuestionChangeMsg(this, list.indexOfData(question), question, question).enqueue();
	}

	//////////////////////////////////////////////////////////////////////////
	// ListCListener methods: the queue changed
	//

	public void listChanged(ListCEvent event) {

		int index = event.getIndex();

		QuestionC oldQuestion = null;

		QuestionC newQuestion = null;

		switch (event.getId()) {

		case ListCEvent.ADD:

			// ADD and REPLACE read the new question from the list at index; REMOVE takes the
			// removed question from the event.
			newQuestion = (QuestionC) list.getData(index);
			break;

		case ListCEvent.REMOVE:

			oldQuestion = (QuestionC) event.getData(0);
			break;

		case ListCEvent.REPLACE:

			oldQuestion = (QuestionC) event.getData();
			newQuestion = (QuestionC) list.getData(index);
			break;

		default:

			break;
		}
		// Other ids send a message with both questions null, and applyChange then just follows the
		// selection.
		new QuestionChangeMsg(this, index, oldQuestion, newQuestion).enqueue();
	}

	//////////////////////////////////////////////////////////////////////////
	// ChatEventListener methods: the private chat window was closed
	//

	public void chatEvent(ChatEvent event) {

		// Only the closing of this panel's own chat window counts.
		if ((event.getId() != ChatEvent.C_CHAT_FRAME_DISPOSE) || (event.getSource() != chatFrame)) {

			return;
		}
		synchronized (msgQueue) {

			// Clearing chatFrame lets updateControls enable the chat button again.
			chatFrame.removeChatEventListener(this);
			chatFrame = null;

			chatTextPanel.bind(null);

			// The chat ends on the question that opened it, which need not be the current one.
			chatQuestion.stopChatWith(chatQuestion.getUser());
			chatQuestion = null;

			updateControls();
			((SlideClientContext) parent).requestUIUpdate();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// end of QuestionManagerPanel
	//////////////////////////////////////////////////////////////////////////
}
