package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Container for optimization reports on user attendance at site and environment levels.
 */
public class BCInsights implements Parcelable {
    /**
     * This enum specifies which type of insights report you want.
     */
    public enum BCInsightsPeriod {
        /**
         * :BC_INSIGHTS_PERIOD_DAY: requests a daily insights report
         */
        BC_INSIGHTS_PERIOD_DAY("Day", 0),
        /**
         * :BC_INSIGHTS_PERIOD_WEEK: requests a weekly insights report
         */
        BC_INSIGHTS_PERIOD_WEEK("Week", 1),
        /**
         * :BC_INSIGHTS_PERIOD_MONTH: requests a monthly insights report
         */
        BC_INSIGHTS_PERIOD_MONTH("Month", 2),
        /**
         * :BC_INSIGHTS_PERIOD_YEAR: requests a yearly insights report
         */
        BC_INSIGHTS_PERIOD_YEAR("Year", 3);

        /**
         * getDisplayName returns this label; getOrder returns the numeric value from 0 (Day) to 3
         * (Year).
         */
        private String mDisplayName;
        private int mValue;

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getOrder() {
            return mValue;
        }

        BCInsightsPeriod(String displayName, int value) {
            this.mDisplayName = displayName;
            this.mValue = value;
        }
    }


    /**
     * The end date of the insights report
     */
    private Date endDate;

    /**
     * Specifies how often the insights report is generated (eg. weekly)
     */
    private BCInsightsPeriod period;

    /**
     * The duration of the visit to the site.
     */
    private long duration;

    /**
     * The total number of visits to the site.
     */
    private int totalNumOfVisits;

    /**
     * The total number of unique visitors to the site.
     */
    private int totalNumOfVisitors;

    /**
     * The total number of new visitors to the site in the last time period.
     */
    private int totalNumOfNewVisitors;

    /**
     * The total number of returning to site in the last time period.
     */
    private int totalNumOfReturningVisitors;

    /**
     * The total amount of time that all users have spent at the site.
     */
    private double totalDurationOfVisits;

    /**
     * The average amount of time that all users have spent at the site.
     */
    private double averageDurationOfVisits;

    private BCPeriodicInsights[] insights;


    /**
     * @return The end date of the insights report
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }


    /**
     * @return Specifies how often the insights report is generated (eg. weekly)
     */
    public BCInsightsPeriod getPeriod() {
        return period;
    }

    public void setPeriod(BCInsightsPeriod period) {
        this.period = period;
    }


    /**
     * @return The duration of the visit to the site.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getTotalNumOfVisits() {
        return totalNumOfVisits;
    }

    public void setTotalNumOfVisits(int totalNumOfVisits) {
        this.totalNumOfVisits = totalNumOfVisits;
    }

    public int getTotalNumOfVisitors() {
        return totalNumOfVisitors;
    }

    public void setTotalNumOfVisitors(int totalNumOfVisitors) {
        this.totalNumOfVisitors = totalNumOfVisitors;
    }

    public int getTotalNumOfNewVisitors() {
        return totalNumOfNewVisitors;
    }

    public void setTotalNumOfNewVisitors(int totalNumOfNewVisitors) {
        this.totalNumOfNewVisitors = totalNumOfNewVisitors;
    }

    public int getTotalNumOfReturningVisitors() {
        return totalNumOfReturningVisitors;
    }

    public void setTotalNumOfReturningVisitors(int totalNumOfReturningVisitors) {
        this.totalNumOfReturningVisitors = totalNumOfReturningVisitors;
    }

    public double getTotalDurationOfVisits() {
        return totalDurationOfVisits;
    }

    public void setTotalDurationOfVisits(double totalDurationOfVisits) {
        this.totalDurationOfVisits = totalDurationOfVisits;
    }

    public double getAverageDurationOfVisits() {
        return averageDurationOfVisits;
    }

    public void setAverageDurationOfVisits(double averageDurationOfVisits) {
        this.averageDurationOfVisits = averageDurationOfVisits;
    }

    public BCPeriodicInsights[] getPeriodicInsights() {
        return insights;
    }

    public void setPeriodicInsights(BCPeriodicInsights[] insights) {
        this.insights = insights;
    }

    public BCInsights() {}


    /**
     * The period's length in hours: DAY 24, WEEK 168 (24 * 7), MONTH 720 (24 * 30) and YEAR 8760
     * (24 * 365).
     */
    public static long getPeriodAsInt(BCInsightsPeriod period) {
        long duration = 24;
        if (period != BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY) {
            if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK) {
                duration = 24 * 7;
            } else if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH) {
                duration = 24 * 30;
            } else if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_YEAR) {
                duration = 24 * 365;
            }
        }

        return duration;
    }


    /**
     * This raw Creator builds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<BCInsights> CREATOR = new Parcelable.Creator() {
        public BCInsights createFromParcel(Parcel in) {
            return new BCInsights(in);
        }

        public BCInsights[] newArray(int size) {
            return new BCInsights[size];
        }
    };


    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the read order in BCInsights(Parcel); any change to one needs
     * the same change to the other.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue accepts null, so a missing end date is read back as a null Long and endDate
        // stays null.
        dest.writeValue(endDate == null ? null : endDate.getTime());
        // The enum is written as a Serializable and restored by readSerializable.
        dest.writeSerializable(period);
        dest.writeLong(duration);
        dest.writeInt(totalNumOfVisits);
        dest.writeInt(totalNumOfVisitors);
        dest.writeInt(totalNumOfNewVisitors);
        dest.writeInt(totalNumOfReturningVisitors);
        dest.writeDouble(totalDurationOfVisits);
        dest.writeDouble(averageDurationOfVisits);
        // A null array is written as such, and createTypedArray returns null for it.
        dest.writeTypedArray(insights, flags);
    }

    protected BCInsights(Parcel in) {
        Long time = (Long) in.readValue(Long.class.getClassLoader());
        // A null end date in the parcel leaves endDate null instead of creating a Date.
        if (time != null) {
            endDate = new Date(time);
        }
        period = (BCInsightsPeriod) in.readSerializable();
        duration = in.readLong();
        totalNumOfVisits = in.readInt();
        totalNumOfVisitors = in.readInt();
        totalNumOfNewVisitors = in.readInt();
        totalNumOfReturningVisitors = in.readInt();
        totalDurationOfVisits = in.readDouble();
        averageDurationOfVisits = in.readDouble();
        insights = in.createTypedArray(BCPeriodicInsights.CREATOR);
    }

}
