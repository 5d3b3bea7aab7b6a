/*
 * Holds a single point on a floor map: its own id, the owning map's id and name, a pixel position,
 * and a last-modified date. It can be copied and parcelled. Equality and hashing rely on the id
 * alone. writeToParcel and the private Parcel constructor share a field order that differs from
 * the declaration order, so the two must be changed together.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 ValteNor MapPoint.
 */
@SuppressWarnings("unused")
public class BCMapPoint implements Parcelable {

    /**
     Unique uuid to identify the MapPoint.
     */
    public String getMapPointID() {
        return id;
    }
    public void setMapPointID(String mapPointID) {
        this.id = mapPointID;
    }
    /**
     * Sole field read by equals and hashCode.
     */
    private String id;

    /**
     Unique uuid to identify the floor Map.
     */
    public String getMapID() {
        return mapID;
    }
    public void setMapID(String mapID) {
        this.mapID = mapID;
    }
    private String mapID;

    /**
     BCPoint containg pixel location on the floor Map.
     */
    public BCPoint getPoint() {
        return point;
    }
    public void setPoint(BCPoint point) {
        this.point = point;
    }
    private BCPoint point;

    /**
     Date this MapPoint was last modified.
     */
    public Date getModifiedAt() {
       return modifiedAt;
    }
    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }
    private Date modifiedAt;

    /**
     Name of map that this MapPoint belongs to.
     */
    public String getMapName() {
        return mapName;
    }
    public void setMapName(String mapName) {
        this.mapName = mapName;
    }
    private String mapName;

    /**
     Create a new MapPoint.
     */
    public BCMapPoint() {
    }

    /**
     * Create a copy of BCMapPoint.
     * @return Copy of the MapPoint
     */
    public BCMapPoint copy() {
        // The copy gets its own BCPoint through BCPoint.copy, but it shares the same Date and
        // String references. The point must be non-null, because copy is called on it directly.
        BCMapPoint localMapPoint =  new BCMapPoint();
        localMapPoint.setMapPointID(id);
        localMapPoint.setMapID(mapID);
        localMapPoint.setPoint(this.getPoint().copy());
        localMapPoint.setModifiedAt(modifiedAt);
        localMapPoint.setMapName(mapName);
        return localMapPoint;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null id hashes to 31, and any other id to 31 plus its string hash.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }
    @Override public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        BCMapPoint other = (BCMapPoint) obj;
        // Two null ids are equal. A null id against a non-null one is not.
        if (id == null) {
            if (other.id != null) { return false; }
        } else if (!id.equals(other.id)) {return false; }
        return true;
    }

    @Override public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order: id, mapID, mapName, point, modifiedAt. The constructor below must read back in
        // this order.
        out.writeString(id);
        out.writeString(mapID);
        out.writeString(mapName);
        out.writeParcelable(point, flags);
        // Writes epoch milliseconds as a boxed Long, or null when there is no date.
        out.writeValue(modifiedAt == null ? null : modifiedAt.getTime());
    }
    public static final Parcelable.Creator<BCMapPoint> CREATOR = new Creator<BCMapPoint>() {
        @Override public BCMapPoint createFromParcel(Parcel parcel) { return new BCMapPoint(parcel); }
        @Override public BCMapPoint[] newArray(int size) { return new BCMapPoint[size]; }
    };
    private BCMapPoint(Parcel in) {
        id = in.readString();
        mapID = in.readString();
        mapName = in.readString();
        // BCPoint's class loader lets the nested parcelable be rebuilt.
        point = in.readParcelable(BCPoint.class.getClassLoader());
        Long timestampMilliseconds = (Long) in.readValue(Long.class.getClassLoader());
        // A null read leaves modifiedAt null.
        if (timestampMilliseconds != null) {
            modifiedAt = new Date(timestampMilliseconds);
        }
    }

}
