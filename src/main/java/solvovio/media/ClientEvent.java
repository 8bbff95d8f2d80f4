package solvovio.media;

import solvovio.util.EventObject;

/**
 * Sent to ClientListeners. The event source and getClient are the same Client.
 */
public class ClientEvent extends EventObject {
  /** Client event id: audio availability changed. */
  public static final int AUDIO_AVAILABLE = 0;

  /** Client event id: video availability changed. */
  public static final int VIDEO_AVAILABLE = 1;

  /** Client event id: property value changed. */
  public static final int PROPERTY_CHANGED = 2;

  /** Client event id: device attribute value changed. */
  public static final int ATTRIBUTE_CHANGED = 3;

  private int id;
  private Client client;
  /**
   * Zero unless the event was built with the four-argument constructor.
   */
  private int device;
  /**
   * Shared by getProperty and getAttribute. It holds the property name for PROPERTY_CHANGED and
   * the attribute name for ATTRIBUTE_CHANGED, and is null for the availability ids.
   */
  private String name;

  ClientEvent(int id, Client client) {
    super(client);
    this.id = id;
    this.client = client;
  }

  ClientEvent(int id, Client client, String name) {
    this(id, client);
    this.name = name;
  }

  ClientEvent(int id, Client client, int device, String name) {
    this(id, client, name);
    this.device = device;
  }

  public int getId() {return id;}
  public Client getClient() {return client;}

  /** Get the property that changed, or null. */
  public String getProperty() {return name;}

  /** Get the device that changed, or zero. */
  public int getDevice() {return device;}

  /** Get the device attribute that changed, or null. */
  public String getAttribute() {return name;}
  
  /**
   * Any listener that is not a ClientListener throws ClassCastException here.
   */
  public void deliver(Object l) {
    ((ClientListener) l).clientChanged(this);
  }
}
