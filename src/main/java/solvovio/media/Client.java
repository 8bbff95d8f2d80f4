package solvovio.media;

import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Image;
import java.net.URL;
import java.util.Observer;

import solvovio.client.Module;
import solvovio.pod.MsgQueue;

/**
 * A user inteface for media communications.  Calls are forwarded to the
 * loaded implementation; without one they do nothing.
 */
public class Client {
  /**
   * Caches the module lookup for the whole process, so isAvailable looks up the module at most
   * once.
   */
  private static boolean initialized;
  private static boolean available;

  /** Is the media package available? */
  public static synchronized boolean isAvailable() {
    if (!initialized) {
      try {
	// Set before the lookup, so a lookup that throws is cached as unavailable and never retried.
	initialized = true;
	available = (Module.getModule("media") != null);
      } catch (Throwable e) {
	System.err.println(e);
        available = false;
      }
    }
    return available;
  }

  /**
   * Null when the queue is null, the module is missing or loading fails. Every forwarding method
   * then returns null or false, or does nothing.
   */
  private Client impl;

  /**
   * Leaves impl null and skips the module lookup and the loading done by the public constructors.
   */
  protected Client() {
  }
  
  /**
   * Create an interface to media capabilities.
   */
  public Client(MsgQueue queue) {
    this(queue, true);
  }
  
  /**
   * Create an interface to media capabilities.  If logErrors is false,
   * module lookup failures are silent.  Set this
   * to false if media may or may not be available to the user.
   *
   * @param queue  Used to send async messages.
   */
  public Client(MsgQueue queue, boolean logErrors) {
    // A null queue gives a client with no impl, so every call is a no-op.
    if (queue == null) {
      return;
    }
    
    // The lookup may return null or throw. Either way impl stays null, and only a throw is logged.
    final Module module;
    try {
      module = Module.getModule("media");
      if (module == null) {
	return;
      }
    } catch (Throwable e) {
      if (logErrors) {
	System.err.println(e);
      }
      return;
    }

    try {
      // Loaded by name, so this class does not need the implementation to be present. The object
      // must be both an Observer and a Client. A mismatch is caught below and leaves impl null.
      // Errors that are not Exceptions are not caught here, unlike in the lookup above.
      final Object impl =
	Class.forName("solvovio.media.ClientImpl").newInstance();
      // update serves as the initialisation call and receives this wrapper, the queue and the
      // module. impl is assigned only after update returns, so a failed initialisation leaves impl
      // null.
      final Object[] args = new Object[] {this, queue, module};
      ((Observer) impl).update(null, args);
      this.impl = (Client) impl;
    } catch (Exception e) {
      if (logErrors) {
	System.err.println(e);
      }
    }
  }

  /**
   * Only forwards. impl is kept, so calls made after dispose still reach it.
   */
  public void dispose() {
    if (impl != null) {
      impl.dispose();
    }
  }

  /**
   * Create a new media channel.
   *
   * @return  Null if media is unavailable.
   */
  public MediaChannelC newChannelC() {
    if (impl == null) {
      return null;
    }
    return impl.newChannelC();
  }
  
  /**
   * Create a new microphone.
   * @param label    The button label.
   */
  public Component newMicrophone(String label) {
    // The bleeper defaults to off.
    return newMicrophone(label, false);
  }
  
  /**
   * Create a new microphone.
   * @param label    The button label.
   * @param bleep    Enable the bleeper?
   */
  public Component newMicrophone(String label, boolean bleep) {
    if (impl == null) {
      return null;
    }
    return impl.newMicrophone(label, bleep);
  }

  /**
   * Create a new microphone.
   * @param imageUp    The default button image.
   * @param imageDown  The pressed button image.
   */
  public Component newMicrophone(Image imageUp, Image imageDown) {
    return newMicrophone(imageUp, imageDown, false);
  }
  
  /**
   * Create a new microphone.
   * @param imageUp    The default button image.
   * @param imageDown  The pressed button image.
   * @param bleep      Enable the bleeper?
   */
  public Component newMicrophone(Image imageUp, Image imageDown, boolean bleep)
  {
    // With only two images, the inactive and active images both default to imageUp.
    return newMicrophone(imageUp, imageDown, imageUp, imageUp, bleep);
  }
  
  /**
   * Create a new microphone.
   * @param imageUp    The default button image.
   * @param imageDown  The pressed button image.
   * @param imageInactive   The inactive button image.
   * @param imageActive   The active button image.
   * @param bleep      Enable the bleeper?
   */
  public Component newMicrophone(Image imageUp, Image imageDown,
                                 Image imageInactive,
                                 Image imageActive, boolean bleep) {
    if (impl == null) {
      return null;
    }
    return impl.newMicrophone(imageUp, imageDown, imageInactive, imageActive, bleep);
  }
  
  /**
   * Create a new camera.
   * @param label    The button label.
   */
  public Component newCamera(String label) {
    if (impl == null) {
      return null;
    }
    return impl.newCamera(label);
  }
  
  /**
   * Create a new camera.
   * @param imageUp    The default button image.
   * @param imageDown  The pressed button image.
   */
  public Component newCamera(Image imageUp, Image imageDown) {
    // The inactive and active images both default to imageUp, as for the microphone.
    return newCamera(imageUp, imageDown, imageUp, imageUp);
  }
  
  /**
   * Create a new camera.
   * @param imageUp    The default button image.
   * @param imageDown  The pressed button image.
   * @param imageInactive   The inactive button image.
   * @param imageActive   The active button image.
   */
  public Component newCamera(Image imageUp, Image imageDown,
                             Image imageInactive,
			     Image imageActive) {
    if (impl == null) {
      return null;
    }
    return impl.newCamera(imageUp, imageDown, imageInactive, imageActive);
  }


  /** Enables speaker buttons on a Component to output on the speakers. */
  public Component newSpeaker(Component c) {
    if (impl == null) {
      return null;
    }
    return impl.newSpeaker(c);
  }

  /**
   * Enables speaker buttons on a Component to output on the speakers.
   * @param mode the button mode.
   */
  public Component newSpeaker(Component c, int mode) {
    if (impl == null) {
      return null;
    }
    return impl.newSpeaker(c, mode);
  }

  /** Create a new Component to show video. */
  public Component newVideoPane() {
    if (impl == null) {
      return null;
    }
    return impl.newVideoPane();
  }

  /** Show the control panel at (or near) the specified graphic. */
  public void showControlPanel(String graphicName) {
    if (impl != null) {
      impl.showControlPanel(graphicName);
    }
  }

  /** Hide the control panel. */
  public void hideControlPanel() {
    if (impl != null) {
      impl.hideControlPanel();
    }
  }
  
  /**
   * Get an AudioClip for the given URL.
   */
  public AudioClip getAudioClip(URL url) {
    if (impl == null) {
      return null;
    }
    return impl.getAudioClip(url);
  }

  /** Get the specified property value. */
  public String getProperty(String name) {
    if (impl == null) {
      return null;
    }
    return impl.getProperty(name);
  }
  
  /** Listen to the specified property. */
  public void addPropertyListener(String name, ClientListener l) {
    if (impl != null) {
      impl.addPropertyListener(name, l);
    }
  }

  /** Stop listening to the specified property. */
  public void removePropertyListener(String name, ClientListener l) {
    if (impl != null) {
      impl.removePropertyListener(name, l);
    }
  }
  
  /** Codes for use with getDeviceAttribute etc. */
  public static final int DEVICE_MICROPHONE = 1;
  /** Codes for use with getDeviceAttribute etc. */
  public static final int DEVICE_SPEAKER = 2;
  /** Codes for use with getDeviceAttribute etc. */
  public static final int DEVICE_CAMERA = 3;

  /** Get the specified device attribute value. */
  public String getDeviceAttribute(int device, String name) {
    // device should be one of the DEVICE_ codes; it is passed through unchecked.
    if (impl == null) {
      return null;
    }
    return impl.getDeviceAttribute(device, name);
  }
  
  /** Listen to the specified device attribute. */
  public void addDeviceAttributeListener(int device, String name,
                                         ClientListener l) {
    if (impl != null) {
      impl.addDeviceAttributeListener(device, name, l);
    }
  }

  /** Stop listening to the specified device attribute. */
  public void removeDeviceAttributeListener(int device, String name,
                                            ClientListener l) {
    if (impl != null) {
      impl.removeDeviceAttributeListener(device, name, l);
    }
  }

  /** Return the audio availability status. */
  public boolean isAudioAvailable() {
    // Without an impl, audio and video are reported as unavailable, never as an error.
    if (impl == null) {
      return false;
    }
    return impl.isAudioAvailable();
  }

  /** Return the video availability status. */
  public boolean isVideoAvailable() {
    if (impl == null) {
      return false;
    }
    return impl.isVideoAvailable();
  }

  /** Listen for media property and video availability changes. */
  public void addClientListener(ClientListener l) {
    if (impl != null) {
      impl.addClientListener(l);
    }
  }

  /** Stop listening for media property and video availability changes. */
  public void removeClientListener(ClientListener l) {
    if (impl != null) {
      impl.removeClientListener(l);
    }
  }
}
