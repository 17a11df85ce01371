/*
 * Reusable byte buffer that exposes its internal array and write count and can overwrite an int at
 * a given offset. clear resets the count. If writes have grown the array beyond maxSize, clear
 * also replaces it with a fresh array of initSize, so one large payload does not keep the big
 * array alive.
 */
package jeus.util.stream;

import java.io.ByteArrayOutputStream;

import jeus.util.io.IOUtil;

public class SessionByteArrayOutputStream extends ByteArrayOutputStream {
    private final int initSize;
    private final int maxSize;

    public SessionByteArrayOutputStream() {
        initSize = buf.length;
        maxSize = initSize * 10;
    }

    public SessionByteArrayOutputStream(int initSize, int maxSize) {
        super(initSize);
        this.initSize = initSize;

        // A maxSize that is not above initSize falls back to ten times initSize; for example, (64,
        // 32) gives 640.
        if(maxSize > initSize)
            this.maxSize = maxSize;
        else
            this.maxSize = initSize * 10;
    }

    public int getCount(){
        return count;
    }

    public byte[] getByteArray(){
        return buf;
    }

    public void writeInt(int pos, int value) {
        IOUtil.writeInt(buf, pos, value);
    }

    public void clear() {
        reset();
        if (buf.length > maxSize) {
            buf = new byte[initSize];
        }
    }

    public int getMaxSize(){
        return maxSize;
    }
}
