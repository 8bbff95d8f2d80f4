package solvovio.apps.annotation;

import solvovio.util.EventListener;

/**
 *
 * Listener interface for question events.
 *
 * @see solvovio.apps.annotation.QuestionEvent
 *
 */

public interface QuestionListener extends EventListener { 

	/**
	 * Respond to a question event.
	 */
	public abstract void questionEvent(QuestionEvent qnaEvent);
}
