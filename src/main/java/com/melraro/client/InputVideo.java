package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

/** A video input ("IV") of a device: one camera. */
public class InputVideo extends PeerUnit {

    public InputVideo(String name, String puid, int resIdx) {
        super(name, puid, resIdx);
    }

    protected InputVideo(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<InputVideo> CREATOR = new Parcelable.Creator<InputVideo>() {
        @Override
        public InputVideo createFromParcel(Parcel in) {
            return new InputVideo(in);
        }

        @Override
        public InputVideo[] newArray(int size) {
            return new InputVideo[size];
        }
    };
}
