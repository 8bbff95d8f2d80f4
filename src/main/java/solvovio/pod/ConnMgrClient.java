package solvovio.pod;

import solvovio.rpc.Channel;

public interface ConnMgrClient {
    void initialize();
    void lookup(String host, String port, long cookie, Channel replyTo);

    void urlGet(int connectMode, String url, int reqID, boolean forceCookies);
    void urlShow(String url, String target, boolean show);
}
