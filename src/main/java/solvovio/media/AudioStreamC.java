package solvovio.media;

/**
 * An audio stream in a media channel.
 */
public interface AudioStreamC extends StreamC {
  /**
   * Request a particular volume level.  The requester object is used as
   * a key for future changes and removal.  If multiple requests exist,
   * the lowest volume is actually used.
   */
  public void addVolumeRequest(Object requester, float volume);

  /**
   * Remove this requester.  If this was the last, the volume goes back
   * to 100%.
   */
  public void removeVolumeRequest(Object requester);

  /** Get the currently requested volume level. */
  public float getVolume();

  /** Send audio data from the named file. */
  public void transmitFromFile(String filename);

  public void addAudioStreamCListener(AudioStreamCListener l);

  public void removeAudioStreamCListener(AudioStreamCListener l);
}
