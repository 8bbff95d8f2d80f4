/*
 * Declares one callback that receives a replacement byte array.
 */
package solvovio.apps.annotation;

interface ByteReplaceReceiver {

	void cReplace(byte[] value);
}
