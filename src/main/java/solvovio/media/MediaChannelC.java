package solvovio.media;

import java.util.Enumeration;

import solvovio.rpc.DistObject;

/**
 * A media (audio/video) channel.
 */
public interface MediaChannelC extends DistObject {
  /** Get the list of (AudioStreamC/VideoStreamC) streams on this channel. */
  Enumeration getStreams();
  
  /** Get the list of (AudioStreamC/VideoStreamC) streams on this channel
      for the specified remoteChannel. */
  Enumeration getStreams(DistObject remoteChannel);

  /**
   * Receives STREAM_CREATED and STREAM_DESTROYED events as streams join or leave this channel.
   */
  public void addMediaChannelCListener(MediaChannelCListener l);

  public void removeMediaChannelCListener(MediaChannelCListener l);
}
