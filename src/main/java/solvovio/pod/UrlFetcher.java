/*
 * Fetches a URL on its own thread, then reports up to maxBytes of the body to the proxy through
 * urlContents, closes the stream and flushes the proxy's channel. With readFirstLine, the first
 * line goes to connector.sessionQuery and is not included in the reported bytes. Any exception is
 * reported as errorText; a failure before the buffer exists reports null bytes with count 0.
 */
package solvovio.pod;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import solvovio.util.EnvironmentProperties;

class UrlFetcher extends Thread {
  private Connector connector;
  private ConnMgrServerProxy proxy;
  private int id;
  private String urlText;
  private int maxBytes;
  private boolean readFirstLine;
  UrlFetcher(Connector connector, ConnMgrServerProxy proxy, int id, String urlText, int maxBytes, boolean readFirstLine) {
    this.connector = connector;
    this.proxy = proxy;
    this.id = id;
    this.urlText = urlText;
    this.maxBytes = maxBytes;
    this.readFirstLine = readFirstLine;
    connector.debug.log("urlGet ", urlText);
  }
  public void run() {
    String errorText = null;
    byte[] bytes = null;
    int count = 0;
    InputStream in = null;
    // pod: URLs under IE4 use a closing connection and up to three attempts
    boolean makeSingleConnection =
      (urlText.startsWith("pod:") && (EnvironmentProperties.browserIE4()));
    try {
      URL url = connector.resolveUrl(urlText, true);
      // Only single-connection fetches retry, up to three attempts; other failures throw at once.
      for (int attempt = 1; true; ++attempt) {
	connector.debug.log("fetch", (makeSingleConnection ? "* " : " "), url);
	URLConnection conn = url.openConnection();
	conn.setUseCaches(false);
	if (makeSingleConnection)
	  conn.setRequestProperty("Connection", "Close");
	try {
	  in = new BufferedInputStream(conn.getInputStream());
	  break;
	} catch (IOException err) {
	  if (attempt >= 3 || !makeSingleConnection)
	    throw err;
	}
      }
      bytes = new byte[maxBytes];
      if (readFirstLine) {
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	int ch;
	for (;;) {
	  ch = in.read();
	  if (ch < 0 || ch == '\r' || ch == '\n')
	    break;
	  bos.write(ch);
	}
	// CR LF consumes both bytes; a byte after a lone CR becomes the first byte of the contents.
	if (ch == '\r')
	  ch = in.read();
	connector.sessionQuery = bos.toString();
	connector.debug.logSafely("saved \"", connector.sessionQuery, "\"");
	if (ch >= 0 && ch != '\n') {
	  bytes[0] = (byte)ch;
	  count = 1;
	  connector.debug.log("read extra " + ch);
	}
      }
      // Stops at maxBytes or end of stream, so a longer body is cut off.
      while (count < maxBytes) {
	int n = in.read(bytes, count, maxBytes - count);
	if (n <= 0)
	  break;
	connector.debug.logSafely("read \"", new String(bytes, 0, count, n), "\"");
	count += n;
      }
    } catch (Exception err) {
      connector.debug.logError("urlGet ", err);
      errorText = err.toString();
    }
    proxy.urlContents(id, bytes, 0, count, errorText);
    if (in != null) {
      try {
	in.close();
      } catch (Exception err) {
      }
    }
    proxy.rpcChannel().flush();
  }
}
