package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * This class holds insights values for a period of time
 */
public class BCPeriodicInsights implements Parcelable {
    //======================================================================================
    // Getters & Setters
    //======================================================================================

    /**
     * The date
     * @return date
     */
    public Date getDate() {
        return date;
    }

    /**
     * The date
     * @param date date
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The number of visits for a given date
     * @return number of visits
     */
    public int getNumberOfVisits() {
        return numberOfVisits;
    }

    /**
     * The number of visits for a given date
     * @param numberOfVisits number of visits
     */
    public void setNumberOfVisits(int numberOfVisits) {
        this.numberOfVisits = numberOfVisits;
    }

    /**
     * The number of visitors for a given date
     * @return number of visitors
     */
    public int getNumberOfVisitors() {
        return numberOfVisitors;
    }

    /**
     * The number of visitors for a given date
     * @param numberOfVisitors number of visitors
     */
    public void setNumberOfVisitors(int numberOfVisitors) {
        this.numberOfVisitors = numberOfVisitors;
    }

    /**
     * The number of new visitors for a given date
     * @return number of new visitors
     */
    public int getNumberOfNewVisitors() {
        return numberOfNewVisitors;
    }

    /**
     * The number of new visitors for a given date
     * @param numberOfNewVisitors number of new visitors
     */
    public void setNumberOfNewVisitors(int numberOfNewVisitors) {
        this.numberOfNewVisitors = numberOfNewVisitors;
    }

    /**
     * The number of returning visitors for a given date
     * @return number of returning visitors
     */
    public int getNumberOfReturningVisitors() {
        return numberOfReturningVisitors;
    }

    /**
     * The number of returning visitors for a given date
     * @param numberOfReturningVisitors number of returning visitors
     */
    public void setNumberOfReturningVisitors(int numberOfReturningVisitors) {
        this.numberOfReturningVisitors = numberOfReturningVisitors;
    }

    /**
     * The average duration of visits for a given date
     * @return average duration of visits
     */
    public double getAverageDurationOfVisits() {
        return averageDurationOfVisits;
    }

    /**
     * The average duration of visits for a given date
     * @param averageDurationOfVisits average duration of visits
     */
    public void setAverageDurationOfVisits(double averageDurationOfVisits) {
        this.averageDurationOfVisits = averageDurationOfVisits;
    }

    /**
     * The minimum duration of visits for a given date
     * @return minimum duration of visits
     */
    public double getMinDurationOfVisits() {
        return minDurationOfVisits;
    }

    /**
     * The minimum duration of visits for a given date
     * @param minDurationOfVisits minimum duration of visits
     */
    public void setMinDurationOfVisits(double minDurationOfVisits) {
        this.minDurationOfVisits = minDurationOfVisits;
    }

    /**
     * The maximum duration of visits for a given date
     * @return the maximum duration of visits
     */
    public double getMaxDurationOfVisits() {
        return maxDurationOfVisits;
    }

    /**
     * The maximum duration of visits for a given date
     * @param maxDurationOfVisits the maximum duration of visits
     */
    public void setMaxDurationOfVisits(double maxDurationOfVisits) {
        this.maxDurationOfVisits = maxDurationOfVisits;
    }

    /**
     * The cumulative duration of all visits for a given date
     * @return the cumulative duration of all visits
     */
    public double getCumulativeDurationOfVisits() {
        return cumulativeDurationOfVisits;
    }

    /**
     * The cumulative duration of all visits for a given date
     * @param cumulativeDurationOfVisits the cumulative duration of all visits
     */
    public void setCumulativeDurationOfVisits(double cumulativeDurationOfVisits) {
        this.cumulativeDurationOfVisits = cumulativeDurationOfVisits;
    }

    /**
     * Constructs an BCPeriodicInsights object
     */
    public BCPeriodicInsights() {
        super();
    }
    //======================================================================================
    // Varaibles
    //======================================================================================
    private Date date;
    /**
     * Counts default to 0 when never set, so an unset count and a real zero look the same.
     */
    private int numberOfVisits;
    private int numberOfVisitors;
    private int numberOfNewVisitors;
    private int numberOfReturningVisitors;
    /**
     * The duration fields are doubles with no unit fixed by this class; average, min, max and
     * cumulative are stored independently and nothing here keeps them consistent with each other
     * or with numberOfVisits.
     */
    private double averageDurationOfVisits;
    private double minDurationOfVisits;
    private double maxDurationOfVisits;
    private double cumulativeDurationOfVisits;

    //======================================================================================
    // Parcelable
    //======================================================================================
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in a fixed order that the private Parcel constructor reads back one for
     * one; adding, removing or reordering a field here must be mirrored there or every later value
     * is read from the wrong offset.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The date is written as a nullable boxed Long so a missing date survives the round trip;
        // the Parcel constructor reads it back with readValue in the same position.
        dest.writeValue((date == null) ? null : date.getTime());
        dest.writeInt(numberOfVisits);
        dest.writeInt(numberOfVisitors);
        dest.writeInt(numberOfNewVisitors);
        dest.writeInt(numberOfReturningVisitors);
        dest.writeDouble(averageDurationOfVisits);
        dest.writeDouble(minDurationOfVisits);
        dest.writeDouble(maxDurationOfVisits);
        dest.writeDouble(cumulativeDurationOfVisits);
    }

    /**
     * createInsights and createInsightsArray only forward to the constructor and array allocation;
     * the framework calls createFromParcel and newArray.
     */
    public static final Creator<BCPeriodicInsights> CREATOR = new Creator<BCPeriodicInsights>() {
        public BCPeriodicInsights createInsights(Parcel in) {
            return new BCPeriodicInsights(in);
        }

        public BCPeriodicInsights[] createInsightsArray(int size) {
            return new BCPeriodicInsights[size];
        }

        @Override
        public BCPeriodicInsights createFromParcel(Parcel source) {
            return createInsights(source);
        }

        @Override
        public BCPeriodicInsights[] newArray(int size) {
            return createInsightsArray(size);
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A null date stays null because
     * the Long is only turned into a Date when present.
     */
    private BCPeriodicInsights(Parcel in) {
        Long dateLong = (Long) in.readValue(Long.class.getClassLoader());
        if (dateLong != null) {
            date = new Date(dateLong);
        }
        numberOfVisits = in.readInt();
        numberOfVisitors = in.readInt();
        numberOfNewVisitors = in.readInt();
        numberOfReturningVisitors = in.readInt();
        averageDurationOfVisits = in.readDouble();
        minDurationOfVisits = in.readDouble();
        maxDurationOfVisits = in.readDouble();
        cumulativeDurationOfVisits = in.readDouble();
    }
}
