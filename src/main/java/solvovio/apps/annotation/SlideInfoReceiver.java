package solvovio.apps.annotation;

interface SlideInfoReceiver {

	String _slide = "slide.";
	String _slideList = "slideList";

	void cSetInfo(String kind, String id, String data);
}
