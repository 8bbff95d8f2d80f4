/*
 * Declares the operations on an annotation that can still change: uid and generation updates,
 * serialization, painting and conversion to ImmutableAnnotation.
 */
package solvovio.apps.annotation;

import java.awt.Color;
import java.awt.Graphics;

interface MutableAnnotation
{
    ImmutableAnnotation immutableCopy();

    boolean matchesControls(int style, Color annotationColor);

    byte[] toBytes();

    int getGen();

    void setUid(int uid);

    void bumpGen();

    void paint(Graphics g, SlideViewScale ui, int viewKind);
}
