package solvovio.media;

import java.util.Enumeration;

/**
 * A controller for one or more audio streams, responding to speaker
 * button events.
 */
public interface Speaker {
  /**
   * Add the AudioStreamC to the listener set. Nothing is done if the stream
   * is already present in the listener set.
   */
  void addStream(AudioStreamC stream);
  
  /**
   * Add the streams on this MediaChannelC to the listener set. The local
   * audio controller is not listed. The stream must be an audio stream.
   */
  void addStreamsOn(MediaChannelC channel);

  /**
   * Returns an enumeration of the listener set. Each element of the
   * enumeration is an AudioStreamC.
   */
  Enumeration getStreams();
  
  /**
   * Remove the AudioStreamC from the listener set. Nothing is done if the stream
   * is not present in the listener set.
   */
  void removeStream(AudioStreamC stream);

  /**
   * Remove the audio streams on this MediaChannelC. Does not remove the local
   * AudioController.
   */
  void removeStreamsOn(MediaChannelC channel);

  /**
   * Remove all audio streams and the local audio controller.
   */
  void removeAllStreams();

  /**
   * Set the volume of this controller. A volume of {@code 1.0f} gives
   * 100% volume
   */
  void setVolume(float volume);
}
