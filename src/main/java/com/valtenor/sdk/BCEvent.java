/*
 * Records one event as a set of nullable fields with plain getters and setters, and carries it
 * between Android components as a Parcelable. Two static helpers look up stored events by passing
 * a selection string and its arguments to the LocalStorageManager obtained from ServiceLocator.
 * One returns the list and the other only its size. writeToParcel and the private Parcel
 * constructor are a pair that must write and read the same fields in the same order with matching
 * encodings. Dates travel as epoch milliseconds and the two background flags as 0 or 1.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * Used to describe an event that was caused by certain actions triggered by the sdk
 */
@SuppressWarnings({"unused", "deprecation"})
public class BCEvent implements Parcelable {
    // Every field is a reference type, so a value never set reads as null. Only the two background
    // flags lose that null after a trip through a Parcel.
    private String id;
    private String eventIdentifier;
    private String eventName;
    private String deviceUUID;
    private String sessionUUID;
    private String customDeviceIdentifier;
    private String siteID;
    private String siteName;
    private String beaconID;
    private String beaconName;
    private String categoryID;
    private String categoryName;
    private Date beganAt;
    private Date endedAt;
    private Integer rssi;
    private Double accuracy;
    private String mapID;
    private Double mapX;
    private Double mapY;
    private Boolean beganInBackground;
    private Boolean endedInBackground;
    private String value1;
    private String value2;
    private String value3;
    private Date lastPostedAt;

    /** @see #setEventID(String) */
    public String getEventID() {
        // id is stored separately from eventIdentifier, and the two getters return different
        // fields.
        return id;
    }

    /** @see #getEventID() */
    public void setEventID(String id) {
        this.id = id;
    }

    /** @see #setEventIdentifier(String) */
    public String getEventIdentifier() {
        return eventIdentifier;
    }

    /** @see #getEventIdentifier() */
    public void setEventIdentifier(String eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
    }

    /** @see #setEventName(String)  */
    public String getEventName() {
        return eventName;
    }

    /** @see #getEventName() */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /** @see #setDeviceUUID(String) */
    public String getDeviceUUID() {
        return deviceUUID;
    }

    /** @see #getDeviceUUID() */
    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    /** @see #setSessionUUID(String) */
    public String getSessionUUID() {
        return sessionUUID;
    }

    /** @see #getSessionUUID() */
    public void setSessionUUID(String sessionUUID) {
        this.sessionUUID = sessionUUID;
    }

    /** @see #setCustomDeviceIdentifier(String) */
    public String getCustomDeviceIdentifier() {
        return customDeviceIdentifier;
    }

    /** @see #getCustomDeviceIdentifier() */
    public void setCustomDeviceIdentifier(String customDeviceIdentifier) {
        this.customDeviceIdentifier = customDeviceIdentifier;
    }

    /** @see #setSiteID(String) */
    public String getSiteID() {
        return siteID;
    }

    /** @see #getSiteID() */
    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    /** @see #setSiteName(String) */
    public String getSiteName() {
        return siteName;
    }

    /** @see #getSiteName() */
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    /** @see #setBeaconID(String) */
    public String getBeaconID() {
        return beaconID;
    }

    /** @see #getBeaconID() */
    public void setBeaconID(String beaconID) {
        this.beaconID = beaconID;
    }

    /** @see #setBeaconName(String) */
    public String getBeaconName() {
        return beaconName;
    }

    /** @see #getBeaconName() */
    public void setBeaconName(String beaconName) {
        this.beaconName = beaconName;
    }

    /** @see #setCategoryID(String) */
    public String getCategoryID() {
        return categoryID;
    }

    /** @see #getCategoryID() */
    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    /** @see #setCategoryName(String) */
    public String getCategoryName() {
        return categoryName;
    }

    /** @see #getCategoryName() */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /** @see #setBeganAt(java.util.Date) */
    public Date getBeganAt() {
        return beganAt;
    }

    /** @see #getBeganAt() */
    public void setBeganAt(Date beganAt) {
        this.beganAt = beganAt;
    }

    /** @see #setEndedAt(java.util.Date) */
    public Date getEndedAt() {
        return endedAt;
    }

    /** @see #getEndedAt() */
    public void setEndedAt(Date endedAt) {
        this.endedAt = endedAt;
    }

    /** @see #setRSSI(Integer) */
    public Integer getRSSI() {
        return rssi;
    }

    /** @see #getRSSI() */
    public void setRSSI(Integer rssi) {
        this.rssi = rssi;
    }

    /** @see #setAccuracy(Double) */
    public Double getAccuracy() {
        return accuracy;
    }

    /** @see #getAccuracy() */
    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    /** @see #setMapID(String) */
    public String getMapID() {
        return mapID;
    }

    /** @see #getMapID() */
    public void setMapID(String mapID) {
        this.mapID = mapID;
    }

    /** @see #setMapX(Double) */
    public Double getMapX() {
        return mapX;
    }

    /** @see #getMapX() */
    public void setMapX(Double mapX) {
        this.mapX = mapX;
    }

    /** @see #setMapY(Double) */
    public Double getMapY() {
        return mapY;
    }

    /** @see #getMapY() */
    public void setMapY(Double mapY) {
        this.mapY = mapY;
    }

    /** @see #setBeganInBackground(Boolean) */
    public Boolean getBeganInBackground() {
        return beganInBackground;
    }

    /** @see #getBeganInBackground() */
    public void setBeganInBackground(Boolean beganInBackground) {
        this.beganInBackground = beganInBackground;
    }

    /** @see #setEndedInBackground(Boolean) */
    public Boolean getEndedInBackground() {
        return endedInBackground;
    }

    /** @see #getEndedInBackground() */
    public void setEndedInBackground(Boolean endedInBackground) {
        this.endedInBackground = endedInBackground;
    }

    /** @see #setValue1(String) */
    public String getValue1() {
        return value1;
    }

    /** @see #getValue1() */
    public void setValue1(String value1) {
        this.value1 = value1;
    }

    /** @see #setValue2(String) */
    public String getValue2() {
        return value2;
    }

    /** @see #getValue2() */
    public void setValue2(String value2) {
        this.value2 = value2;
    }

    /** @see #setValue3(String) */
    public String getValue3() {
        return value3;
    }

    /** @see #getValue3() */
    public void setValue3(String value3) {
        this.value3 = value3;
    }

    /** @see #setLastPostedAt(java.util.Date) */
    public Date getLastPostedAt() {
        return lastPostedAt;
    }

    /** @see #getLastPostedAt()  */
    public void setLastPostedAt(Date lastPostedAt) {
        this.lastPostedAt = lastPostedAt;
    }

    // Creates an event with every field null; values are filled in through the setters.
    public BCEvent() {
    }

    /**
     * Returns the stored events that match the given selection.
     * @param selection The selection to add to the query
     * @param selectionArgs The selectionArgs to add to the query
     * @return A list of events that was returned from the query
     */
    public static List<BCEvent> getStoredEventsForSelection(String selection, String[] selectionArgs) {
        // The selection and arguments pass through unchanged. How they are matched, and what a
        // null selection returns, is decided by getEvents.
        LocalStorageManager localStorage = ServiceLocator.getInstance().getLocalStorageManager();
        return localStorage.getEvents(selection, selectionArgs);
    }

    /**
     * Returns the number of stored events that match the given selection.
     * @param selection The selection to add to the query
     * @param selectionArgs The selectionArgs to add to the query
     * @return A count of events that was returned from the query
     */
    public static int getNumberOfVisitsForSelection(String selection, String[] selectionArgs) {
        // Counts by loading every matching event and taking the list size, so the work grows with
        // the number of matches. It relies on getStoredEventsForSelection returning a non-null
        // list.
        return getStoredEventsForSelection(selection, selectionArgs).size();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is a contract with the private constructor below. Adding, removing or
        // reordering a field here without the same change there shifts every later read.
        out.writeString(id);
        out.writeString(eventIdentifier);
        out.writeString(eventName);
        out.writeString(deviceUUID);
        out.writeString(sessionUUID);
        out.writeString(customDeviceIdentifier);
        out.writeString(siteID);
        out.writeString(siteName);
        out.writeString(beaconID);
        out.writeString(beaconName);
        out.writeString(categoryID);
        out.writeString(categoryName);
        // Dates are flattened to their millisecond time as a Long. writeValue tags the type, so a
        // null date is written as a null value and read back as null. For example, a beganAt of
        // 1000 ms after the epoch travels as the Long 1000.
        out.writeValue(beganAt == null ? null : beganAt.getTime());
        out.writeValue(endedAt == null ? null : endedAt.getTime());
        // writeValue records the type with each value, which lets the constructor cast back to
        // Integer or Double and keeps null distinct from zero.
        out.writeValue(rssi == null ? null : rssi);
        out.writeValue(accuracy == null ? null : accuracy);
        out.writeString(mapID);
        out.writeValue(mapX == null ? null : mapX);
        out.writeValue(mapY == null ? null : mapY);
        // Booleans are stored as 1 for TRUE and 0 for both FALSE and null, so a null flag comes
        // back as false.
        out.writeInt(Boolean.TRUE.equals(beganInBackground) ? 1 : 0);
        out.writeInt(Boolean.TRUE.equals(endedInBackground) ? 1 : 0);
        out.writeString(value1);
        out.writeString(value2);
        out.writeString(value3);
        // lastPostedAt uses the same Long-or-null encoding as the other two dates.
        out.writeValue(lastPostedAt != null ? lastPostedAt.getTime() : null);
    }

    // CREATOR is the static field Android looks up by name to unparcel this class, so it must stay
    // public, static and named CREATOR.
    public static final Creator<BCEvent> CREATOR = new Creator<BCEvent>() {
        @Override
        public BCEvent createFromParcel(Parcel in) {
            return createEvent(in);
        }

        @Override
        public BCEvent[] newArray(int size) {
            // Returns an array of the requested size whose slots all start as null.
            return createEventArray(size);
        }

        public BCEvent createEvent(Parcel in) {
            return new BCEvent(in);
        }

        public BCEvent[] createEventArray(int size) {
            return new BCEvent[size];
        }
    };

    private BCEvent(Parcel in) {
        // Reads follow exactly the order of writeToParcel, and fields are assigned directly,
        // bypassing the setters.
        this.id = in.readString();
        this.eventIdentifier = in.readString();
        this.eventName = in.readString();
        this.deviceUUID = in.readString();
        this.sessionUUID = in.readString();
        this.customDeviceIdentifier = in.readString();
        this.siteID = in.readString();
        this.siteName = in.readString();
        this.beaconID = in.readString();
        this.beaconName = in.readString();
        this.categoryID = in.readString();
        this.categoryName = in.readString();
        // readValue returns null for a value written as null, so the Date is created only when a
        // time was written; otherwise the field stays null.
        Long beganAtLong = (Long)in.readValue(Long.class.getClassLoader());
        if (beganAtLong != null) {
            this.beganAt = new Date(beganAtLong);
        }
        Long endedAtLong = (Long)in.readValue(Long.class.getClassLoader());
        if (endedAtLong != null) {
            this.endedAt = new Date(endedAtLong);
        }
        // The casts depend on writeToParcel having written an Integer and Doubles at these
        // positions; a type mismatch would throw ClassCastException.
        this.rssi = (Integer)in.readValue(Integer.class.getClassLoader());
        this.accuracy = (Double)in.readValue(Double.class.getClassLoader());
        this.mapID = in.readString();
        this.mapX = (Double)in.readValue(Integer.class.getClassLoader());
        this.mapY = (Double)in.readValue(Double.class.getClassLoader());
        // Any int other than 1 reads as false. For example, a flag that was null when written was
        // stored as 0 and is restored as Boolean.FALSE.
        this.beganInBackground = in.readInt() == 1;
        this.endedInBackground = in.readInt() == 1;
        this.value1 = in.readString();
        this.value2 = in.readString();
        this.value3 = in.readString();
        // This matches the last value written, so the object consumes exactly what writeToParcel
        // produced.
        Long lastPostedAtLong = (Long)in.readValue(Long.class.getClassLoader());
        if (lastPostedAtLong != null) {
            this.lastPostedAt = new Date(lastPostedAtLong);
        }
    }
}
