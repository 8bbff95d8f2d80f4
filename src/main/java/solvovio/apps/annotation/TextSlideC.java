/*
 * Client side of a text slide. rpcStart creates a TextSlideServerProxy and keeps it in m_proxy,
 * and rpcConnect returns the StringC text part when asked for TextSlideClient._text. rpcEnd clears
 * m_proxy, after which revert does nothing.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.parts.StringC;
import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

/**
* Client-side proxy for TextSlide
*/
public class TextSlideC extends SlideC implements TextSlideClient {
    public static final String type = "text";

    public String getType() { return type; }

    public StringC getText() {return m_text;}

    protected void rpcStart(Channel channel) throws IOException { 
	m_proxy = new TextSlideServerProxy(this, channel);
    }

    protected DistObject rpcConnect(String partClass, Proxy proxy) {
	DistObject part = null;
	if (partClass.equals(TextSlideClient._text)) {
	    part = m_text; 
        }
	// Any other part class name returns null.
	return part; 
    }

    protected void rpcEnd(Proxy proxy) {
	m_proxy = null;
    }

    /**
    * Ask the server to revert the text.
    */
    public void revert() {
	if (m_proxy != null) {
	    m_proxy.sRevert();
        }
    }

    // Local Variables:
    private StringC             m_text = new StringC();
    TextSlideServerProxy m_proxy;
}
