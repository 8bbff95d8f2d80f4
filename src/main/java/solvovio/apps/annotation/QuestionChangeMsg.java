package solvovio.apps.annotation;

import solvovio.pod.Msg;

/**
 * QuestionChangeMsg is delivered through the panel's message queue and
 * applies a question change to the panel.
 */
class QuestionChangeMsg extends Msg {
	QuestionManagerPanel	panel;

	/**
	 * Position in the panel's question list that oldQuestion and newQuestion both refer to.
	 */
	int						index;		// where change occurred

	QuestionC				oldQuestion;	// question at index before change
	QuestionC				newQuestion;	// question at index after change

	QuestionChangeMsg(QuestionManagerPanel panel, int index,
			QuestionC oldQuestion, QuestionC newQuestion)
	{
		// The message is tied to the panel's queue; deliver() applies the change when the queue
		// runs it.
		super(panel.msgQueue);
		this.panel = panel;
		this.index = index;
		this.oldQuestion = oldQuestion;
		this.newQuestion = newQuestion;
	}

	public void deliver() {
		panel.applyChange(this);
	}
}
