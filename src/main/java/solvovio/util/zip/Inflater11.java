/*
 * Adapts java.util.zip.Inflater to this package's Inflater: each public call forwards to a
 * delegate created on first use, and DataFormatException is rethrown as InflateException with the
 * same message.
 */
package solvovio.util.zip;

import java.util.zip.DataFormatException;

class Inflater11 extends Inflater {
    java.util.zip.Inflater delegate;

    /**
     * Created on first use because getInflater sets zlibWrapper after construction; the JDK flag
     * means no wrapper, hence the negation.
     */
    private java.util.zip.Inflater getDelegate() {
        if (delegate == null) {
            delegate = new java.util.zip.Inflater(
		!zlibWrapper);
        }
        return delegate;
    }

    public int inflate(byte[] buf, int off, int len) throws InflateException {
        try {
            return getDelegate().inflate(buf, off, len);
        } catch (DataFormatException ex) {
            throw new InflateException(ex.getMessage());
        }
    }

    public boolean needsInput() {
        return getDelegate().needsInput();
    }

    public boolean finished() {
        return getDelegate().finished();
    }

    public void setInput(byte[] buf, int off, int len) {
        getDelegate().setInput(buf, off, len);
    }

    public void reset() {
        getDelegate().reset();
    }

}
