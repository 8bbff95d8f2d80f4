package solvovio.apps.annotation;

import solvovio.media.Client;
import solvovio.media.ClientEvent;
import solvovio.media.ClientListener;
import solvovio.pod.MsgQueue;

/**
 * Watches the media client's audio statistics and reports the audio
 * quality of service to its listener, as a score: 0 good, 1 when the
 * fraction of audio lost reaches the yellow threshold, 2 when it reaches
 * the red one.  Reports are made only on a change, holding the queue.
 */

class AVStats implements ClientListener {

    // errType reported for audio
    static final int AUDIO = 1;

    // speaker attribute: the fraction of audio lost, as a decimal string
    static final String AUDIO_LOSS = "loss";

    private MsgQueue queue;
    private Client client;
    private AudioQoSListener listener;
    private float yellow = 0.02f;
    private float red = 0.1f;
    private int score = -1;		// none reported yet

    AVStats(MsgQueue queue, Client client, AudioQoSListener listener) {
	this.queue = queue;
	this.client = client;
	this.listener = listener;
	client.addDeviceAttributeListener(Client.DEVICE_SPEAKER, AUDIO_LOSS, this);
    }

    void setAVColorThresholds(float yellow, float red) {
	synchronized (queue) {
	    this.yellow = yellow;
	    this.red = red;
	}
    }

    public void clientChanged(ClientEvent e) {
	synchronized (queue) {
	    String value = client.getDeviceAttribute(Client.DEVICE_SPEAKER, AUDIO_LOSS);
	    if (value == null)
		return;
	    float loss;
	    try {
		loss = Float.valueOf(value).floatValue();
	    } catch (NumberFormatException x) {
		return;
	    }
	    int newScore = (loss >= red) ? 2 : (loss >= yellow) ? 1 : 0;
	    if (newScore != score) {
		score = newScore;
		listener.audioQoSChanged(AUDIO, score);
	    }
	}
    }
}
