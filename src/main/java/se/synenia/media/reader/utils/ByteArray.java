/*
 * Collects bytes appended by the add overloads into a backing array that grows on demand; getBytes
 * returns a copy trimmed to what was added. mSize counts the valid bytes, while mData.length is
 * the capacity.
 */
package se.synenia.media.reader.utils;

/**
 * Growable byte buffer.
 * This code does not do range checks against overflow.
 */
public class ByteArray {

    private byte[] mData;
    private int mSize = 0;

    public ByteArray() {
        mData = new byte[16];
    }

    public ByteArray(int size) {
        mData = new byte[size];
    }

    /**
     * Grows to half again the needed size and keeps the existing contents. Example: with the
     * default 16 bytes full, adding one more needs 17 and allocates 25.
     */
    private void reallocData(int extendBy) {
        // Increase 50%
        final int newSize = extendBy * 3 / 2;
        byte[] n = new byte[newSize];
        System.arraycopy(mData, 0, n, 0, Math.min(extendBy, mData.length));
        mData = n;
    }

    public final void add(byte b) {
        if (mSize >= mData.length) {
            reallocData(mSize + 1);
        }
        mData[mSize++] = b;
    }

    public final void add(byte[] a, int len) {
        final int newSize = mSize + len;
        if (newSize > mData.length) {
            reallocData(newSize);
        }
        System.arraycopy(a, 0, mData, mSize, len);
        mSize = newSize;
    }

    public final void add(byte[] a) {
        final int newSize = mSize + a.length;
        if (newSize > mData.length) {
            reallocData(newSize);
        }
        System.arraycopy(a, 0, mData, mSize, a.length);
        mSize = newSize;
    }

    public final void add(byte[] a, int offset, int len) {
        final int newSize = mSize + len;
        if (newSize > mData.length) {
            reallocData(newSize);
        }
        System.arraycopy(a, offset, mData, mSize, len);
        mSize = newSize;
    }

    /**
     * Returns a new array of exactly getSize() bytes, so later adds do not show up in it.
     */
    public final byte[] getBytes() {
        byte[] a = new byte[mSize];
        System.arraycopy(mData, 0, a, 0, mSize);
        return a;
    }

    public int getSize() {
        return mSize;
    }

}
