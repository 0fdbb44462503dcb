/*
 * A frame slice plus its width and height. The constructor keeps the given array itself, not a
 * copy, so the bytes from offset to offset + length stay only as stable as that array. Width and
 * height are not set here and stay 0 until assigned.
 */
package com.melraro.va;

/**
 * One received media frame handed from the receiving thread to a consumer: a slice of the
 * receive buffer (data from offset, length bytes) with the frame's type, key flag and time.
 */
public class Frame {

    public static final byte TYPE_VIDEO = 1;
    public static final byte TYPE_AUDIO = 2;

    public final byte type;
    public final byte[] data;
    public final int offset;
    public final int length;
    public final byte keyFrame;
    /** milliseconds */
    public final long timeStamp;
    public int width;
    public int height;

    public Frame(byte type, byte[] data, int offset, int length, byte keyFrame, long timeStamp) {
        this.type = type;
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.keyFrame = keyFrame;
        this.timeStamp = timeStamp;
    }
}
