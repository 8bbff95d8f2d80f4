/*
 * Holds the part name that TextSlideC.rpcConnect matches to return its text.
 */
package solvovio.apps.annotation;

interface TextSlideClient  {
    public static final String _text = "text";

}
