/*
 * Services of a slide view for drawing annotations: scaling state, stamp images looked up by ids
 * 30 to 33, and the annotation font and its metrics.
 */
package solvovio.apps.annotation;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import solvovio.awt.PWImage;

public interface SlideViewScale {

  static final int STAMP_POINT = 30;
  static final int STAMP_ARROW = 31;
  static final int STAMP_CHECK = 32;
  static final int STAMP_X = 33;


  boolean isScaled();

  PWImage getStampImage(int stampID);

  Font getAnnotationFont();

  FontMetrics getAnnotationFontMetrics(Graphics g);

}
