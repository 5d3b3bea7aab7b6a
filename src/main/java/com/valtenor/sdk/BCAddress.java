/*
 * Holds a site's postal address and coordinates and carries them between Android components as a
 * Parcelable. The private Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them: six strings, two doubles, then the flag as an int. getLocation turns the
 * coordinates into an android Location and treats the pair 0, 0 as having no coordinates.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The postal address of a site, with its coordinates; useLatLong tells that the coordinates, not
 * the street, place the site.
 */
public class BCAddress implements Parcelable {

    private String streetLine1;

    private String streetLine2;

    private String cityName;

    private String stateAbbrev;

    private String postalCode;

    private String countryName;

    private double latitude;

    private double longitude;

    /**
     * Parceled as 1 for true and 0 for false.
     */
    private boolean useLatLong;

    public BCAddress() {
    }

    /**
     * Each read must match writeToParcel field for field. A new field has to be added at the same
     * place in both, or every later field is read from the wrong bytes.
     */
    private BCAddress(Parcel parcel) {
        this.streetLine1 = parcel.readString();
        this.streetLine2 = parcel.readString();
        this.cityName = parcel.readString();
        this.stateAbbrev = parcel.readString();
        this.postalCode = parcel.readString();
        this.countryName = parcel.readString();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        // Any non-zero int reads as true.
        this.useLatLong = parcel.readInt() != 0;
    }

    public String getStreetLine1() {
        return streetLine1;
    }

    public void setStreetLine1(String streetLine1) {
        this.streetLine1 = streetLine1;
    }

    public String getStreetLine2() {
        return streetLine2;
    }

    public void setStreetLine2(String streetLine2) {
        this.streetLine2 = streetLine2;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getStateAbbrev() {
        return stateAbbrev;
    }

    public void setStateAbbrev(String stateAbbrev) {
        this.stateAbbrev = stateAbbrev;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean getUseLatLong() {
        return useLatLong;
    }

    public void setUseLatLong(boolean useLatLong) {
        this.useLatLong = useLatLong;
    }

    /**
     * The coordinates as a Location, or null when the address has none (both zero).
     */
    public Location getLocation() {
        // A real point at latitude 0 and longitude 0 also gives null, while latitude 0.0 with
        // longitude 10.0 gives a Location.
        if (latitude == 0 && longitude == 0) {
            return null;
        }
        // The provider string only labels the Location; the fix's time, accuracy and altitude are
        // left unset.
        Location location = new Location("BCAddress");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * The Parcelable framework looks up this field to rebuild addresses from a Parcel.
     */
    public static final Parcelable.Creator<BCAddress> CREATOR = new Parcelable.Creator<BCAddress>() {
        public BCAddress createFromParcel(Parcel in) {
            return new BCAddress(in);
        }

        public BCAddress[] newArray(int size) {
            return new BCAddress[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Flags are ignored, and the write order is the one the Parcel constructor reads.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(streetLine1);
        dest.writeString(streetLine2);
        dest.writeString(cityName);
        dest.writeString(stateAbbrev);
        dest.writeString(postalCode);
        dest.writeString(countryName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(useLatLong ? 1 : 0);
    }
}
