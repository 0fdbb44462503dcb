/*
 * Base of the Parcelable tree nodes: it holds the immutable name and writes it as the first parcel
 * field, so each subclass must call super(in) and super.writeToParcel before its own fields to
 * keep reads and writes aligned.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

/** A named node of the platform's resource tree (a device or one of its resources). */
public abstract class TSNode implements Parcelable {

    protected final String mName;

    protected TSNode(String name) {
        mName = name;
    }

    protected TSNode(Parcel in) {
        mName = in.readString();
    }

    public String getName() {
        return mName;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
    }
}
