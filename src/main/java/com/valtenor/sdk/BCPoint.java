package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable version of the point.
 */
@SuppressWarnings("unused")
public class BCPoint implements Parcelable {
    //======================================================================================
    // Getters & Setters
    //======================================================================================
    /**
     * The x-coordinate of the point
     * @return x-coordinate
     */
    public Double getX() {
        return x;
    }

    /**
     * The x-coordinate of the point
     * @param x x-coordinate
     */
    public void setX(Double x) {
        this.x = x;
    }

    /**
     * The y-coordinate of the point
     * @return y-coordinate
     */
    public Double getY() {
        return y;
    }

    /**
     * The y-coordinate of the point
     * @param y y-coordinate
     */
    public void setY(Double y) {
        this.y = y;
    }

    /**
     * Constructs a point at x = 0.0 y = 0.0
     */
    public BCPoint() {
        super();
        x = 0D;
        y = 0D;
    }

    /**
     * Constructs a point
     * @param point a point to copy
     */
    public BCPoint(BCPoint point) {
        // Copies the boxed coordinates; a null point throws.
        super();
        this.x = point.getX();
        this.y = point.getY();
    }

    /**
     * Constructs a point
     * @param x x-coordinate
     * @param y y-coordinate
     */
    public BCPoint(Double x, Double y) {
        super();
        this.x = x;
        this.y = y;
    }

    /**
     * Creates a new instance of the point
     * @return a new point with same values
     */
    public BCPoint copy() {
        return new BCPoint(x, y);
    }

    /**
     * Sets the values of this point to the given values
     * @param x x-coordinate
     * @param y y-coordinate
     */
    public void set(Double x, Double y) {
        this.x = x;
        this.y = y;
    }
    //======================================================================================
    // Variables
    //======================================================================================
    private Double x;
    private Double y;

    /**
     * Hash and equality use Double.equals, so 0.0 and -0.0 differ and NaN equals NaN.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((x == null) ? 0 : x.hashCode());
        result = prime * result + ((y == null) ? 0 : y.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCPoint other = (BCPoint) obj;
        if (x == null) {
            if (other.x != null) {
                return false;
            }
        } else if (!x.equals(other.x)) {
            return false;
        }
        if (y == null) {
            if (other.y != null)
                return false;
        } else if (!y.equals(other.y))
            return false;
        return true;
    }

    //======================================================================================
    // Parcelable
    //======================================================================================
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeDouble unboxes, so a null x or y throws here even though the setters and constructors
     * accept null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
    }

    public static final Creator<BCPoint> CREATOR = new Creator<BCPoint>() {
        public BCPoint createPoint(Parcel in) {
            return new BCPoint(in);
        }

        public BCPoint[] createPointArray(int size) {
            return new BCPoint[size];
        }

        @Override
        public BCPoint createFromParcel(Parcel source) {
            return createPoint(source);
        }

        @Override
        public BCPoint[] newArray(int size) {
            return createPointArray(size);
        }
    };

    /**
     * Reads x then y, the order writeToParcel wrote them; results are never null.
     */
    private BCPoint(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
    }
}
