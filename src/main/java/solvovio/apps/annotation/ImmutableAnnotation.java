package solvovio.apps.annotation;

import java.awt.Graphics;

/*
 * The read-only view of an annotation, as kept in the annotation list
 * of an ImageSlideC.
 */
interface ImmutableAnnotation
{
    int getUid();

    int getGen();

    int style(SlideViewScale scale);

    /**
     * paintStyle is a number that chooses how the annotation is drawn at this scale.
     */
    void paint(Graphics g, SlideViewScale scale, int paintStyle);

    boolean selectHit(SlideViewScale scale, int x, int y);

    int selectionStyle(SlideViewScale scale);
}
