package solvovio.media;

import solvovio.rpc.DistObject;

/**
 * A stream in a media channel.
 */
public interface StreamC extends DistObject {
  /** Get the MediaChannelC that contains this stream. */
  public MediaChannelC getChannel();

  /** Get an object that relates to this stream. */
  public DistObject getObject();

  /** Return true if the stream is created locally. */
  public boolean isTransmitter();
}
