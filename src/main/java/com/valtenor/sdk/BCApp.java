/*
 * Describes an app returned by the token check, with its store and icon details, platform type,
 * SDK options, and the token hash and time used to judge whether a cached copy is still valid. It
 * extends BCAppApi, whose id and teamID fields it writes and reads through Parcelable. Two
 * instances are equal when their ids are equal, and getRemoteOptions turns the option array into a
 * key-value map.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BCApp extends BCAppApi implements Parcelable {

    private String name;
    private BCPlatformType platformType;
    private String mPlayStoreURL;
    private String packageName;
    private String mAppIconURL;
    /**
     * Holds the SHA-256 hex of the token that verified this app, set by BCAccountManager; together
     * with mVerifiedAt it decides whether a cached copy may be reused.
     */
    private String mVerifcationCode;
    private Date mVerifiedAt;
    private BCAppSdkOption[] appSdkOptions;

    /**
     * Starts as NOT_VERIFIED for new instances; the parcel constructor overwrites it with the
     * value read from the parcel.
     */
    private ValteNorSDK.BCAppTokenVerificationStatus mAppStatus = ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BCPlatformType getPlatformType() {
        return platformType;
    }

    public void setPlatformType(BCPlatformType platformType) {
        this.platformType = platformType;
    }

    public String getPlayStoreURL() {
        return mPlayStoreURL;
    }

    public void setPlayStoreURL(String playStoreURL) {
        mPlayStoreURL = playStoreURL;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppIconURL() {
        return mAppIconURL;
    }

    public void setAppIconURL(String appIconURL) {
        mAppIconURL = appIconURL;
    }

    public String getVerificationCode() {
        return mVerifcationCode;
    }

    public void setVerifcationCode(String verifcationCode) {
        mVerifcationCode = verifcationCode;
    }

    public Date getVerifiedAt() {
        return mVerifiedAt;
    }

    public void setVerifiedAt(Date verifiedAt) {
        mVerifiedAt = verifiedAt;
    }

    public void setAppSdkOptions(BCAppSdkOption[] appSdkOptions) {
        this.appSdkOptions = appSdkOptions;
    }

    public BCAppSdkOption[] getAppSdkOptions() {
        return appSdkOptions;
    }

    public BCApp() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
     * one without the other shifts every later read. The verification code and verifiedAt are not
     * in the parcel, so they are null here until set.
     */
    private BCApp(Parcel parcel) {
        super();
        this.id = parcel.readString();
        this.teamID = parcel.readString();
        this.name = parcel.readString();
        this.platformType = parcel.readParcelable(BCPlatformType.class.getClassLoader());
        this.mPlayStoreURL = parcel.readString();
        this.packageName = parcel.readString();
        this.mAppIconURL = parcel.readString();
        this.appSdkOptions = parcel.createTypedArray(BCAppSdkOption.CREATOR);
        mAppStatus = (ValteNorSDK.BCAppTokenVerificationStatus) parcel.readSerializable();
    }

    public void setAppStatus(ValteNorSDK.BCAppTokenVerificationStatus mAppStatus) {
        this.mAppStatus = mAppStatus;
    }

    public ValteNorSDK.BCAppTokenVerificationStatus getAppStatus() {
        return mAppStatus;
    }

    /**
     * Copies the server-side fields plus verification code, verifiedAt and options from app into
     * this instance, sharing the same option array and platform object; mAppStatus is not copied.
     * A null app leaves this instance unchanged.
     */
    public void copyApiPropertiesFromApp(BCApp app) {
        if (app == null) {
            return;
        }

        this.setAppID(app.getAppID());
        this.setName(app.getName());
        this.setTeamID(app.getTeamID());
        this.setPackageName(app.getPackageName());
        this.setPlatformType(app.getPlatformType());
        this.setAppIconURL(app.getAppIconURL());
        this.setPlayStoreURL(app.getPlayStoreURL());

        this.setVerifiedAt(app.getVerifiedAt());
        this.setVerifcationCode(app.getVerificationCode());
        this.setAppSdkOptions(app.getAppSdkOptions());
    }

    /**
     * Builds a new map on each call, empty when no options exist. When two options share a key the
     * later one wins: options (mode, a) then (mode, b) give {mode=b}.
     */
    public Map<String, String> getRemoteOptions() {
        Map<String, String> remoteOptions = new HashMap<String, String>();
        if (this.getAppSdkOptions() == null) {
            return remoteOptions;
        }

        BCAppSdkOption[] appOptions = this.getAppSdkOptions();
        BCAppSdkOption opt;

        for (BCAppSdkOption appOption : appOptions) {
            opt = appOption;
            remoteOptions.put(opt.getOptionKey(), opt.getOptionValue());
        }

        return remoteOptions;
    }

    /**
     * True only when verifiedAt is set and the elapsed milliseconds are strictly below
     * timeInterval: verified 1,800,000 ms ago with an interval of 3,600,000 gives true, while
     * exactly 3,600,000 ms gives false.
     */
    public boolean wasVerifiedWithinTimeInterval(long timeInterval) {
        return getVerifiedAt() != null && (new Date().getTime() - getVerifiedAt().getTime()) < timeInterval;
    }

    /**
     * Uses only id, matching equals: 31 * 1 + id.hashCode(), or 31 when id is null, so apps with
     * equal ids hash alike whatever their other fields.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Two apps are equal when they are the same class and their ids are equal, with two null ids
     * counting as equal; names, verification data and options are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            BCApp other = (BCApp) obj;
            if (this.id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!this.id.equals(other.id)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must mirror the parcel constructor; mAppStatus is written last as a
     * Serializable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.teamID);
        dest.writeString(this.name);
        dest.writeParcelable(this.platformType, flags);
        dest.writeString(this.mPlayStoreURL);
        dest.writeString(this.packageName);
        dest.writeString(this.mAppIconURL);
        dest.writeTypedArray(this.appSdkOptions, flags);
        dest.writeSerializable(mAppStatus);
    }

    /**
     * Lets Android rebuild a BCApp from a parcel through the private constructor, as used when
     * BCAccountManager reads an app from a result bundle.
     */
    public static final Creator<BCApp> CREATOR = new Creator<BCApp>() {
        public BCApp createFromParcel(Parcel source) {
            return new BCApp(source);
        }

        public BCApp[] newArray(int size) {
            return new BCApp[size];
        }
    };
}
