/*
 * Single-method callback interface that receives a URL string through cSetURL.
 */
package solvovio.apps.annotation;

interface UrlReceiver {
    void cSetURL(String url);
}
