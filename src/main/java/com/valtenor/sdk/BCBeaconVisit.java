/*
 * Holds the record of one visit to one beacon: identifiers of the beacon, device and session,
 * begin and end times with signal strengths, a closest-approach time, proximity-zone entry and
 * exit, status codes and background flags. Most members are plain accessors. getCProx and setCProx
 * translate between the proximity enum and the stored integer code. Two visits are equal exactly
 * when their beaconVisitID strings match, and hashCode agrees with that. The object moves as a
 * Parcel, with writeToParcel and the private Parcel constructor handling the same fields in the
 * same order, and stored visits are read through the service locator's local storage manager.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class BCBeaconVisit implements Parcelable
{
	/**
	 * Sole identity of a visit, since equals and hashCode compare only this value. Two visits with
	 * the same ID but different times are therefore the same entry in sets and maps.
	 */
	private String beaconVisitID;
	private String SDKVersion;
	private String firmwareVersion;
	private String proximityUUID;
	private String bluetoothAddress;
	private Integer major;
	private Integer minor;
	private String version;
	private String serialNumber;
	private String siteID;
	private String deviceUUID;
	private String sessionUUID;
	private Date beganAt;
	private Integer rssiWhenVisitBegan;
	private Date endedAt;
	private Integer rssiWhenVisitEnded;
	private Integer batteryLevel;
	/**
	 * Primitive, so an unset location reads as 0.0 rather than null; setLocation leaves both
	 * coordinates unchanged when given null.
	 */
	private double latitude;
	private double longitude;
	private Date deviceWasClosestAt;
	/**
	 * Nullable Double, unlike the primitive coordinates; it is parcelled with writeValue, so a
	 * null is preserved.
	 */
	private Double cDist;
	private Integer rssiWhenDeviceWasClosest;
	private Date enteredCProxAt;
	private Integer rssiWhenCProxEntered;
	private Date exitedCProxAt;
	private Integer rssiWhenCProxExited;
	/**
	 * Integer code for the proximity zone, 0 to 3 when written through setCProx; getCProx reads it
	 * back as the enum.
	 */
	private Integer cProxID;
	private Integer verificationStatusID;
	private Date lastRangedAt;
	private Date lastPostedAt;
	/**
	 * Primitive booleans, so a new visit starts with all three flags false.
	 */
	private boolean beganInBackground;
	private boolean endedInBackground;
	private Integer beaconModeID;
	private boolean currentlyVisiting;

	public String getBeaconVisitID()
	{
		return beaconVisitID;
	}

	public void setBeaconVisitID(String beaconVisitID)
	{
		this.beaconVisitID = beaconVisitID;
	}

	public String getSDKVersion()
	{
		return SDKVersion;
	}

	public void setSDKVersion(String sDKVersion)
	{
		SDKVersion = sDKVersion;
	}

	public String getFirmwareVersion()
	{
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion)
	{
		this.firmwareVersion = firmwareVersion;
	}

	public String getProximityUUIDString()
	{
		return proximityUUID;
	}

	public void setProximityUUIDString(String proximityUUID)
	{
		this.proximityUUID = proximityUUID;
	}

	public String getBluetoothAddress()
	{
		return bluetoothAddress;
	}

	public void setBluetoothAddress(String bluetoothAddress)
	{
		this.bluetoothAddress = bluetoothAddress;
	}

	public Integer getMajor()
	{
		return major;
	}

	public void setMajor(Integer major)
	{
		this.major = major;
	}

	public Integer getMinor()
	{
		return minor;
	}

	public void setMinor(Integer minor)
	{
		this.minor = minor;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getSiteID()
	{
		return siteID;
	}

	public void setSiteID(String siteID)
	{
		this.siteID = siteID;
	}

	public String getDeviceUUID()
	{
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID)
	{
		this.deviceUUID = deviceUUID;
	}

	public String getSessionUUID()
	{
		return sessionUUID;
	}

	public void setSessionUUID(String sessionUUID)
	{
		this.sessionUUID = sessionUUID;
	}

	public Date getBeganAt()
	{
		return beganAt;
	}

	public void setBeganAt(Date beganAt)
	{
		this.beganAt = beganAt;
	}

	public Integer getRSSIWhenVisitBegan()
	{
		return rssiWhenVisitBegan;
	}

	public void setRSSIWhenVisitBegan(Integer rssiWhenVisitBegan)
	{
		this.rssiWhenVisitBegan = rssiWhenVisitBegan;
	}

	public Date getEndedAt()
	{
		return endedAt;
	}

	public void setEndedAt(Date endedAt)
	{
		this.endedAt = endedAt;
	}

	public Integer getRSSIWhenVisitEnded()
	{
		return rssiWhenVisitEnded;
	}

	public void setRSSIWhenVisitEnded(Integer rssiWhenVisitEnded)
	{
		this.rssiWhenVisitEnded = rssiWhenVisitEnded;
	}

	public Integer getBatteryLevel()
	{
		return batteryLevel;
	}

	public void setBatteryLevel(Integer batteryLevel)
	{
		this.batteryLevel = batteryLevel;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public Date getDeviceWasClosestAt()
	{
		return deviceWasClosestAt;
	}

	public void setDeviceWasClosestAt(Date deviceWasClosestAt)
	{
		this.deviceWasClosestAt = deviceWasClosestAt;
	}

	public Double getCDist()
	{
		return cDist;
	}

	public void setCDist(Double cDist)
	{
		this.cDist = cDist;
	}

	public Integer getRSSIWhenDeviceWasClosest()
	{
		return rssiWhenDeviceWasClosest;
	}

	public void setRSSIWhenDeviceWasClosest(Integer rssiWhenDeviceWasClosest)
	{
		this.rssiWhenDeviceWasClosest = rssiWhenDeviceWasClosest;
	}

	public Date getEnteredCProxAt()
	{
		return enteredCProxAt;
	}

	public void setEnteredCProxAt(Date enteredCProxAt)
	{
		this.enteredCProxAt = enteredCProxAt;
	}

	public Integer getRSSIWhenCProxEntered()
	{
		return rssiWhenCProxEntered;
	}

	public void setRSSIWhenCProxEntered(Integer rssiWhenCProxEntered)
	{
		this.rssiWhenCProxEntered = rssiWhenCProxEntered;
	}

	public Date getExitedCProxAt()
	{
		return exitedCProxAt;
	}

	public void setExitedCProxAt(Date exitedCProxAt)
	{
		this.exitedCProxAt = exitedCProxAt;
	}

	public Integer getRSSIWhenCProxExited()
	{
		return rssiWhenCProxExited;
	}

	public void setRSSIWhenCProxExited(Integer rssiWhenCProxExited)
	{
		this.rssiWhenCProxExited = rssiWhenCProxExited;
	}

	/**
	 * Maps the stored code back to the enum: 1 gives immediate, 2 near and 3 far. Any other value,
	 * including the 0 that setCProx writes for unknown, gives unknown.
	 */
	public BCBeacon.BCProximity getCProx()
	{
		if (cProxID == 1)
		{
			return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
		}
		else if (cProxID == 2)
		{
			return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
		}
		else if (cProxID == 3)
		{
			return BCBeacon.BCProximity.BC_PROXIMITY_FAR;
		}
		else
		{
			return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
		}
	}

	/**
	 * Inverse of getCProx: unknown stores 0, immediate 1, near 2 and far 3. A null argument
	 * matches no branch and leaves the stored code as it was.
	 */
	public void setCProx(BCBeacon.BCProximity cProx)
	{
		if (cProx == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)
		{
			setCProxID(0);
		}
		else if (cProx == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE)
		{
			setCProxID(1);
		}
		else if (cProx == BCBeacon.BCProximity.BC_PROXIMITY_NEAR)
		{
			setCProxID(2);
		}
		else if (cProx == BCBeacon.BCProximity.BC_PROXIMITY_FAR)
		{
			setCProxID(3);
		}

	}

	public Integer getCProxID()
	{
		return cProxID;
	}

	public void setCProxID(Integer cProxID)
	{
		this.cProxID = cProxID;
	}

	public Integer getVerificationStatusID()
	{
		return verificationStatusID;
	}

	public void setVerificationStatusID(Integer verificationStatusID)
	{
		this.verificationStatusID = verificationStatusID;
	}

	public Date getLastRangedAt()
	{
		return lastRangedAt;
	}

	public void setLastRangedAt(Date lastRangedAt)
	{
		this.lastRangedAt = lastRangedAt;
	}

	public Date getLastPostedAt()
	{
		return lastPostedAt;
	}

	public void setLastPostedAt(Date lastPostedAt)
	{
		this.lastPostedAt = lastPostedAt;
	}

	public boolean getBeganInBackground()
	{
		return beganInBackground;
	}

	public void setBeganInBackground(boolean beganInBackground)
	{
		this.beganInBackground = beganInBackground;
	}

	public boolean getEndedInBackground()
	{
		return endedInBackground;
	}

	public void setEndedInBackground(boolean endedInBackground)
	{
		this.endedInBackground = endedInBackground;
	}

	public Integer getBeaconModeID()
	{
		return beaconModeID;
	}

	public void setBeaconModeID(Integer beaconModeID)
	{
		this.beaconModeID = beaconModeID;
	}

	public boolean isCurrentlyVisiting()
	{
		return currentlyVisiting;
	}

	public void setIsCurrentlyVisiting(boolean currentlyVisiting)
	{
		this.currentlyVisiting = currentlyVisiting;
	}

	/**
	 * Leaves every reference field null, the coordinates at 0.0 and the flags false; callers fill
	 * the visit through the setters.
	 */
	public BCBeaconVisit()
	{

	}

	/**
	 * Reads stored visits through the local storage manager held by the ServiceLocator. Selection and its
	 * arguments are passed through unchanged.
	 */
	public static List<BCBeaconVisit> getStoredVisitsForSelection(String selection, String[] selectionArgs)
	{
		return ServiceLocator.getInstance().getLocalStorageManager().getBeaconVisits(selection, selectionArgs);
	}

	/**
	 * Counts by loading the full matching list and taking its size, so it costs as much as reading
	 * the visits themselves.
	 */
	public static int getNumberOfVisitsForSelection(String selection, String[] selectionArgs)
	{
		return getStoredVisitsForSelection(selection, selectionArgs).size();
	}

	/**
	 * A null location is ignored, keeping whatever coordinates were set before; otherwise both
	 * values come from the same fix.
	 */
	public void setLocation(Location location)
	{
		if (location != null)
		{
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
		}
	}

	/**
	 * Built from beaconVisitID alone, to match equals; a null ID gives 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((beaconVisitID == null) ? 0 : beaconVisitID.hashCode());
		return result;
	}

	/**
	 * Compares only beaconVisitID. The exact class check rejects subclasses, and two visits whose
	 * IDs are both null count as equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		BCBeaconVisit other = (BCBeaconVisit) obj;
		if (beaconVisitID == null)
		{
			if (other.beaconVisitID != null)
			{
				return false;
			}
		}
		else if (!beaconVisitID.equals(other.beaconVisitID))
		{
			return false;
		}

		return true;
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The field order here is the wire format and must match the Parcel constructor line for line,
	 * so adding or moving a field means changing both. Boxed numbers go through writeValue so that
	 * a null survives the round trip. Each Date is written as its epoch milliseconds in a Long, or
	 * as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(beaconVisitID);
		dest.writeString(SDKVersion);
		dest.writeString(firmwareVersion);
		dest.writeString(proximityUUID);
		dest.writeString(bluetoothAddress);
		dest.writeValue(major);
		dest.writeValue(minor);
		dest.writeString(version);
		dest.writeString(serialNumber);
		dest.writeString(siteID);
		dest.writeString(deviceUUID);
		dest.writeString(sessionUUID);
		dest.writeValue(beganAt == null ? null : beganAt.getTime());
		dest.writeValue(rssiWhenVisitBegan);
		dest.writeValue(endedAt == null ? null : endedAt.getTime());
		dest.writeValue(rssiWhenVisitEnded);
		dest.writeValue(batteryLevel);
		// Written with writeDouble because the coordinates are primitives and cannot be null.
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeValue(deviceWasClosestAt == null ? null : deviceWasClosestAt.getTime());
		dest.writeValue(cDist);
		dest.writeValue(rssiWhenDeviceWasClosest);
		dest.writeValue(enteredCProxAt == null ? null : enteredCProxAt.getTime());
		dest.writeValue(rssiWhenCProxEntered);
		dest.writeValue(exitedCProxAt == null ? null : exitedCProxAt.getTime());
		dest.writeValue(rssiWhenCProxExited);
		dest.writeValue(cProxID);
		dest.writeValue(verificationStatusID);
		dest.writeValue(lastRangedAt == null ? null : lastRangedAt.getTime());
		dest.writeValue(lastPostedAt == null ? null : lastPostedAt.getTime());
		// Booleans travel as ints, 1 for true and 0 for false.
		dest.writeInt(beganInBackground ? 1 : 0);
		dest.writeInt(endedInBackground ? 1 : 0);
		dest.writeValue(beaconModeID);
		dest.writeInt(currentlyVisiting ? 1 : 0);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. Each timestamp comes back as
	 * a nullable Long and becomes a Date only when present, so a visit written with no endedAt
	 * gets a null endedAt back rather than a date at epoch zero.
	 */
	private BCBeaconVisit(Parcel in)
	{
		beaconVisitID = in.readString();
		SDKVersion = in.readString();
		firmwareVersion = in.readString();
		proximityUUID = in.readString();
		bluetoothAddress = in.readString();
		major = (Integer) in.readValue(Integer.class.getClassLoader());
		minor = (Integer) in.readValue(Integer.class.getClassLoader());
		version = in.readString();
		serialNumber = in.readString();
		siteID = in.readString();
		deviceUUID = in.readString();
		sessionUUID = in.readString();
		Long longBeganAt = (Long) in.readValue(Long.class.getClassLoader());
		if (longBeganAt != null)
		{
			beganAt = new Date(longBeganAt);
		}
		rssiWhenVisitBegan = (Integer) in.readValue(Integer.class.getClassLoader());
		Long longEndedAt = (Long) in.readValue(Long.class.getClassLoader());
		if (longEndedAt != null)
		{
			endedAt = new Date(longEndedAt);
		}
		rssiWhenVisitEnded = (Integer) in.readValue(Integer.class.getClassLoader());
		batteryLevel = (Integer) in.readValue(Integer.class.getClassLoader());
		latitude = in.readDouble();
		longitude = in.readDouble();
		Long longDeviceWasClosestAt = (Long) in.readValue(Long.class.getClassLoader());
		if (longDeviceWasClosestAt != null)
		{
			deviceWasClosestAt = new Date(longDeviceWasClosestAt);
		}
		cDist = (Double) in.readValue(Double.class.getClassLoader());
		rssiWhenDeviceWasClosest = (Integer) in.readValue(Integer.class.getClassLoader());
		Long longEnteredCProxAt = (Long) in.readValue(Long.class.getClassLoader());
		if (longEnteredCProxAt != null)
		{
			enteredCProxAt = new Date(longEnteredCProxAt);
		}
		rssiWhenCProxEntered = (Integer) in.readValue(Integer.class.getClassLoader());
		Long longExitedCProxAt = (Long) in.readValue(Long.class.getClassLoader());
		if (longExitedCProxAt != null)
		{
			exitedCProxAt = new Date(longExitedCProxAt);
		}
		rssiWhenCProxExited = (Integer) in.readValue(Integer.class.getClassLoader());
		cProxID = (Integer) in.readValue(Integer.class.getClassLoader());
		verificationStatusID = (Integer) in.readValue(Integer.class.getClassLoader());
		Long longLastRangedAt = (Long) in.readValue(Long.class.getClassLoader());
		if (longLastRangedAt != null)
		{
			lastRangedAt = new Date(longLastRangedAt);
		}
		Long longLastPostedAt = (Long) in.readValue(Long.class.getClassLoader());
		if (longLastPostedAt != null)
		{
			lastPostedAt = new Date(longLastPostedAt);
		}
		// Only a written 1 gives true; any other int gives false.
		beganInBackground = in.readInt() == 1;
		endedInBackground = in.readInt() == 1;
		beaconModeID = (Integer) in.readValue(Integer.class.getClassLoader());
		currentlyVisiting = in.readInt() == 1;
	}

	/**
	 * Android looks up this static field by name to rebuild visits from a Parcel, both as single
	 * objects and as arrays.
	 */
	public static final Parcelable.Creator<BCBeaconVisit> CREATOR = new Parcelable.Creator<BCBeaconVisit>()
	{
		public BCBeaconVisit createFromParcel(Parcel in)
		{
			return new BCBeaconVisit(in);
		}

		public BCBeaconVisit[] newArray(int size)
		{
			return new BCBeaconVisit[size];
		}
	};
}
