/*
 * Client-side RPC stub that writes clear-log, publish and silence-alert requests to a Channel. It
 * passes the one incoming message, a publish-completion result, to a PublishingListener. Each
 * outgoing call writes a message index byte and then its arguments, logs the call when logStream
 * is set, and sends, all while holding the channel's lock so that messages cannot interleave.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class RecorderProxy extends Proxy {
    private PublishingListener listener;

    /**
     * With a null channel the proxy is not started. Otherwise channel.start(this) runs during
     * construction.
     */
    RecorderProxy(PublishingListener listener, Channel channel)
    throws IOException {
        this.listener = listener;
        if (channel != null) {
            channel.start(this);
        }
    }

    /**
     * The local protocol hash is fixed, and rpcPeerHashIsOK rejects every peer hash except one, so
     * both constants must stay in step with the other side's stub.
     */
    public long rpcProtocolHash() {
        return 1935014909364611L;
    }

    public boolean rpcPeerHashIsOK(long hash) {
        if (hash != -5887787891043712901L)
            return false;
        return true;
    }

    public void sClearLog() {
        Channel channel = rpcChannel();
        synchronized (channel) {
            channel.startMsg(this);
            // Index 0 selects clear-log, publish uses 1 and silence alert uses 2. These indices
            // and the argument order must match what the receiving side decodes.
            channel.putByte((byte) 0);
            if (logStream != null) {
                StringBuffer _log_buf = new StringBuffer();
                _log_buf.append("sClearLog(");
                _log_buf.append(')');
                rpcLogCall(true, _log_buf.toString());
            }
            channel.send();
        }
    }

    public void sPublish(boolean finalPublish, boolean isCustomShow,
                         boolean readOnly, boolean bitwise) {
        Channel channel = rpcChannel();
        synchronized (channel) {
            channel.startMsg(this);
            channel.putByte((byte) 1);
            // The four flags are written as booleans in parameter order.
            channel.putBoolean(finalPublish);
            channel.putBoolean(isCustomShow);
            channel.putBoolean(readOnly);
            channel.putBoolean(bitwise);
            if (logStream != null) {
                StringBuffer _log_buf = new StringBuffer();
                _log_buf.append("sPublish(");
                _log_buf.append(finalPublish);
                _log_buf.append(", ");
                _log_buf.append(isCustomShow);
                _log_buf.append(", ");
                _log_buf.append(readOnly);
                _log_buf.append(", ");
                _log_buf.append(bitwise);
                _log_buf.append(')');
                rpcLogCall(true, _log_buf.toString());
            }
            channel.send();
        }
    }

    public void sSetSilenceAlert(int seconds) {
        Channel channel = rpcChannel();
        synchronized (channel) {
            channel.startMsg(this);
            channel.putByte((byte) 2);
            channel.putInt(seconds);
            if (logStream != null) {
                StringBuffer _log_buf = new StringBuffer();
                _log_buf.append("sSetSilenceAlert(");
                _log_buf.append(seconds);
                _log_buf.append(')');
                rpcLogCall(true, _log_buf.toString());
            }
            channel.send();
        }
    }

    protected void rpcReceive() {
        Channel channel = rpcChannel();
        // The first byte names the incoming message. Only 0, publish complete, is known, and any
        // other value throws IllegalArgumentException.
        int _expr_val = channel.getByte();
        switch (_expr_val) {
            case 0: {
                boolean committed = channel.getBoolean();
                // messageReceived runs after the argument is read and before logging and the
                // listener callback.
                channel.messageReceived();
                if (logStream != null) {
                    logPublishComplete(committed);
                }
                listener.cPublishComplete(committed);
                return;
            }
        }
        throw new IllegalArgumentException("Unknown RPC message index");
    }

    /**
     * Logs the received call with rpcLogCall(false, ...), while the outgoing calls pass true.
     */
    private void logPublishComplete(boolean committed) {
        StringBuffer _log_buf = new StringBuffer();
        _log_buf.append("cPublishComplete(");
        _log_buf.append(committed);
        _log_buf.append(')');
        rpcLogCall(false, _log_buf.toString());
    }
}
