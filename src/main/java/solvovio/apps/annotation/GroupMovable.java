/*
 * Lets an object be moved to a group given by an integer.
 */
package solvovio.apps.annotation;

interface GroupMovable {
  public void moveToGroup (int group);
};
