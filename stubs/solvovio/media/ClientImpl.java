/*
 * Stand-in for the media plug-in's client (loaded by name by the Client
 * facade once Module.getModule("media") gives the device module): makes
 * the media channels, microphones and speakers, keeps the device
 * attributes (the microphone's and the speaker's "level", the speaker's
 * "loss", the fraction of audio lost, as a decimal string) and shows them
 * in the audio settings window.
 */
package solvovio.media;

import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import solvovio.client.Module;
import solvovio.client.ModuleListener;
import solvovio.pod.MsgQueue;
import solvovio.util.EventRegistry;

public class ClientImpl extends Client implements Observer, ModuleListener {

    private Client facade;
    private MsgQueue queue;
    private Module module;
    private EventRegistry clientListeners = new EventRegistry();
    private Hashtable attributes = new Hashtable();		// "device/name" -> String
    private Hashtable attributeListeners = new Hashtable();	// "device/name" -> EventRegistry
    private Vector talking = new Vector();			// the microphones held down
    private Hashtable levels = new Hashtable();			// SpeakerImpl -> Float
    private Frame controlPanel;
    private LevelMeter micMeter = new LevelMeter();
    private LevelMeter speakerMeter = new LevelMeter();
    private Label lossLabel = new Label("0% lost");

    public ClientImpl() {
    }

    /** Set up by the facade: arg is {Client facade, MsgQueue, Module}. */
    public void update(Observable o, Object arg) {
	Object[] a = (Object[])arg;
	facade = (Client)a[0];
	queue = (MsgQueue)a[1];
	module = (Module)a[2];
	setAttribute(DEVICE_MICROPHONE, "level", "0.0");
	setAttribute(DEVICE_SPEAKER, "level", "0.0");
	module.setListener(this);
	Thread device = new Thread(module, "media device");
	device.setDaemon(true);
	device.start();
    }

    /** The device stays on, as the microphones and speakers made here
     * may outlive their applet (LayoutMap keeps the LMMediaFactory of the
     * first applet of the JVM). */
    public void dispose() {
	if (controlPanel != null)
	    controlPanel.hide();
    }

    // ---- the device module's upcalls

    public void moduleUpcall(Module from, String message, Object status) {
	if (message.equals("micFrame")) {
	    synchronized (queue) {
		for (int i = 0; i < talking.size(); i++) {
		    AudioStreamCImpl s = ((MicrophoneImpl)talking.elementAt(i)).transmitter();
		    if (s != null)
			s.send((byte[])status);
		}
	    }
	} else if (message.equals("micLevel")) {
	    micMeter.setLevel(((Float)status).floatValue());
	    setAttribute(DEVICE_MICROPHONE, "level", status.toString());
	} else if (message.equals("level")) {
	    Object[] a = (Object[])status;
	    ((SpeakerImpl)a[0]).showLevel(((Float)a[1]).floatValue());
	    levels.put(a[0], a[1]);
	    float max = 0;
	    for (Enumeration e = levels.elements(); e.hasMoreElements(); )
		max = Math.max(max, ((Float)e.nextElement()).floatValue());
	    speakerMeter.setLevel(max);
	    setAttribute(DEVICE_SPEAKER, "level", String.valueOf(max));
	} else if (message.equals("loss")) {
	    lossLabel.setText((int)(100 * ((Float)status).floatValue()) + "% lost");
	    setAttribute(DEVICE_SPEAKER, "loss", status.toString());
	}
    }

    // ---- for the microphones and speakers

    /** A microphone was pressed (on) or let go. */
    void talk(MicrophoneImpl m, boolean on) {
	synchronized (queue) {
	    if (on && !talking.contains(m))
		talking.addElement(m);
	    else if (!on)
		talking.removeElement(m);
	    AudioStreamCImpl s = m.transmitter();
	    if (s != null)
		s.setTalking(on);
	    module.call(talking.isEmpty() ? "micStop" : "micStart", null);
	}
    }

    /** Plays a frame that a speaker hears. */
    void play(SpeakerImpl output, AudioStreamCImpl stream, int seq, byte[] samples,
	      float volume) {
	module.call("play", new Object[] {output, stream, new Integer(seq), samples,
					  new Float(volume)});
    }

    // ---- Client

    public MediaChannelC newChannelC() {
	return new MediaChannelCImpl();
    }

    public Component newMicrophone(String label, boolean bleep) {
	return new MicrophoneImpl(this, label, null);
    }

    public Component newMicrophone(Image imageUp, Image imageDown,
				   Image imageInactive, Image imageActive,
				   boolean bleep) {
	return new MicrophoneImpl(this, null, new Image[] {imageUp, imageDown,
							   imageInactive, imageActive});
    }

    public Component newSpeaker(Component c, int mode) {
	return new SpeakerImpl(this, c, mode);
    }

    /** The audio settings window, with the levels of the devices. */
    public void showControlPanel(String graphicName) {
	if (controlPanel == null) {
	    controlPanel = new Frame("Audio Settings") {
		public boolean handleEvent(Event e) {
		    if (e.id == Event.WINDOW_DESTROY) {
			hide();
			return true;
		    }
		    return super.handleEvent(e);
		}
	    };
	    controlPanel.setLayout(new GridLayout(3, 2, 4, 4));
	    controlPanel.add(new Label("Microphone"));
	    controlPanel.add(micMeter);
	    controlPanel.add(new Label("Speaker"));
	    controlPanel.add(speakerMeter);
	    controlPanel.add(new Label("Audio lost"));
	    controlPanel.add(lossLabel);
	    controlPanel.resize(240, 120);
	}
	controlPanel.show();
    }

    public boolean isAudioAvailable() {
	return true;
    }

    public void addClientListener(ClientListener l) {
	clientListeners.addListener(l);
    }

    public void removeClientListener(ClientListener l) {
	clientListeners.removeListener(l);
    }

    // ---- device attributes

    public String getDeviceAttribute(int device, String name) {
	return (String)attributes.get(device + "/" + name);
    }

    public void addDeviceAttributeListener(int device, String name, ClientListener l) {
	String key = device + "/" + name;
	EventRegistry r = (EventRegistry)attributeListeners.get(key);
	if (r == null)
	    attributeListeners.put(key, r = new EventRegistry());
	r.addListener(l);
    }

    private void setAttribute(int device, String name, String value) {
	String key = device + "/" + name;
	if (value.equals(attributes.get(key)))
	    return;
	attributes.put(key, value);
	EventRegistry r = (EventRegistry)attributeListeners.get(key);
	if (r != null)
	    r.fire(new ClientEvent(ClientEvent.ATTRIBUTE_CHANGED, facade, device, name));
    }
}
