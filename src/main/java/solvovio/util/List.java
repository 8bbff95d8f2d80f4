/*
 * An array-backed list whose operations never change the array they read. Insert and remove copy
 * into a new array and return a new List. Lookups call equals on each stored element, so elements
 * must be non-null. Every list starts from empty, because the constructor is private.
 */
package solvovio.util;

/**
 * Immutable list
 */
public class List
{
  private List(Object[] elements)
  {
    this.elements = elements;
  }

  public boolean isEmpty ()
  {
    return elements.length == 0;
  }

  public int size ()
  {
    return elements.length;
  }

  public Object elementAt (int i)
  {
    return elements[i];
  }

  public int indexOf (Object o, int i)
  {
    int n = elements.length;

    if(i < 0)
      i = 0;

    for(; i < n; i++)
      if(elements[i].equals(o))
	return i;

    return -1;
  }

  public int indexOf (Object o)
  {
    return indexOf(o, 0);
  }

  public boolean contains(Object o)
  {
    return indexOf(o) >= 0;
  }

  public List insertElementAt(Object o, int i)
  {
    int n = elements.length + 1;
    Object[] e = new Object[n];

    e[i] = o;

    int src = 0;
    int dst = 0;

    while(dst < i)
      e[dst++] = elements[src++];

    // Skips slot i, which already holds o; inserting "x" at 1 into [a, b] gives [a, x, b].
    dst++;

    while(dst < n)
      e[dst++] = elements[src++];

    return new List(e);
  }

  public List addElement(Object o)
  {
    return insertElementAt(o, elements.length);
  }

  public List removeElementAt(int i)
  {
    int n = elements.length - 1;

    // Removing the only element returns the shared empty list rather than a new zero-length one.
    if(n == 0)
      return empty;

    Object[] e = new Object[n];

    int src = 0;
    int dst = 0;

    while(dst < i)
      e[dst++] = elements[src++];

    src++;

    while(dst < n)
      e[dst++] = elements[src++];

    return new List(e);
  }

  public List addNewElement(Object o)
  {
    if(contains(o))
      return this;

    return addElement(o);
  }

  public List removeElement(Object o)
  {
    int i = indexOf(o);

    if(i < 0)
      return this;

    return removeElementAt(i);
  }

  private Object[] elements;

  public static final List empty = new List(new Object[0]);
}
