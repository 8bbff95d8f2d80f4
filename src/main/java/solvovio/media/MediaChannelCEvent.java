/*
 * Event that names a channel and one of its streams, with an int id such as STREAM_CREATED or
 * STREAM_DESTROYED; deliver casts a listener to MediaChannelCListener and calls channelChanged.
 */
package solvovio.media;

import solvovio.util.EventObject;

public class MediaChannelCEvent extends EventObject {
  /** MediaChannelCEvent id */
  public static final int STREAM_CREATED = 1;
  /** MediaChannelCEvent id */
  public static final int STREAM_DESTROYED = 2;
  
  private int id;
  private MediaChannelC channel;
  private StreamC stream;

  MediaChannelCEvent(int id, MediaChannelC channel, StreamC stream) {
    super(channel);
    this.id = id;
    this.channel = channel;
    this.stream = stream;
  }

  public int getId() {return id;}
  public MediaChannelC getChannel() {return channel;}
  public StreamC getStream() {return stream;}

  /**
   * A listener of any other type makes this throw ClassCastException.
   */
  public void deliver(Object l) {
    ((MediaChannelCListener) l).channelChanged(this);
  }
}
