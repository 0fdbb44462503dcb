/*
 * A plain mutable record of one stored recording, with public fields and no checks; callers fill
 * it in and read it directly.
 */
package com.melraro.client;

/** A recording stored on a device (or in the cloud) that can be played back from an offset. */
public class StoredFileInfo {

    /** the device that stores it */
    public String mPuid;
    /** its path on the device */
    public String mPath;
    public boolean mInCloud;
    /** seconds played */
    public int mProgress;
    public long mBeginUTCSecond;
    public long mEndUTCSecond;
    /** seconds from the beginning to start at */
    public long mOffset;
}
