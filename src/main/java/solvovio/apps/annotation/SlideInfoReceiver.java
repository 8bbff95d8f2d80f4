/*
 * Declares an upload-info callback plus two shared key-name constants.
 */
package solvovio.apps.annotation;

interface SlideInfoReceiver {

	String _slide = "slide.";
	String _slideList = "slideList";

	void cSetInfo(String uploadHost, String uploadName, String uploadTime);
}
