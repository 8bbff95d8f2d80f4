/*
 * Lets the user pick an annotation to erase with the mouse. A press or move finds the topmost
 * annotation under the pointer that the host has not given to another tool. It then highlights
 * that annotation and opens an RPC session on it. Releasing over it sends the stub annotation's
 * bytes and closes the session. Moving off it while connected closes the session without sending.
 * Event handling holds the slide's message queue lock.
 */
package solvovio.apps.annotation;

import java.awt.Event;
import java.awt.Graphics;

import solvovio.rpc.Proxy;

class EraserTool extends AnnotationTool {
	StubAnnotation stub = new StubAnnotation();
	ImmutableAnnotation annotation;

	public EraserTool(ImageSlideC imageSlide, SlideAnnotationArea host) {
		super(imageSlide, host);
	}

	protected void rpcEnd(Proxy peer) {
		// Clears the highlight before dropping the reference, because paintSelection does nothing
		// once annotation is null.
		paintSelection();
		annotation = null;
		super.rpcEnd(peer);
	}

	public ImmutableAnnotation getAnnotation() {
		return annotation;
	}

	public int handleEvent(Event evt, SlidePanel panel) {
		switch (evt.id) {
		case Event.MOUSE_DOWN:
		case Event.MOUSE_MOVE:
		case Event.MOUSE_DRAG:
			synchronized (imageSlide.msgQueue()) {
				switch (state) {
				case PRECONNECT:
					annotation = imageSlide.findAnnotationHit(panel,
							evt.x, evt.y);
					// Searches again from the last hit to skip annotations another tool already
					// holds, so the first free annotation under the point is chosen.
					while (annotation != null
							&& host.toolAquiredFor(annotation)) {
						annotation = imageSlide.findAnnotationHit(panel,
								evt.x, evt.y, annotation);
					}
					if (annotation != null) {
						paintSelection();
						open(annotation);
					}
					return HANDLED;
				case CONNECTED:
					if (annotation.selectHit(panel, evt.x, evt.y)) {
						return HANDLED;
					}
					close();
					paintSelection();
					annotation = null;
					return UNHANDLED_COMPLETE;
				case POSTCONNECT:
					return UNHANDLED_COMPLETE;
				}
			}
			// Any other state is handled like a mouse release.
		case Event.MOUSE_UP:
			synchronized (imageSlide.msgQueue()) {
				if (annotation != null) {
					// Completes only when the release lands on the open annotation. Otherwise the
					// session stays open and the event is just consumed.
					if (annotation.selectHit(panel, evt.x, evt.y)) {
						flushAndClose();
						return COMPLETE;
					}
				}
				return HANDLED;
			}
		}

		return UNHANDLED;
	}

	private void paintSelection() {
		if (annotation == null) {
			return;
		}
		int selectionStyle = annotation.selectionStyle(panel());

		// Only selection style 1 is drawn straight onto the host's graphics here. Other styles
		// appear only through paint.
		if (selectionStyle != 1)
			return;

		Graphics g = null;

		try {
			if ((g = host.getGraphics()) != null && annotation != null) {
				annotation.paint(g, panel(), selectionStyle);
			}
		} finally {
			// do this always, even if we get the misfortune of an exception.
			if (g != null) {
				g.dispose();
			}
		}
	}

	private void flushAndClose() {
		flush(stub.toBytes());
		close();
	}

	public void paint(Graphics g, SlidePanel panel) {
		if (annotation == null) {
			return;
		}

		int selectionStyle = annotation.selectionStyle(panel());

		annotation.paint(g, panel, selectionStyle);

	}

}
