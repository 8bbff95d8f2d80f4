/*
 * Stand-in for the media plug-in's device module (the native audio
 * client; these machines have no sound device).  Its microphone gives
 * 20 ms frames (8000 samples a second, 8-bit signed) of a generated tone
 * while the user talks; its speaker takes frames and measures their level
 * and the fraction of them lost: missing from a stream's sequence, or
 * come too late to be played.
 *
 * Calls: "micStart", "micStop", "play" {Object output, Object stream,
 * Integer seq, byte[] samples, Float volume}.
 * Upcalls, made from run(): "micFrame" byte[] samples,
 * "micLevel" Float, "level" {Object output, Float level}, "loss" Float.
 */
package solvovio.client.media;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import solvovio.client.ModuleListener;

public class Module extends solvovio.client.Module {

    static final int RATE = 8000;
    public static final int FRAME_MS = 20;
    public static final int FRAME = RATE * FRAME_MS / 1000;
    static final int TONE = 440;		// Hz
    static final int LATE_MS = 200;		// a frame later than this is lost
    static final int SPURT_GAP_MS = 2000;	// a longer silence starts a new talk spurt
    static final int WINDOW = 50;		// the frames the loss is measured over

    private ModuleListener listener;
    private boolean talking;
    private long talkStart;
    private int talkFrames;			// frames made in this talk spurt
    private double phase;
    private float micLevel;
    private float micLevelSent;

    private Hashtable streams = new Hashtable();	// stream -> long[] {next seq, base time, last time}
    private Hashtable levels = new Hashtable();	// output -> long[] {level in 1/1000, last frame time}
    private Hashtable levelsSent = new Hashtable();	// output -> Long level sent
    private boolean[] lost = new boolean[WINDOW];
    private int counted;
    private float loss;
    private float lossSent = -1;		// none sent yet

    public int getVersion() {
	return 1;
    }

    public void setListener(ModuleListener l) {
	listener = l;
    }

    public synchronized Object call(String function, Object argument) {
	if (function.equals("micStart")) {
	    if (!talking) {
		talking = true;
		talkStart = System.currentTimeMillis();
		talkFrames = 0;
	    }
	} else if (function.equals("micStop")) {
	    talking = false;
	    micLevel = 0;
	} else if (function.equals("play")) {
	    Object[] a = (Object[])argument;
	    play(a[0], a[1], ((Integer)a[2]).intValue(), (byte[])a[3],
		 ((Float)a[4]).floatValue());
	}
	return null;
    }

    // ---- the microphone

    /** The frames due by now in this talk spurt. */
    private synchronized Vector micFrames() {
	Vector v = new Vector();
	if (!talking)
	    return v;
	long due = (System.currentTimeMillis() - talkStart) / FRAME_MS;
	while (talkFrames < due) {
	    byte[] b = new byte[FRAME];
	    for (int i = 0; i < FRAME; i++) {
		b[i] = (byte)(100 * Math.sin(phase));
		phase += 2 * Math.PI * TONE / RATE;
	    }
	    micLevel = level(b, 1);
	    v.addElement(b);
	    talkFrames++;
	}
	return v;
    }

    /** The RMS level of a frame at a volume, from 0 to 1. */
    private static float level(byte[] b, float volume) {
	double sum = 0;
	for (int i = 0; i < b.length; i++)
	    sum += b[i] * b[i];
	double rms = (b.length == 0) ? 0 : Math.sqrt(sum / b.length) / 127;
	return (float)Math.min(1, rms * volume);
    }

    // ---- the speaker

    private void play(Object output, Object stream, int seq, byte[] b, float volume) {
	long now = System.currentTimeMillis();
	long[] s = (long[])streams.get(stream);
	if (s == null || now - s[2] > SPURT_GAP_MS) {
	    s = new long[] {seq, now - (long)seq * FRAME_MS, now};
	    streams.put(stream, s);
	}
	if (seq < s[0])
	    return;				// played already
	for (long k = Math.max(s[0], seq - WINDOW); k < seq; k++)
	    count(true);			// never came
	s[0] = seq + 1;
	s[2] = now;
	long due = s[1] + (long)seq * FRAME_MS;
	if (now < due)
	    s[1] -= due - now;
	boolean late = now - due > LATE_MS;
	count(late);
	if (late)
	    return;
	levels.put(output, new long[] {(long)(1000 * level(b, volume)), now});
    }

    private void count(boolean l) {
	lost[counted++ % WINDOW] = l;
	int n = Math.min(counted, WINDOW);
	int k = 0;
	for (int i = 0; i < n; i++)
	    if (lost[i])
		k++;
	loss = (float)k / n;
    }

    /** The outputs whose level changed, with their level; a level falls
     * to 0 once no frame came for two frames' time. */
    private synchronized Vector levelChanges() {
	Vector v = new Vector();
	long now = System.currentTimeMillis();
	for (Enumeration e = levels.keys(); e.hasMoreElements(); ) {
	    Object o = e.nextElement();
	    long[] l = (long[])levels.get(o);
	    if (now - l[1] > 2 * FRAME_MS)
		l[0] = 0;
	    Long was = (Long)levelsSent.get(o);
	    if (was == null || was.longValue() != l[0]) {
		levelsSent.put(o, new Long(l[0]));
		v.addElement(new Object[] {o, new Float(l[0] / 1000f)});
	    }
	    if (l[0] == 0)
		levels.remove(o);
	}
	return v;
    }

    // ---- the device thread: makes the upcalls

    public void run() {
	for (;;) {
	    try {
		Thread.sleep(FRAME_MS / 2);
	    } catch (InterruptedException e) {
		return;
	    }
	    ModuleListener l = listener;
	    if (l == null)
		continue;
	    Vector v = micFrames();
	    for (int i = 0; i < v.size(); i++)
		l.moduleUpcall(this, "micFrame", v.elementAt(i));
	    if (micLevel != micLevelSent) {
		micLevelSent = micLevel;
		l.moduleUpcall(this, "micLevel", new Float(micLevelSent));
	    }
	    v = levelChanges();
	    for (int i = 0; i < v.size(); i++)
		l.moduleUpcall(this, "level", v.elementAt(i));
	    if (counted > 0 && loss != lossSent) {
		lossSent = loss;
		l.moduleUpcall(this, "loss", new Float(lossSent));
	    }
	}
    }
}
