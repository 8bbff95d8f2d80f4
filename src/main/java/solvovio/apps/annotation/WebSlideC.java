/*
 * Client side of a web slide. The peer's cSetURL call stores the raw string and parses it into a
 * URL. Afterwards either the parsed URL or the parse error message is set, never both.
 */
package solvovio.apps.annotation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import solvovio.rpc.Channel;

/**
* Client-side proxy for the slide whose background is determined by an external
* web page.
*/
public class WebSlideC extends SlideC implements UrlReceiver {
    public static final String type = "web";

    public String getType() { return type; }

    String getUrlString() {return m_urlString;}
    String getErrorMessage() {return m_errorMessage;}
    public URL getURL() { return m_url; }

    protected void rpcStart(Channel channel) throws IOException { 
	new WebSlideServerProxy(this, channel);
    }

    public void cSetURL(String urlString) {
	updateUrl(urlString);
    }

    private void updateUrl(String url) {
	// The raw string is kept even when parsing fails, so getUrlString still returns it.
	m_urlString = url;
	try {
	    m_url = new URL(m_urlString);
	    m_errorMessage = null;
	}
	catch (MalformedURLException e) {
	    // If parsing fails, the earlier URL is dropped, and getURL returns null until a later
	    // cSetURL succeeds.
	    m_url = null;
	    m_errorMessage = e.getMessage();
	}
    }

    // Local Variables:

    private String              m_urlString;
    private String              m_errorMessage;
    private URL                 m_url;
}
