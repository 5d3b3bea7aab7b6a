package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file the API holds, such as the image of a map, by its id and address.
 */
public class BCResource implements Parcelable {

    private String id;

    private String url;

    public BCResource() {
    }

    private BCResource(Parcel parcel) {
        this.id = parcel.readString();
        this.url = parcel.readString();
    }

    public static final Parcelable.Creator<BCResource> CREATOR = new Parcelable.Creator<BCResource>() {
        public BCResource createFromParcel(Parcel in) {
            return new BCResource(in);
        }

        public BCResource[] newArray(int size) {
            return new BCResource[size];
        }
    };

    /**
     * No file descriptors are written, so the contents flags are 0.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, then url, the order the Parcel constructor reads them; changing one needs the
     * same change in the other.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(url);
    }
}
