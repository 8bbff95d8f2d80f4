package solvovio.media;

import java.awt.Image;

/**
 * A microphone button tied to an audio stream. It either binds to an existing stream or creates
 * one in a channel, until unbind.
 */
public interface Microphone {
  /** Get the button label. */
  String getLabel();

  /** Get the images of the button. */
  Image[] getImages();
  
  /** Set the button label. */
  void setLabel(String label);
  
  /** Set the images of the button. */
  void setImages(Image imageUp, Image imageDown,
                 Image imageInactive,
                 Image imageActive);
  
  /** Bind the BindComponent hierarchy to an existing AudioStreamC. */
  void bind(AudioStreamC stream);
  
  /** Bind the BindComponent hierarchy to a new AudioStreamC in the channel. */
  void bind(MediaChannelC channel);
  
  /** Unbind from the AudioStreamC. */
  void unbind();
}
