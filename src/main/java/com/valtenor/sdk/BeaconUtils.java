/*
 * Static helpers for beacon ranging. Two matchers decide whether a beacon belongs to a region: one
 * by identifiers, one by Eddystone namespace. Other helpers estimate distance from RSSI and
 * transmit power, map a distance to a proximity bucket, join uuid, major and minor into a key, and
 * map a numeric code to an advertisement type. The helpers share no mutable state, and each result
 * depends only on its arguments and the beacon and region passed in.
 */
package com.valtenor.sdk;

class BeaconUtils {

	/**
	 * Strategy for testing a beacon against a region, so callers can choose identifier matching or
	 * Eddystone namespace matching without branching themselves.
	 */
	interface BeaconMatcher
	{
		boolean matches(BCBeaconInternal beacon, BCBeaconRegion region);
	}

	/**
	 * Delegates to matchesRegion, where each region field that is unset acts as a wildcard.
	 */
	public static BeaconMatcher regionMatcher = new BeaconMatcher() {
		@Override
		public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region) {
			return matchesRegion(beacon, region);
		}
	};

	public static BeaconMatcher eddystoneMatcher = new BeaconMatcher() {
		@Override
		public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region) {
            // Fails if the region has no namespace or the beacon has no Eddystone data or
            // namespace. Unlike regionMatcher, a blank region field here means no match rather
            // than a wildcard.
            if ((region == null) || (beacon == null) || (beacon.getEddystone() == null) || TextUtils2.isBlank(region.getNamespaceID()) || beacon.getEddystone().getNamespaceID() == null)
                return false;
            // The comparison ignores case, so the same namespace written in upper or lower case
            // still matches.
            return beacon.getEddystone().getNamespaceID().equalsIgnoreCase(region.getNamespaceID());
		}
	};

	/**
	 * Estimate distance from the given transmitter power, and RSSI
	 *
	 * @param rssi The received signal strength
	 * @param txPower The transmit power
	 * @return The estimated distance
	 */
	public static double estimateDistance(int rssi, int txPower) {

		// Log-distance model with path-loss exponent 2, so distance is 10^((txPower - rssi)/20).
		// For rssi -79 and txPower -59, the exponent is (-79 + 59) / -20 = 1, giving 10.0. When
		// rssi equals txPower, the result is 1.0.
		return Math.pow(10.0, ((float) rssi - txPower) / -20.0F);
	}

	public static BCBeacon.BCProximity proximityFromDistance(double accuracy) {
		// Zero or negative estimates fall through to unknown, so an invalid estimate is never
		// reported as immediate. For example, 0.3 gives immediate, 1.2 gives near and 7.5 gives
		// far.
		if (accuracy > 0 && accuracy < 0.5) {
			return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
		} else if (accuracy >= 0.5 && accuracy < 3) {
			return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
		} else if (accuracy > 3)
			return BCBeacon.BCProximity.BC_PROXIMITY_FAR;

		return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
	}

	/**
	 * Returns the ranging key built from the proximity id, major id and minor id (if available).
	 *
	 * @param uuid The proximity uuid
	 * @param major The major id
	 * @param minor The minor id
	 * @return The key, or null if the uuid is blank.
	 */
	public static String buildKey(String uuid, Integer major, Integer minor) {
		String key = null;
		if (!TextUtils2.isBlank(uuid)) {
			if (major != null && minor != null) {
				// For uuid "abc", major 1 and minor 2 the key is "abc:1:2". A minor with no major
				// is ignored, leaving just the uuid.
				key = "" + uuid + ":" + major + ":" + minor;
			} else if (major != null) {
				key = "" + uuid + ":" + major;
			} else {
				key = "" + uuid;
			}
		}
		return key;
	}

	/**
	 * Checks uuid, then major, then minor. Each check applies only when the region sets that
	 * field, and a beacon lacking a field the region requires fails. A region with all three unset
	 * matches every beacon. Both arguments must be non-null.
	 */
	private static boolean matchesRegion( BCBeacon beacon, BCBeaconRegion region ) {
		if (!TextUtils2.isBlank(region.getProximityUUIDString()) && (TextUtils2.isBlank(beacon.getProximityUUIDString()) || !beacon.getProximityUUIDString().equalsIgnoreCase(region.getProximityUUIDString())))
			return false;

		if (region.getMajor() != null) {
			if (beacon.getMajor() == null || !beacon.getMajor().equals(region.getMajor()))
				return false;
		}

		if (region.getMinor() != null) {
			if (beacon.getMinor() == null || !beacon.getMinor().equals(region.getMinor()))
				return false;
		}

		return true;
	}

	/**
	 * Codes 0 through 9 map to fixed advertisement types. Code 0 and any value outside that range,
	 * including negatives, give the unknown type.
	 */
	public static BCBeaconUpdates.BCBeaconAdType adTypeFromCode(int code) {
		if (code == 0) {
			return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
		} else if (code == 1) {
			return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SPHYNX_1;
		} else if (code == 2) {
			return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2;
		} else if (code == 3) {
			return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3;
		} else if (code == 4) {
			return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1;
		} else if (code == 5) {
			return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4;
		} else if (code == 6) {
			return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2;
		} else if (code == 7) {
			return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_1;
		} else if (code == 8) {
			return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_2;
		} else if (code == 9) {
			return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_ENCRYPED_STATUS;
		}
		return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
	}
}
