/*
 * Holds the identifiers and URL data of an Eddystone frame seen in a beacon sighting, and carries
 * them between Android components as a Parcelable. The 32-character uid and its two parts are kept
 * in step. The parts are a 20-character namespaceID and a 12-character instanceID. Setting either
 * part rebuilds uid, and setUid splits a full uid through
 * getNamespaceIDAndInstanceIDFromUIDString. The URL fields are stored as given, and
 * getEncodedUrlData turns the Base64 text back into bytes. writeToParcel and the private Parcel
 * constructor must handle the six fields in the same order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * Used to store information about an eddystone uid encountered in a beacon sighting.
 */
@SuppressWarnings("unused")
public final class BCEddystone implements Parcelable {
    private String uid;
    private String namespaceID;
    private String instanceID;
    private String url;
    private String encodedUrl;
    private Integer urlSchemePrefixID;

    public String getUid() {
        return uid;
    }

    /**
     * Accepts only a string the splitter can divide. Any other value, including null or a length
     * other than 32, returns early and leaves all three fields unchanged.
     */
    public void setUid(String uid) {
        String[] namespaceIDAndInstanceIDFromUIDString = getNamespaceIDAndInstanceIDFromUIDString(uid);
        if (namespaceIDAndInstanceIDFromUIDString == null || namespaceIDAndInstanceIDFromUIDString.length != 2) {
            return;
        }

        // Each part setter rewrites uid from both parts. After the second call uid already equals
        // the input, and the final assignment stores that same value.
        setNamespaceID(namespaceIDAndInstanceIDFromUIDString[0]);
        setInstanceID(namespaceIDAndInstanceIDFromUIDString[1]);

        this.uid = uid;
    }

    public String getNamespaceID() {
        return namespaceID;
    }

    public void setNamespaceID(String namespaceID) {
        this.namespaceID = namespaceID;
        this.uid = this.namespaceID + this.instanceID;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
        this.uid = this.namespaceID + this.instanceID;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getEncodedUrl() {
        return encodedUrl;
    }

    public void setEncodedUrl(String encodedUrl) {
        this.encodedUrl = encodedUrl;
    }

    public Integer getUrlSchemePrefixID() {
        return urlSchemePrefixID;
    }

    public void setUrlSchemePrefixID(Integer urlSchemePrefixID) {
        this.urlSchemePrefixID = urlSchemePrefixID;
    }

    /**
     * @return The eddystone URL service data as decoded bytes
     */
    public byte[] getEncodedUrlData() {
        // Flag 0 is Base64.DEFAULT. A null encodedUrl yields null rather than an empty array.
        return encodedUrl != null ? Base64.decode(encodedUrl, 0) : null;
    }

    /**
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uid);
        out.writeString(url);
        out.writeString(namespaceID);
        out.writeString(instanceID);
        out.writeString(encodedUrl);
        out.writeValue(urlSchemePrefixID);
    }

    public static final Creator<BCEddystone> CREATOR = new Creator<BCEddystone>() {
        @Override
        public BCEddystone createFromParcel(Parcel in) {
            return createEddystone(in);
        }

        @Override
        public BCEddystone[] newArray(int size) {
            return createEddystoneArray(size);
        }

        public BCEddystone createEddystone(Parcel in) {
            return new BCEddystone(in);
        }

        public BCEddystone[] createEddystoneArray(int size) {
            return new BCEddystone[size];
        }
    };

    /**
     * The part setters run before setUid, so a valid 32-character source uid finally replaces the
     * rebuilt one. A null source is ignored entirely.
     */
    public void copy(BCEddystone beaconEddystone) {
        if (beaconEddystone != null) {
            setURL(beaconEddystone.getURL());
            setEncodedUrl(beaconEddystone.getEncodedUrl());
            setInstanceID(beaconEddystone.getInstanceID());
            setNamespaceID(beaconEddystone.getNamespaceID());
            setUid(beaconEddystone.getUid());
            setUrlSchemePrefixID(beaconEddystone.getUrlSchemePrefixID());
        }
    }

    public static String[] getNamespaceIDAndInstanceIDFromUIDString(String uid) {
        String namespaceID = null;
        String instanceID = null;
        // For example, a 32-character uid splits into characters 0 to 19 as the namespace and 20
        // to 31 as the instance. Null or any other length gives null instead of an array.
        if (uid != null && uid.length() == 32) {
            namespaceID = uid.substring(0, 20);
            instanceID = uid.substring(20);
            return new String[]{namespaceID, instanceID};
        }
        return null;
    }

    public BCEddystone() {
    }

    /**
     * Fields are assigned directly rather than through the setters, so uid is restored exactly as
     * written without being re-split.
     */
    private BCEddystone(Parcel in) {
        this.uid = in.readString();
        this.url = in.readString();
        this.namespaceID = in.readString();
        this.instanceID = in.readString();
        this.encodedUrl = in.readString();
        this.urlSchemePrefixID = (Integer) in.readValue(Integer.class.getClassLoader());
    }
}
