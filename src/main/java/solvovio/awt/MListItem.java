/*
 * Defines the contract MList uses to measure and paint each row.
 */
package solvovio.awt;

import java.awt.Graphics;

public interface MListItem
{
  public void paint(Graphics g, int top, int width, boolean selected, MList list);
  public int  getHeight();
}
