/*
 * Wraps the raw bytes of a firmware image so they can travel in a Parcel as one byte array.
 * writeToParcel and the Parcel constructor each handle only that array, and a null array is
 * written and read back as null.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon firmware image as downloaded for an over-the-air update.
 */
class FirmwareFile implements Parcelable {

    private byte[] data;

    public FirmwareFile() {}

    protected FirmwareFile(Parcel in) {
        data = in.createByteArray();
    }

    public static final Parcelable.Creator<FirmwareFile> CREATOR = new Parcelable.Creator<FirmwareFile>() {
        public FirmwareFile createFromParcel(Parcel in) {
            return new FirmwareFile(in);
        }

        public FirmwareFile[] newArray(int size) {
            return new FirmwareFile[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
    }
}
