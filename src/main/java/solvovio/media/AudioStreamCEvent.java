package solvovio.media;

import solvovio.util.EventObject;

public class AudioStreamCEvent extends EventObject {
  AudioStreamCEvent(AudioStreamC stream) {
    super(stream);
  }

  public void deliver(Object l) {
    ((AudioStreamCListener) l).streamChanged(this);
  }
}
