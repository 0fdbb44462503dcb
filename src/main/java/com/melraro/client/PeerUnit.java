/*
 * Identifies one resource of a device by its puid and resource index, and carries the display name
 * that TSNode holds. It travels between Android components as a Parcelable. The parent writes the
 * name first, this class appends the puid and then the index, and the Parcel constructor reads
 * them back in that same order, so the two sides must change together. Equality and hash use only
 * the puid and the index, so two units with different names still count as the same resource.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One resource of a device (puid) that can be opened by index; equal when puid and index are. */
public class PeerUnit extends TSNode {

    protected final String mPuid;
    protected final int mResIdx;

    public PeerUnit(String name, String puid, int resIdx) {
        super(name);
        mPuid = puid;
        mResIdx = resIdx;
    }

    protected PeerUnit(Parcel in) {
        super(in);
        mPuid = in.readString();
        mResIdx = in.readInt();
    }

    public String getPuid() {
        return mPuid;
    }

    public int getResIdx() {
        return mResIdx;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPuid);
        dest.writeInt(mResIdx);
    }

    @Override
    public boolean equals(Object o) {
        // An exact class match means a subclass instance never equals a plain PeerUnit, which
        // keeps equals symmetric in both directions.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        PeerUnit other = (PeerUnit) o;
        return mResIdx == other.mResIdx && TextUtils.equals(mPuid, other.mPuid);
    }

    @Override
    public int hashCode() {
        // Agrees with equals because it uses the same two fields; a null puid counts as 0, so puid
        // null with index 3 hashes to 3.
        return (mPuid == null ? 0 : mPuid.hashCode()) * 31 + mResIdx;
    }

    public static final Parcelable.Creator<PeerUnit> CREATOR = new Parcelable.Creator<PeerUnit>() {
        @Override
        public PeerUnit createFromParcel(Parcel in) {
            return new PeerUnit(in);
        }

        @Override
        public PeerUnit[] newArray(int size) {
            return new PeerUnit[size];
        }
    };
}
