/*
 * Holds the data for one floor map: identifiers, name, image resource, creation details, map-point
 * count, and scale and scale-marker values. It can be sent through Android Parcels. Equality and
 * hashing depend only on the id, so maps with the same id match in sets and maps even when their
 * other fields differ. writeToParcel and the private Parcel constructor must handle fields in the
 * same order, and CREATOR links unparcelling to that constructor.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 ValteNor floor Map.
 */
@SuppressWarnings("unused")
public class BCMap implements Parcelable {

    /**
     Unique uuid to identify the floor Map.
     */
    public  String getMapID() {
        return id;
    }
    public  void setMapID(String mapID) {
        this.id = mapID;
    }
    /**
     * Only this field is used by equals and hashCode. Changing it while the object sits in a
     * hash-based collection leaves it filed under its old hash.
     */
    private String id;

    /**
     Name of the floor Map.
     */
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    private String name;

    /**
     Unique UUID to identify a location Site.
     */
    public String getSiteID() {
        return siteID;
    }
    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }
    private String siteID;

    /**
     BCResource for the original Map image.
     */
    public BCResource getMapResource() {
        return mapResource;
    }
    public void setMapResource(BCResource mapResource) {
        this.mapResource = mapResource;
    }
    private BCResource mapResource;

    /**
     Date this Map was created.
     */
    public Date getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    private Date createdAt;

    /**
     User that created this Map.
     */
    public String getCreatedBy() {
        return createdBy;
    }
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
    private String createdBy;

    /**
     Number of MapPoints assigned to this Map.
     */
    public int getMapPointCount() {
        return mapPointCount;
    }
    public void setMapPointCount(int mapPointCount) {
        this.mapPointCount = mapPointCount;
    }
    private int mapPointCount;

    /**
     Scale value along the X axis, in map pixels.
     */
    public Double getScaleX() {
        return scaleX;
    }
    public void setScaleX(Double scaleX) {
        this.scaleX = scaleX;
    }
    /**
     * Boxed Double, so every scale and marker value can be null for "not set". writeValue carries
     * that null through the parcel.
     */
    private Double scaleX;

    /**
     Scale value along the Y axis, in map pixels.
     */
    public Double getScaleY() {
        return scaleY;
    }
    public void setScaleY(Double scaleY) {
        this.scaleY = scaleY;
    }
    private Double scaleY;

    /**
     X pixel coordinate of the start of a scale marker.
     */
    public Double getScaleMarkerAx() {
        return scaleMarkerAx;
    }
    public void setScaleMarkerAx(Double scaleMarkerAx) {
        this.scaleMarkerAx = scaleMarkerAx;
    }
    private Double scaleMarkerAx;

    /**
     Y pixel coordinate of the start of a scale marker.
     */
    public Double getScaleMarkerAy() {
        return scaleMarkerAy;
    }
    public void setScaleMarkerAy(Double scaleMarkerAy) {
        this.scaleMarkerAy = scaleMarkerAy;
    }
    private Double scaleMarkerAy;

    /**
     X pixel coordinate of the end of a scale marker.
     */
    public Double getScaleMarkerBx() {
        return scaleMarkerBx;
    }
    public void setScaleMarkerBx(Double scaleMarkerBx) {
        this.scaleMarkerBx = scaleMarkerBx;
    }
    private Double scaleMarkerBx;

    /**
     Y pixel coordinate of the end of a scale marker.
     */
    public Double getScaleMarkerBy() {
        return scaleMarkerBy;
    }
    public void setScaleMarkerBy(Double scaleMarkerBy) {
        this.scaleMarkerBy = scaleMarkerBy;
    }
    private Double scaleMarkerBy;

    /**
     Create a new empty Map
     */
    public BCMap() {
        // A new map starts with zero map points, and every object field stays null until set.
        mapPointCount = 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Two maps with null ids count as equal. A null id never equals a non-null one.
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        BCMap other = (BCMap) obj;
        if (id == null) {
            if (other.id != null) { return false; }
        } else if (!id.equals(other.id)) {return false; }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With a null id the result is 31 * 1 + 0 = 31. Otherwise it is 31 plus the id's string
        // hash.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order: id, name, siteID, mapResource, createdAt, createdBy, mapPointCount, then
        // the six Double values. The Parcel constructor reads back in exactly this order.
        out.writeString(id);
        out.writeString(name);
        out.writeString(siteID);
        out.writeParcelable(mapResource, flags);
        // The date goes out as a boxed Long of epoch milliseconds, or as null, so the reader can
        // tell an unset date from epoch zero.
        out.writeValue(createdAt == null ? null : createdAt.getTime());
        out.writeString(createdBy);
        // Written as a plain int because the field is primitive and never null.
        out.writeInt(mapPointCount);
        out.writeValue(scaleX);
        out.writeValue(scaleY);
        out.writeValue(scaleMarkerAx);
        out.writeValue(scaleMarkerAy);
        out.writeValue(scaleMarkerBx);
        out.writeValue(scaleMarkerBy);
    }

    public static final Parcelable.Creator<BCMap> CREATOR = new Creator<BCMap>() {
        @Override public BCMap createFromParcel(Parcel parcel) { return new BCMap(parcel); }
        @Override public BCMap[] newArray(int size) { return new BCMap[size]; }
    };

    private BCMap(Parcel in) {
        id = in.readString();
        name = in.readString();
        siteID = in.readString();
        // Uses BCResource's class loader so the parcel can rebuild the nested resource object.
        mapResource = in.readParcelable(BCResource.class.getClassLoader());
        Long timestampMilliseconds = (Long) in.readValue(Long.class.getClassLoader());
        // A null timestamp leaves createdAt null rather than creating a Date.
        if (timestampMilliseconds != null) {
            createdAt = new Date(timestampMilliseconds);
        }
        createdBy = in.readString();
        mapPointCount = in.readInt();
        // Each cast matches a Double written by writeValue. A null written there comes back as
        // null.
        scaleX = (Double) in.readValue(Double.class.getClassLoader());
        scaleY = (Double) in.readValue(Double.class.getClassLoader());
        scaleMarkerAx = (Double) in.readValue(Double.class.getClassLoader());
        scaleMarkerAy = (Double) in.readValue(Double.class.getClassLoader());
        scaleMarkerBx = (Double) in.readValue(Double.class.getClassLoader());
        scaleMarkerBy = (Double) in.readValue(Double.class.getClassLoader());
    }

}
