/*
 * Turns beacon ranging events into zone callbacks, where a zone is the lowercased value of a
 * category custom value whose key is monitored, scoped per site. Initialization registers a
 * repeating event trigger, a site cache listener and an exit monitor callback. Each triggered
 * event then updates per-zone state and fires enter, reenter, dwell, in-zone and ranged callbacks,
 * and exit reports fire an exit once all of a zone's cached beacons have been reported. Per-site
 * dwell, in-zone and suspension rules are parsed from site custom values into nested maps under
 * mSiteInfoForSiteID, and the global suspend and resume times persist in SharedPreferences.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Zone is a set of beacons, corresponding to a certain section in a site. A BCSite can have 0 to n Zones.
 *
 * A zone is defined by the category custom values of the beacons whose keys are among the monitored zone identifier keys.
 * Use {@link BCZoneMonitorCallback} to receive updates on the entering/exiting of zones during monitoring.
 *
 */
class ZoneMonitorInternal {
    private static final String TAG = "BCZoneMonitorInternal";
    /**
     * Name of the single trigger this monitor registers; monitorZoneIdentifierKeys removes any
     * trigger under this name before adding a new one, so repeated initialization does not stack
     * triggers.
     */
    private static final String ZONE_MONITOR_IDENTIFIER = "com.valtenor.zoneMonitor_internal"; // for the trigger
    /**
     * This and the next three keys index a site info map: dwell seconds by zone key, in-zone
     * TimeRange by zone key, the suspension info map, and zone info maps by zone value. Each inner
     * map except suspension info is created on first access by its getter.
     */
    private static final String BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY = "BCSiteInfoDwellTimeForZoneIdentifierKey";
    private static final String BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY = "BCSiteInfoInZoneAfterTimeForZoneIdentifierKey";
    private static final String BC_SITE_INFO_SUSPENSION_INFO_KEY = "BCSiteInfoSuspensionInfoKey";
    private static final String BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY = "BCSiteInfoZoneInfoForZoneIdentifierKey";
    /**
     * This and the next three keys index a suspension info map: suspension length in seconds
     * (Long), the Date after which a pending suspension should start, the Date after which a
     * suspended site resumes, and the Boolean suspended flag. Every suspension info map stored
     * through setSuspensionInfo has the length and the flag set.
     */
    private static final String BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY = "BCSuspensionInfoSuspensionTimeKey";
    private static final String BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY = "BCSuspensionInfoSuspendAfterKey";
    private static final String BC_SUSPENSION_INFO_RESUME_AFTER_KEY = "BCSuspensionInfoResumeAfterKey";
    private static final String BC_SUSPENSION_INFO_IS_SUSPENED_KEY = "BCSuspensionInfoIsSuspendedKey";
    /**
     * SharedPreferences keys for the epoch milliseconds of the last global suspend and resume;
     * saveTime writes 0 for whichever of the two is unset.
     */
    private static final String BC_ZONE_SUSPENED_AT = "BC_ZONE_SUSPENED_AT";
    private static final String BC_ZONE_RESUMED_AT = "BC_ZONE_RESUMED_AT";
    /**
     * This and the next three keys, plus BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT, index a zone info
     * map. The identifier entry holds the custom value key rather than the zone value, so exit
     * logging prints the key.
     */
    private static final String BC_ZONE_INFO_ZONE_IDENTIFIER_KEY = "BCZoneInfoZoneIdentifierKey";
    private static final String BC_ZONE_INFO_OBJECT_KEY = "BCZoneInfoObjectKey";
    private static final String BC_ZONE_INFO_DWELL_STATUS_KEY = "BCZoneInfoDelegateDwellStatusKey";
    private static final String BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY = "BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey";
    /**
     * Site custom value key parts: a key whose underscore-separated parts contain dwelltime or
     * inzoneaftertimerange takes its zone key from the part just before; suspensiontime must be
     * the whole key.
     */
    private static final String BC_DWELL_TIME_CV_KEY_SUFFIX = "dwelltime";
    private static final String BC_INZONE_AFTER_TIME_KEY_SUFFIX = "inzoneaftertimerange";
    private static final String BC_SUSPENSION_TIME_CV_KEY_SUFFIX="suspensiontime";
    /**
     * Start of the current in-zone timing window; set on the first entry and restarted on a
     * re-entry only after the window's max has passed.
     */
    private static final String BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT="BCZoneInfoInZoneAfterBeginAt";
    /**
     * Guards mBeaconsForZoneIndentifier. Code that needs both locks takes mSharedObjectLock first,
     * both in the event handler and in checkExitZone.
     */
    private Object beaconsLock = new Object(); //used to synchronize access to the cached beacons of the zones


    //BCZoneMonitorCallback used to call the delegate methods
    private WeakReference<BCZoneMonitorCallback> mCallback;
    private boolean mIsZoneMonitoringEnabled;

    /**
     * Millisecond bounds, stored with min not above max whichever order they are passed in. Equal
     * bounds give an invalid range, and contains excludes both ends: new TimeRange(60000, 30000)
     * yields min 30000 and max 60000, contains(30000) is false and contains(45000) is true.
     */
    private class TimeRange {
        long min;
        long max;
        public TimeRange(long min, long max) {
            if (max > min) {
                this.min = min;
                this.max = max;
            }
            else {
                this.min = max;
                this.max = min;
            }
        }
        public boolean isValid() {
            return max > min;
        }

        public boolean contains(long measure) {
            return min < measure && measure < max;
        }
    }

    /**
     * Whether the dwell or in-zone callback has already fired for the current stay; each fires
     * only while its status is NOT_CALLED and then sets CALLED.
     */
    private enum CallbackStatus {
        BC_ZONE_MONITOR_NOT_CALLED_CALLBACK,
        BC_ZONE_MONITOR_CALLED_CALLBACK;
    }
    /**
     * In-memory copies of the persisted global suspend and resume times; saveTime sets one and
     * nulls the other, and the read methods refresh them from preferences when the service context
     * exists.
     */
    private Date mSuspendedZoneMonitoringAt;
    private Date mResumedZoneMonitoringAt;


    /**
     * Held by the event handler, checkExitZone and the all-sites suspend and resume methods while
     * they read or change site, zone and suspension info.
     */
    private Object mSharedObjectLock = new Object();

    /***
     * Keys are Site Identifiers. Values are the site info maps of those sites.
     */
    private Map<String, Object> mSiteInfoForSiteID;
    /**
     * Monitored custom value keys, matched exactly against category custom value keys by the
     * ranging predicate and used to build the trigger filter.
     */
    private List<String> mZoneIdentifierKeys;
    private BCEventManager mEventManager;
    /**
     * Zone value to every beacon cached for it, one list per value shared across sites; read and
     * written only under beaconsLock.
     */
    private Map<String,List<BCBeaconInternal>> mBeaconsForZoneIndentifier;
    private SiteCacheManager mSiteManager;

    /**
     * Bulk site changes reload rules for the given sites, removed ones included; single-site
     * changes are forwarded as didEnterSite and didExitSite.
     */
    private SiteChangeListener mZoneManagerSiteCallback = new SiteChangeListener() {
        @Override
        public void onSitesAdded(List<BCSiteInternal> sites) {
            updateSiteInfosWithSites(sites);
        }

        @Override
        public void onSitesRemoved(List<BCSiteInternal> sites) {
            updateSiteInfosWithSites(sites);
        }

        @Override
        public void onSiteAdded(BCSiteInternal site) {
            if (mCallback != null && mCallback.get() != null) {
                //checking if brought into the site
                mCallback.get().didEnterSite(site);
            }
        }

        @Override
        public void onSiteRemoved(BCSiteInternal site) {
            if (mCallback != null && mCallback.get() != null) {
                //checking if brought outside the site
                mCallback.get().didExitSite(site);
            }
        }
    };

    private BCEventManagerCallback mEventManagerCallback=new BCEventManagerCallback (){
        // Runs once per trigger firing. Under mSharedObjectLock it walks every ranged beacon,
        // skips beacons whose site is suspended or not synced or restored, and for each non-blank
        // monitored custom value on the beacon's categories updates that zone's info and fires
        // zone callbacks; afterwards it sends one didRangeBeacons per zone seen in this event.
        @Override
        public void onTriggeredEvent(BCTriggeredEvent event) {
            // One timestamp for the whole event, so every entry, dwell, in-zone and last-ranged
            // comparison made for this event uses the same instant.
            final Date now = new Date(); //date object used to mark entering, reentering, exiting the zone.
            final SiteCacheManager siteManager = ServiceLocator.getInstance().getSiteCacheManager();
            //beacons of the triggered event
            List<BCBeacon> beacons = event.getFilteredMicroLocation().getBeacons();
            //keys are site ids values are another map with keys as zones
            Map<String,Map<String,List<BCBeaconInternal>>> beaconsInSitesInZones=new HashMap<String,Map<String,List<BCBeaconInternal>>>();
            //filter to get the zone key predicate
            BCPredicate zoneIndentifierKeysPredicate=new BCPredicate() {
                // Keeps only custom values whose key is in mZoneIdentifierKeys, compared exactly,
                // so key case must agree with the monitored keys; null elements are dropped.
                @Override
                public boolean apply(Object obj) {
                    return isZoneKey((BCCustomValue)obj);
                }
                public boolean isZoneKey(BCCustomValue object){
                    return object==null?false:mZoneIdentifierKeys.contains(object.getKey());
                }
            };
            //The for loop and the entire should be synchronized
            synchronized (mSharedObjectLock) {
                //loop through all the beacons ranged
                for (BCBeacon beacon : beacons) {
                    // Each ranged beacon is cast to BCBeaconInternal, whose site ID, categories
                    // and serial number the rest of the loop uses.
                    BCBeaconInternal mb = (BCBeaconInternal) beacon;
                    // With the flag set, the suspension check also resumes the site when its
                    // resume date is absent or past, so this call can change suspension info as
                    // well as report it.
                    boolean checkSite =true;
                    //check if the site is suspended
                    if(isZoneMonitoringSuspendedInSiteID(mb.getSiteID(),true)){
                        checkSite =false;
                    }
                    //site is not suspended
                    if(checkSite) {
                        BCSiteInternal site = siteManager.getSite(mb.getSiteID());
                        // Sites that are not synced or restored are ignored for this event, so
                        // their beacons neither update zones nor get cached.
                        if (site.isSyncedOrRestored()) {
                            // If a suspension is due, the site is suspended and this beacon's
                            // categories are not processed; once the site is suspended, later
                            // beacons of the same site in this event are skipped by the suspension
                            // check above.
                            if (shouldSuspendZoneMonitoringInSiteID(mb.getSiteID())) {
                                suspendZoneMonitoringInSiteID(mb.getSiteID());
                            }
                            else {
                                //Loop through all the categories of this beaconInstance
                                for (final BCCategory category : mb.getCategories()) {
                                    //filter the zone keys
                                    final List<BCCustomValue> filteredZoneKeys = ListFilters.filter(Arrays.asList(category.getCustomValues()), zoneIndentifierKeysPredicate);
                                    //loop through all the zone keys
                                    for (BCCustomValue customValue : filteredZoneKeys) {
                                        //continue no value for custom value
                                        if (TextUtils2.isBlank(customValue.getValue())) {
                                            continue;
                                        }
                                        // Lowercased with Locale.US so zone values differing only
                                        // in case map to one zone and locale-specific casing rules
                                        // do not apply.
                                        final String zoneIdentifier = customValue.getValue().toLowerCase(Locale.US);
                                        Map<String, Object> zoneInfo = getZoneInfoForZoneIdentifier(zoneIdentifier, site.getSiteID());
                                        // True only the first time this zone value is seen in this
                                        // site, since no method here removes entries from a site's
                                        // zone info map.
                                        boolean newZoneFlag = zoneInfo == null;
                                        //check if it is the first time the beacon has ranged in this zone
                                        if (newZoneFlag) {
                                            // First sighting: a new BCZone and its zone info, with
                                            // both callback statuses NOT_CALLED, are stored before
                                            // the state checks so the broadcast loop after the
                                            // beacon loop can find them.
                                            BCZone zone = new BCZone();
                                            zone.setZoneSite(site);
                                            zone.setZoneId(zoneIdentifier);
                                            zone.setEnteredZoneAt(now);
                                            zoneInfo = new HashMap<String, Object>();
                                            zoneInfo.put(BC_ZONE_INFO_ZONE_IDENTIFIER_KEY, customValue.getKey());
                                            zoneInfo.put(BC_ZONE_INFO_DWELL_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                            zoneInfo.put(BC_ZONE_INFO_OBJECT_KEY, zone);
                                            zoneInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                            setZoneInfo(zoneInfo, zoneIdentifier, site.getSiteID());
                                        }
                                        BCZone zone = (BCZone) zoneInfo.get(BC_ZONE_INFO_OBJECT_KEY);
                                        // Rules are stored under the lowercased zone key, not the
                                        // zone value, so one rule covers every zone under that
                                        // key: a site value floor_dwelltime of 30 gives zones 1
                                        // and 2 of key floor each a 30 second dwell.
                                        Integer zoneDwellTime = getDwellTimeForZoneIdentifier(customValue.getKey().toLowerCase(Locale.US), site.getSiteID());
                                        CallbackStatus dwellDelegateCallbackStatus = (CallbackStatus) zoneInfo.get(BC_ZONE_INFO_DWELL_STATUS_KEY);
                                        // Never null: a zone key without a rule gets an invalid
                                        // TimeRange(0, 0), which disables the in-zone checks.
                                        TimeRange inZoneDuringTimeRange = getInZoneDuringTimeRangeForZoneIdentifier(customValue.getKey().toLowerCase(Locale.US), site.getSiteID());
                                        CallbackStatus inZoneDuringTimeRangeCallbackStatus = (CallbackStatus) zoneInfo.get(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY);
                                        //To test if the beacon is inZone
                                        boolean prevState = newZoneFlag ? false : (zone.getZoneState().getValue() == BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue());
                                        //outside, first time zone does not exist
                                        if (prevState == false) {
                                            //Check inZone after time range . If a range is specified the time range is reset with the new entry
                                            Date inZoneAfterBeginAt =(Date) zoneInfo.get(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT);
                                            // Reached for a new zone or one whose state is not
                                            // INSIDE. A missing start opens the in-zone window
                                            // now; otherwise, with a valid range, the window
                                            // restarts only after its max has passed. With a 60 to
                                            // 120 second range and a window started 100 seconds
                                            // ago, 100000 ms is not above 120000, so the window
                                            // and its status are kept; started 200 seconds ago,
                                            // both are reset.
                                            if(inZoneAfterBeginAt ==null){
                                                zoneInfo.put(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT,now);
                                                zoneInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                            }
                                            else if (inZoneDuringTimeRange != null && inZoneDuringTimeRange.isValid()) {
                                                long timeInZone = (long) (now.getTime() - inZoneAfterBeginAt.getTime()); //in ms
                                                if (timeInZone > inZoneDuringTimeRange.max) { //start a new timer
                                                    zoneInfo.put(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT, now);
                                                    zoneInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                                                }
                                            }
                                            // Marks the zone inside and fires enter or reenter;
                                            // the same call may also suspend the whole site.
                                            handleEnterOrReenter(zone, beacon.getSiteID(), newZoneFlag, now);
                                        }
                                        else {//inside, already been in the zone
                                            // Already inside: a pending dwell (rule present and
                                            // not yet fired) is handled first, and the in-zone
                                            // range is checked only once no dwell is pending.
                                            if (zoneDwellTime == null || (dwellDelegateCallbackStatus != CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK)) {
                                                if (inZoneDuringTimeRange==null ||!inZoneDuringTimeRange.isValid() || (inZoneDuringTimeRangeCallbackStatus != CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK)) {
                                                    //do nothing has been in the zone for a long time
                                                }
                                                else {//got a specified time range
                                                    // -1 marks an unknown duration; if the window start
                                                    // is missing the subtraction throws, the error is
                                                    // logged, and the callback is skipped.
                                                    long timeInZone =-1;
                                                    Date inZoneAfterBeginAt =null;
                                                    try {
                                                        inZoneAfterBeginAt =(Date)zoneInfo.get(BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT);
                                                        timeInZone = (long) (now.getTime() - inZoneAfterBeginAt.getTime()); //in ms
                                                    }
                                                    catch(Exception e){
                                                        BCLog.Log.d(TAG,"error:"+e.toString());
                                                    }
                                                    // Fires once per window while the duration lies
                                                    // strictly inside the range; values are passed in
                                                    // whole seconds by integer division. At 75500 ms in
                                                    // a 60000 to 120000 range the callback receives 75,
                                                    // 60 and 120.
                                                    if (timeInZone!=-1 && inZoneDuringTimeRange.contains(timeInZone)) {
                                                        if (mCallback != null && mCallback.get() != null) {
                                                            mCallback.get().inZone(zone, timeInZone/1000,inZoneDuringTimeRange.min/1000,inZoneDuringTimeRange.max/1000);
                                                        }
                                                        zoneInfo.put(BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_CALLED_CALLBACK);
                                                    }
                                                }
                                            }
                                            else { //check for dwell
                                                handleDwell(zone, zoneDwellTime, zoneInfo, now);
                                            }
                                        }
                                        // The last-ranged stamp is required by exitZone, which
                                        // never exits a zone whose stamp is unset.
                                        zone.setLastRangedBeaconsInZoneAt(now);
                                        BCLog.Log.d(TAG, "beacon ranged " + mb.getSerialNumber());
                                        // Groups this beacon by site and zone only for this
                                        // event's didRangeBeacons broadcast; the contains check
                                        // keeps a beacon listed once per zone even when several of
                                        // its categories name the same zone.
                                        Map<String, List<BCBeaconInternal>> beaconsByZones=beaconsInSitesInZones.get(site.getSiteID());
                                        if(beaconsByZones==null){
                                            beaconsByZones=new HashMap<String,List<BCBeaconInternal>>();
                                            beaconsInSitesInZones.put(site.getSiteID(),beaconsByZones);
                                        }
                                        //beacons ranged in a specific zone for a specific site
                                        List<BCBeaconInternal> beaconsInZone=beaconsByZones.get(zone.getIdentifier());
                                        if(beaconsInZone==null){
                                            beaconsInZone=new ArrayList<BCBeaconInternal>();
                                            beaconsByZones.put(zone.getIdentifier(), beaconsInZone);
                                        }
                                        if(beaconsInZone!=null &&!beaconsInZone.contains(mb)){
                                            beaconsInZone.add(mb);
                                        }
                                        // Also adds the beacon to the long-lived per-zone list
                                        // that isZoneExit empties as the exit monitor reports
                                        // serial numbers.
                                        cacheBeaconForZoneIdentifier(beacon, zone.getIdentifier());
                                    }
                                }
                            }
                        }
                    }
                }
                // Broadcast only after every beacon is processed, so each zone gets one
                // didRangeBeacons per event listing all of its beacons from this event.
                for (String siteId : beaconsInSitesInZones.keySet()) {
                    //broadcast all the ranged beacons in a site
                    Map<String, List<BCBeaconInternal>> beacsInSite = beaconsInSitesInZones.get(siteId);
                    for (String zoneId : beacsInSite.keySet()) {
                        Map<String, Object> zoneInfo = getZoneInfoForZoneIdentifier(zoneId, siteId);
                        if (zoneInfo != null) {
                            List<BCBeaconInternal> beacsInZone = beacsInSite.get(zoneId);
                            BCZone zone = (BCZone) zoneInfo.get(BC_ZONE_INFO_OBJECT_KEY);
                            if (mCallback != null && mCallback.get() != null) {
                                //all beacons in a zone is to be broadcast
                                mCallback.get().didRangeBeacons(beacsInZone, zone);
                            }
                        }
                    }
                }
            }
        }


        // Fires didDwellInZone once the time since the last entry exceeds the dwell seconds:
        // entered 31 seconds ago with a 30 second rule, 31000 ms is above 30000 and it fires. The
        // CALLED status stops repeats until exitZone resets it.
        private void handleDwell(BCZone zone, Integer zoneDwellTime, Map<String, Object> zoneInfo, Date now) {
            Date lastEnteredZoneAt =zone.getLastEnteredZoneAt();
            BCLog.Log.d(TAG,"dwell - lastEntered at "+lastEnteredZoneAt.toString() +" now: "+now.toString());
            if (now.getTime() - lastEnteredZoneAt.getTime() > 1000 * zoneDwellTime) {
                BCLog.Log.d(TAG, "dwell in zone " + zone.getIdentifier());
                if (mCallback != null && mCallback.get() != null) {
                    mCallback.get().didDwellInZone(zone, zoneDwellTime);
                }
                zoneInfo.put(BC_ZONE_INFO_DWELL_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_CALLED_CALLBACK);
            }
        }


        // Each entry sets the zone inside and increments its entry count; a reentry also stamps
        // the reentry time. The suspension check afterwards lets an entry start a due suspension,
        // which exits the site's inside zones that already carry a last-ranged stamp; this event's
        // stamp is set only after this method returns.
        private void handleEnterOrReenter(BCZone zone,String siteId, boolean newZoneFlag, Date now) {
            zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_INSIDE);
            zone.increaseEntryCount();
            if (!newZoneFlag) { //re-entrance
                zone.setReenteredZoneAt(now);
                BCLog.Log.d(TAG, "reenter zone " + zone.getIdentifier() +" @ "+now.toString());
                if (mCallback != null && mCallback.get() != null) {
                    mCallback.get().didReenterZone(zone);
                }
            }
            else { //entry for the first time
                BCLog.Log.d(TAG, "enter zone " + zone.getIdentifier());
                if (mCallback != null && mCallback.get() != null) {
                    mCallback.get().didEnterZone(zone);
                }
            }
            if (shouldSuspendZoneMonitoringInSiteID(siteId)) {
                suspendZoneMonitoringInSiteID(siteId);
            }

        }
    };

    /**
     * Registered with the beacon exit monitor by startMonitoringZoneExit; every report runs the
     * exit check over all known sites.
     */
    private StringListCallback mExitMonitorCallback = new StringListCallback() {

        @Override
        public void onResult(List<String> items) {//serial numbers reported by the exit monitor
            checkExitZone(items);
        }
    };

    /**
     * Only service start matters here: it completes the initialization deferred by
     * startMonitoringZones, while error, stop and scan notifications are ignored.
     */
    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidFailWithError(BCError e) {

        }
        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService called back.");
            initZoneMonitorInternal();
        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onScanStart(String service, long scanId) {
        }

        @Override
        public void onScanStop(String service, long scanId) {
        }

        @Override
        public void onScanResult(String out) {
        }
    };
    /**
     * The class does not override toString, so this is Object's class-name-and-hash form, giving
     * each monitor instance its own registration name with the service and the exit monitor.
     */
    private String getUniqueName(){
        BCLog.Log.d(TAG,"unique name "+this.toString());
        return this.toString();
    }

    private ZoneMonitorInternal(BCZoneMonitorCallback callback) {
        // Holding the callback weakly lets it be collected; every callback call first checks that
        // the reference still yields an object.
        mCallback = new WeakReference<BCZoneMonitorCallback>(callback);
        //instantiate map
        mSiteInfoForSiteID = new ConcurrentHashMap<String, Object>();
        // Wrapped with Collections.synchronizedList, so single calls such as contains, addAll and
        // clear are synchronized on the list.
        mZoneIdentifierKeys = Collections.synchronizedList(new ArrayList());
        // Plain HashMap; every access goes through beaconsLock.
        mBeaconsForZoneIndentifier = new HashMap<String, List<BCBeaconInternal>>();
    }
    /**
     * Keys are copied as given; matching against beacon custom value keys is exact, while rule
     * lookups use the lowercased key.
     */
    protected ZoneMonitorInternal(BCZoneMonitorCallback callback, List<String> zoneIdentifierKeys) {
        this(callback);
        mZoneIdentifierKeys.addAll(zoneIdentifierKeys);
    }

    /**
     * If the SDK service context is not available yet, initialization waits for onDidStartService;
     * otherwise it runs at once.
     */
    protected void startMonitoringZones() {
        Context service = ValteNorSDKService.getServiceContext();
        if (service == null) {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            ValteNorSDKService.registerValteNorSDKServiceCallback(getUniqueName(), mValteNorSDKServiceCallback);
        } else {
            initZoneMonitorInternal();
        }


    }
    /**
     * Afterwards the ranging predicate matches no key and the cleared weak reference makes every
     * callback check skip, so no zone callbacks are delivered.
     */
    protected void stopMonitoringZones(){
        mIsZoneMonitoringEnabled = false;
        mZoneIdentifierKeys.clear();
        mCallback.clear();
    }
    /**
     * The resume time is saved first so shouldSuspendZoneMonitoringInSiteID reads it; each
     * suspended site is then resumed with its next suspension due one suspension length from now.
     */
    protected void resumeMonitoringZonesInAllSites() {
        synchronized (mSharedObjectLock) {
            saveTime(true);
            for (String siteId : mSiteInfoForSiteID.keySet()) {
                if (isZoneMonitoringSuspendedInSiteID(siteId,false)) {
                    resumeZoneMonitoringInSiteID(siteId,true);
                }
            }
        }
    }


    /**
     * Suspends, or extends the suspension of, every site that has suspension info, exiting the
     * zones of newly suspended sites, then persists the suspension time.
     */
    protected void suspendMonitoringZonesInAllSites() {
        synchronized(mSharedObjectLock){
            for (String site : mSiteInfoForSiteID.keySet()) {
                suspendZoneMonitoringInSiteID(site);
            }
            saveTime(false);
        }
    }


    /**
     * Records whichever of suspend or resume happened now and clears the other, then, if the
     * service context exists, writes both to the preferences file named after the package, with 0
     * for the cleared one; commit writes synchronously.
     */
    private void saveTime(boolean resuming) {
        Context bcSDKService;
        if (resuming) {
            mSuspendedZoneMonitoringAt = null;
            mResumedZoneMonitoringAt = new Date();
        } else {
            mSuspendedZoneMonitoringAt = new Date();
            mResumedZoneMonitoringAt = null;
        }
        bcSDKService = ValteNorSDKService.getServiceContext();
        if (bcSDKService != null) {
            SharedPreferences prefs = bcSDKService.getSharedPreferences(bcSDKService.getPackageName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(BC_ZONE_SUSPENED_AT,mSuspendedZoneMonitoringAt==null?0L:mSuspendedZoneMonitoringAt.getTime());
                editor.putLong(BC_ZONE_RESUMED_AT,mResumedZoneMonitoringAt==null?0L:mResumedZoneMonitoringAt.getTime());
                editor.commit();
            }
        }
    }

    /**
     * Returns the persisted suspension time, where a stored 0 or a missing entry means none;
     * without a service context it returns the in-memory value unchanged.
     */
    private Date readSuspendedAt() {
        Date suspended_at=mSuspendedZoneMonitoringAt;
        Context bcSDKService;
        bcSDKService = ValteNorSDKService.getServiceContext();
        if (bcSDKService != null) {
            SharedPreferences prefs = bcSDKService
                    .getSharedPreferences(bcSDKService.getPackageName(),
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                // getLong returns a primitive that is boxed here, so the null check never fails
                // and only 0 means unset.
                Long rezume_time_long = prefs.getLong(BC_ZONE_SUSPENED_AT, 0L);
                if(rezume_time_long!=null && rezume_time_long!=0) {
                    mSuspendedZoneMonitoringAt = new Date(rezume_time_long);
                }
                else{
                    mSuspendedZoneMonitoringAt = null;
                }
                suspended_at = mSuspendedZoneMonitoringAt;
            }
        }
        return suspended_at;
    }

    /**
     * Works like readSuspendedAt, but a stored 0 is not mapped to null and yields a Date at the
     * epoch; shouldSuspendZoneMonitoringInSiteID then sees a resume far in the past, with the same
     * result as none.
     */
    private Date readResumedAt() {
        Date resumed_at=mResumedZoneMonitoringAt;
        Context bcSDKService;
        bcSDKService = ValteNorSDKService.getServiceContext();
        if (bcSDKService != null) {
            SharedPreferences prefs = bcSDKService
                    .getSharedPreferences(bcSDKService.getPackageName(),
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                Long rezume_time_long = prefs.getLong(BC_ZONE_RESUMED_AT, 0L);
                if(rezume_time_long!=null) {
                    mResumedZoneMonitoringAt = new Date(rezume_time_long);
                }
                else{
                    mResumedZoneMonitoringAt = null;
                }
                resumed_at= mResumedZoneMonitoringAt;
            }
        }
        return  resumed_at;
    }

    /**
     * Rules are loaded from the cached sites before the trigger is registered, so the first
     * triggered event already sees dwell, in-zone and suspension rules; the exit monitor is
     * registered last.
     */
    private void initZoneMonitorInternal(){
        BCLog.Log.d(TAG,"initZoneMonitorInternal called.");
        mEventManager=BCEventManager.getInstance();
        mSiteManager = ServiceLocator.getInstance().getSiteCacheManager();
        mSiteManager.setCacheListener(mZoneManagerSiteCallback);
        updateSiteInfosWithSites(mSiteManager.getCachedSites());
        monitorZoneIdentifierKeys();
        mIsZoneMonitoringEnabled = true;
        //start a regular check to verify all the zones where the beacons have been and no longer are to exit them
        startMonitoringZoneExit();

    }

    //called with a list of sites
    private void updateSiteInfosWithSites(List<BCSiteInternal> sites) {

        // Re-reads rules for each synced or restored site from its custom values. Keys are
        // lowercased and split on underscores, and the part before dwelltime or
        // inzoneaftertimerange is the zone key. A value that fails to parse is ignored and leaves
        // any earlier rule for that key in place.
        for (BCSiteInternal site : sites) {
            if(site.isSyncedOrRestored()) {
                boolean hasSuspensionTime=false;
                if(site!=null && site.getCustomValues()!=null) {
                    for (BCCustomValue customValue : site.getCustomValues()) {
                        // Example: key Floor_DwellTime with value 45 splits into floor and
                        // dwelltime at index 1, so zone key floor gets a 45 second dwell. With
                        // a_b_dwelltime only b is used, and a key starting with dwelltime has
                        // index 0 and is then tried as an in-zone key.
                        String[] components = customValue.getKey().toLowerCase(Locale.US).split("_");
                        if (components != null && components.length > 1) {
                            List<String> keys = Arrays.asList(components);
                            //check dwell
                            int index = keys.indexOf(BC_DWELL_TIME_CV_KEY_SUFFIX);
                            //the zone key is the component before dwelltime
                            if (index >= 1) {
                                String zoneIdentifierKey = keys.get(index - 1);
                                String dwellTimeText = customValue.getValue();
                                Integer dwellTime = null;
                                try {
                                    dwellTime = Integer.valueOf(dwellTimeText);
                                    BCLog.Log.d(TAG, "dwellTime: " + dwellTime);
                                    setDwellTime(dwellTime, zoneIdentifierKey, site.getSiteID());
                                } catch (NumberFormatException e) {
                                }
                            } else {
                                //check inzoneaftertimerange
                                index = keys.indexOf(BC_INZONE_AFTER_TIME_KEY_SUFFIX);
                                //value is "lower,upper" in seconds
                                if (index >= 1) {
                                    // The value is lower,upper in seconds, stored in milliseconds:
                                    // 60,120 becomes TimeRange(60000, 120000). Long.parseLong does
                                    // not trim, so a value with a space after the comma throws and
                                    // the rule is skipped.
                                    String zoneIdentifierKey = keys.get(index - 1);
                                    String timeRangeText = customValue.getValue();
                                    String[] lowerUpper = timeRangeText.split(",");
                                    if (lowerUpper.length == 2) {
                                        try {
                                            long lowerRange = Long.parseLong(lowerUpper[0])*1000;
                                            long higherRange = Long.parseLong(lowerUpper[1])*1000;
                                            TimeRange range = new TimeRange(lowerRange, higherRange);
                                            getInZoneDuringTimeRangeForZoneIdentifierForSiteID(site.getSiteID()).put(zoneIdentifierKey, range);
                                        } catch (NumberFormatException e) {
                                        }
                                    }
                                }
                            }
                        }else if(customValue.getKey().equals(BC_SUSPENSION_TIME_CV_KEY_SUFFIX)){
                            // Only reached for keys without an underscore, and the original key is
                            // compared case-sensitively to suspensiontime. The value is seconds; a
                            // non-numeric value leaves hasSuspensionTime false, so the site's
                            // suspension info is removed below.
                            Long suspensionTime = null;
                            try{
                                suspensionTime = Long.valueOf(customValue.getValue());
                                Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(site.getSiteID());
                                hasSuspensionTime = true;
                                // Existing suspension info only takes the new length; its
                                // suspended flag and dates stay as they were.
                                if (suspensionInfo != null) {
                                    suspensionInfo.put(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY, suspensionTime);
                                } else {
                                    //new suspensionInfo
                                    suspensionInfo = new HashMap<String, Object>();
                                    suspensionInfo.put(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY, suspensionTime);
                                    //now check if already suspended but now rules define a change of suspension time
                                    Date suspendedAt = readSuspendedAt();
                                    // A new rule honors a recent global suspension: with
                                    // suspensiontime 600 and a suspension saved 200 seconds ago,
                                    // the saved time is after now minus 600000 ms, so the site
                                    // starts suspended until the saved time plus 600 seconds, 400
                                    // seconds from now.
                                    if (suspendedAt != null && suspendedAt.getTime() > (System.currentTimeMillis() - 1000 * suspensionTime)) {
                                        suspendedAt = new Date(suspendedAt.getTime() + suspensionTime.longValue() * 1000);
                                        suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, true);
                                        suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, suspendedAt);
                                    } else {
                                        suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, false);
                                    }
                                    setSuspensionInfo(suspensionInfo, site.getSiteID());
                                }
                            }
                            catch(NumberFormatException e){

                            }

                        }
                    }
                    //site does not have a custom key for the suspension time
                    if(!hasSuspensionTime){
                        // Sites without a valid suspensiontime value lose their suspension info,
                        // so every suspension check treats them as not suspended.
                        removeSuspensionInfoForSiteID(site.getSiteID());
                    }
                }
            }
        }
    }

    private TimeRange getInZoneDuringTimeRangeForZoneIdentifier(String key, String siteId) {
        TimeRange range = getInZoneDuringTimeRangeForZoneIdentifierForSiteID(siteId).get(key);
        if (range == null) {
            range = new TimeRange(0, 0);
        }
        return range;
    }

    /**
     * Takes a site ID, as both callers pass one, and lazily creates that site's map from zone key
     * to TimeRange.
     */
    private Map<String, TimeRange> getInZoneDuringTimeRangeForZoneIdentifierForSiteID(String zoneIdentifierKey) {
        Map<String, Object> siteInfo = getSiteInfoForSiteID(zoneIdentifierKey);
        Map<String, TimeRange> dict = (Map<String, TimeRange>) siteInfo.get(BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY);
        if (dict == null) {
            dict = new HashMap<String, TimeRange>();
            siteInfo.put(BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY, dict);
        }
        return dict;
    }

    /**
     * With the flag false it only reports the stored suspended flag. With it true, a suspended
     * site whose resume date is missing or past is resumed without scheduling a next suspension
     * and reported as not suspended. Blank site IDs and sites without suspension info are never
     * suspended.
     */
    private boolean isZoneMonitoringSuspendedInSiteID(String siteId,boolean flag) {
        BCLog.Log.d(TAG,"isZoneMonitoringSuspendedInSiteID");
        boolean toReturn = false;
        if(TextUtils2.isBlank(siteId)){
            toReturn = false;
        }
        else {
            Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteId);
            if(suspensionInfo ==null){
                toReturn =false;
            }
            else{
                Boolean suspednded =(Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
                if(suspednded !=null && suspednded ==true){
                    if(flag) {
                        Date suspendedUntil = (Date) suspensionInfo.get(BC_SUSPENSION_INFO_RESUME_AFTER_KEY);
                        if(suspendedUntil==null || new Date().getTime() > suspendedUntil.getTime()){
                            resumeZoneMonitoringInSiteID(siteId,false);
                            toReturn =false;
                        }
                        else {
                            toReturn = true;
                        }
                    }
                    else{
                        toReturn = true;
                    }
                }
                else{
                    toReturn=false;
                }
            }
        }
        return toReturn;
    }

    /**
     * Notifies willResumeMonitoringInSite, then clears the resume date and the suspended flag.
     * With a 600 second length and localTime set, the next suspension becomes due 10 minutes
     * ahead; without localTime no pending suspension date remains.
     */
    private void resumeZoneMonitoringInSiteID(String siteId, boolean localTime) {
        BCLog.Log.d(TAG,"resumeZoneMonitoringInSiteID");
        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteId);
        if (suspensionInfo == null) {
            //this should not happen ... but just in case
        } else {
            Boolean suspended = (Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
            if (suspended != null && suspended) {
                SiteCacheManager siteCacheManager = ServiceLocator.getInstance().getSiteCacheManager();
                BCSiteInternal site = siteCacheManager.getSite(siteId);
                BCLog.Log.d(TAG, "Resuming zone monitoring for site: " + site.getName());
                if (mCallback != null && mCallback.get() != null) {
                    mCallback.get().willResumeMonitoringInSite(site);
                }
                //with localTime the next suspension is scheduled after the suspension time from now
                if (localTime) {
                    Long suspensionTime = (Long) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
                    if (suspensionTime != null) {
                        suspensionInfo.put(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY, new Date(suspensionTime.longValue() * 1000 + System.currentTimeMillis()));
                    } else {
                        suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
                    }
                } else {
                    suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
                }
                suspensionInfo.remove(BC_SUSPENSION_INFO_RESUME_AFTER_KEY);
                suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, false);
            }
            else{
                //appears to be already resumed ... in which case do nothing
                BCLog.Log.d(TAG,"site is not suspended at this moment");
            }
        }
    }

    /**
     * Receives a site ID, as every caller passes one. The resume date is now plus the suspension
     * length, so 300 seconds gives five minutes. An already suspended site only has that date
     * pushed out; otherwise, if the site is cached, the callback is told, the site is marked
     * suspended, and each of its zone infos goes to exitZone with no identifier, which forces exit
     * of every inside zone that has been ranged.
     */
    private void suspendZoneMonitoringInSiteID(String zoneIdentifier) {
        BCLog.Log.d(TAG,"suspendZoneMonitoringInSiteID");
        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(zoneIdentifier);
        if (suspensionInfo == null) {

        }
        else {
            Boolean suspended = (Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
            Long seconds = (Long) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
            Date tdid = new Date(seconds.longValue() * 1000 + System.currentTimeMillis());
            if (suspended != null && suspended) {
                BCLog.Log.d(TAG, "suspend site until " + tdid.toString());
                suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, tdid);
            }
            else {
                SiteCacheManager siteCacheManager = ServiceLocator.getInstance().getSiteCacheManager();
                BCSiteInternal site = siteCacheManager.getSite(zoneIdentifier);
                if (site != null) {
                    BCLog.Log.d(TAG, "suspendZoneMonitoringInSite:" + site.getName());
                    BCLog.Log.d(TAG, "suspend site " + site.getName() + " until " + tdid.toString());
                    if (mCallback != null && mCallback.get() != null) {
                        mCallback.get().willSuspendMonitoringInSite(site, tdid);
                    }
                    suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, true);
                    suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, tdid);
                    suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
                    Map<String, Object> zoneInfoDict = getZoneInfoForZoneIdentifierForSiteID(zoneIdentifier);
                    if (zoneInfoDict != null && zoneInfoDict.size() > 0) {
                        for (Object zoneInfo : zoneInfoDict.values()) {
                            exitZone((Map<String, Object>) zoneInfo, null, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether a site that is not suspended should be suspended now. A global resume within
     * the last suspension length blocks it: with 600 seconds and a resume 300 seconds ago, the
     * resume time is after now minus 600000 ms, so it returns false. Otherwise it returns true
     * when no suspension date is pending, or once now has passed the pending date.
     */
    private boolean shouldSuspendZoneMonitoringInSiteID(String siteId) {
        BCLog.Log.d(TAG,"shouldSuspendZoneMonitoringForZone");
        boolean retVal = false;
        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteId);
        if (suspensionInfo == null) {
            retVal = false;
        } else {
            Boolean suspended = (Boolean) suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
            if (suspended == null || suspended == true) {
                retVal = false;
            }
            else {
                //suspension pending go ahead and suspend
                Long seconds = (Long) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
                Date suspendingDate = (Date) suspensionInfo.get(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
                Date resumeDate = readResumedAt();
                if (resumeDate != null && resumeDate.getTime() > (System.currentTimeMillis() - (1000 * seconds))) {
                    retVal = false;
                }
                else if (suspendingDate == null) {
                    retVal = true;
                }
                else {
                    if (System.currentTimeMillis() > suspendingDate.getTime()) {
                        retVal = true;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Stores nothing when the site ID is blank, because the per-site map is then null.
     */
    private void setZoneInfo(Map<String, Object> zoneInfo, String zoneIdentifier, String siteId) {
        Map<String, Object> dict = getZoneInfoForZoneIdentifierForSiteID(siteId);
        if (dict != null) {
            dict.put(zoneIdentifier, zoneInfo);
        }
    }

    /**
     * Lazily creates the site's map from zone value to zone info; returns null only for a blank
     * site ID.
     */
    private Map<String, Object> getZoneInfoForZoneIdentifierForSiteID(String siteId) {
        Map<String, Object> retVal = null;
        if (TextUtils2.isBlank(siteId)) {
            //nothing to do
        } else {
            Map<String, Object> siteInfoDict = getSiteInfoForSiteID(siteId);
            retVal = (Map<String, Object>) siteInfoDict.get(BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY);
            if (retVal == null) {
                retVal = new HashMap<String, Object>();
                siteInfoDict.put(BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY, retVal);
            }
        }
        return retVal;
    }

    /**
     * Null when either ID is blank or the zone has not yet been seen in that site.
     */
    private Map<String, Object> getZoneInfoForZoneIdentifier(String zoneIdentifier, String siteId) {
        Map<String, Object> retVal = null;
        if (!TextUtils2.isBlank(siteId) && !TextUtils2.isBlank(zoneIdentifier)) {
            Map<String, Object> zoneInfoForIds = getZoneInfoForZoneIdentifierForSiteID(siteId);
            if (zoneInfoForIds != null) {
                retVal = (Map<String, Object>) zoneInfoForIds.get(zoneIdentifier);
            }
        }
        return retVal;
    }

    private Map<String, Integer> getDwellTimeForZoneIdentifierForSiteID(String siteId) {
        Map<String, Integer> retVal;
        if (TextUtils2.isBlank(siteId)) {
            retVal = null;
        } else {
            Map<String, Object> siteInfoDict = getSiteInfoForSiteID(siteId);
            retVal = (Map<String, Integer>) siteInfoDict.get(BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY);
            if (retVal == null) {
                retVal = new HashMap<String, Integer>();
                siteInfoDict.put(BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY, retVal);
            }
        }
        return retVal;
    }

    /**
     * Null means no dwell rule for this zone key, which the event handler treats as no dwell
     * check.
     */
    private Integer getDwellTimeForZoneIdentifier(String zoneIdentifier, String siteId) {
        Integer retVal = null;
        if (TextUtils2.isBlank(siteId) || TextUtils2.isBlank(zoneIdentifier)) {

        } else {
            Map<String, Integer> dwellTimes = getDwellTimeForZoneIdentifierForSiteID(siteId);
            Integer integer = dwellTimes.get(zoneIdentifier);
            retVal = integer;
        }
        return retVal;
    }

    private void setDwellTime(Integer dwellTime, String zoneIdentifier, String siteId) {
        Map<String, Integer> dwellTimes = getDwellTimeForZoneIdentifierForSiteID(siteId);
        dwellTimes.put(zoneIdentifier, dwellTime);
    }

    /**
     * Unlike the other getters this does not create suspension info, so null means the site has no
     * suspension rule; it still creates an empty site info entry for an unknown site ID.
     */
    private Map<String, Object> getSuspensionInfoForSiteID(String siteID) {
        Map<String, Object> retVal;
        if (TextUtils2.isBlank(siteID)) {
            retVal = null;
        } else {
            Map<String, Object> siteInfo = getSiteInfoForSiteID(siteID);
            retVal = (Map<String, Object>) siteInfo.get(BC_SITE_INFO_SUSPENSION_INFO_KEY);
        }
        return retVal;
    }

    /**
     * Keys of mSiteInfoForSiteID are site IDs, and each value is a plain HashMap created here on
     * first lookup. Because any lookup adds an entry, the all-sites loops also visit sites that
     * were only looked up.
     */
    private Map<String, Object> getSiteInfoForSiteID(String siteId) {
        Map<String, Object> retVal = (Map<String, Object>) mSiteInfoForSiteID.get(siteId);
        if (retVal == null) {
            retVal = new HashMap<String, Object>();
            mSiteInfoForSiteID.put(siteId, retVal);
        }
        return retVal;
    }

    private void setSuspensionInfo(Map<String, Object> suspensionInfo, String siteID) {
        if (TextUtils2.isBlank(siteID) || suspensionInfo == null) {
            //nothing to do
        } else {
            Map<String, Object> siteInfo = getSiteInfoForSiteID(siteID);
            siteInfo.put(BC_SITE_INFO_SUSPENSION_INFO_KEY, suspensionInfo);
        }
    }

    private void removeSuspensionInfoForSiteID(String siteId) {
        if (TextUtils2.isBlank(siteId)) {
            //nothing to do
        } else {
            Map<String, Object> siteInfo = getSiteInfoForSiteID(siteId);
            siteInfo.remove(BC_SITE_INFO_SUSPENSION_INFO_KEY);
        }
    }

    //used for verifying if a beacon has exited a zone
    private void cacheBeaconForZoneIdentifier(BCBeacon beacon, String zoneIdentifier) {
        // Beacons accumulate per zone value, across sites, until the exit monitor reports their
        // serial numbers; the contains check relies on BCBeaconInternal equality to avoid
        // duplicates.
        synchronized(beaconsLock) {
            BCBeaconInternal mb = (BCBeaconInternal) beacon;
            List<BCBeaconInternal> beacons = mBeaconsForZoneIndentifier.get(zoneIdentifier);
            if(beacons==null){
                beacons=new ArrayList<BCBeaconInternal>();
                mBeaconsForZoneIndentifier.put(zoneIdentifier, beacons);
            }
            if(beacons!=null && !beacons.contains(mb)) {
                beacons.add(mb);
            }
        }
    }
    //called by the exit monitor to verify if exit has happened in the zones
    //parameter: serial numbers of beacons to drop from the cached beacons of the zones
    private void checkExitZone(List<String> beacons) {
        // Passes every zone info of every known site to exitZone along with the reported serial
        // numbers, under mSharedObjectLock so it does not interleave with event handling.
        BCLog.Log.d(TAG,"checkExitZone "+beacons.size());
        synchronized(mSharedObjectLock) {
            Date now = new Date();
            for (String siteId : mSiteInfoForSiteID.keySet()) {
                Map<String, Object> sitesInfo = getZoneInfoForZoneIdentifierForSiteID(siteId);
                if (sitesInfo != null) {
                    for (String zoneId:sitesInfo.keySet()) {
                        exitZone((Map<String, Object>) sitesInfo.get(zoneId), zoneId, beacons);
                    }
                }
            }
        }
    }
    //receives zoneinfo object with all the information about the zone current state in the site and other infos
    private void exitZone(Map<String, Object> zoneInfo, String zoneIdentifier, List<String> beacons) {
        // Only a zone that is inside and has been ranged can exit. On exit the callback fires, the
        // zone goes outside with an exit time, and the dwell status resets so dwell can fire on
        // the next stay; the in-zone status is reset only by the entry timer logic.
        if (zoneInfo == null) {
            //shouldn't be happening ...
        }
        else {
            BCZone zone = (BCZone) zoneInfo.get(BC_ZONE_INFO_OBJECT_KEY);
            if (zone != null && zone.getZoneState().getValue() == BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue() && zone.getLastRangedBeaconsInZoneAt() != null) {
                if (isZoneExit(zoneIdentifier, beacons)) {
                    BCLog.Log.d(TAG, "exit zone " + zoneInfo.get(BC_ZONE_INFO_ZONE_IDENTIFIER_KEY));
                    if (mCallback != null && mCallback.get() != null) {
                        mCallback.get().didExitZone(zone);
                    }
                    zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_OUTSIDE);
                    zone.setExitedZoneAt(new Date());
                    zoneInfo.put(BC_ZONE_INFO_DWELL_STATUS_KEY, CallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
                }
            }
        }
    }

    /**
     * A null zone identifier forces an exit, as suspension uses. Otherwise reported serial numbers
     * are removed from the zone's cached beacons, and the zone exits once none remain: with A and
     * B cached and A reported, B is left and there is no exit; a later report of B empties the
     * list and exits. An absent or already empty list never exits, and beacons without a serial
     * number are never removed.
     */
    private boolean isZoneExit(String zoneIdentifier, List<String> beacons) {
        boolean retVal = false;
        if (zoneIdentifier == null) {
            retVal = true;
        } else {
            synchronized (beaconsLock) {
                List<BCBeaconInternal> beaconsInZone = mBeaconsForZoneIndentifier.get(zoneIdentifier);
                //the beacons in the zone has never been ranged just yet ... so go no further exit is not happening just yet
                if (beaconsInZone == null) {
                    retVal = false;
                } else {
                    if (beaconsInZone.isEmpty()) {
                        retVal = false; // no beacon have ranged in that zone yet
                    } else {
                        Iterator<BCBeaconInternal> iBeacs = beaconsInZone.iterator();
                        while (iBeacs.hasNext()) {
                            BCBeaconInternal bcIt = iBeacs.next();
                            String sNum = bcIt.getSerialNumber();
                            if (sNum != null) {  //skip beacons without serial number
                                if (beacons.contains(sNum)) {
                                    iBeacs.remove();
                                }
                            }
                        }
                        retVal = beaconsInZone.isEmpty();
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Registers the exit callback under this instance's unique name.
     */
    private void startMonitoringZoneExit(){
        ServiceLocator.getInstance().getBeaconExitMonitor().addCallback(getUniqueName(), mExitMonitorCallback);
    }

    //tell the SDK to monitor the specified categories
    private void monitorZoneIdentifierKeys(){
        // Removing first keeps one trigger under this name; the new filter selects categories
        // carrying any monitored key, and a repeat count of Integer.MAX_VALUE lets the trigger
        // keep firing.
        mEventManager.removeMonitoredEvent(ZONE_MONITOR_IDENTIFIER);
        BCEventFilter eventFilter=BCEventFilter.filterByCategoriesWithCustomValueKeys(mZoneIdentifierKeys);
        BCTrigger trigger=new BCTrigger(ZONE_MONITOR_IDENTIFIER, Arrays.asList(new IBCEventFilter[]{eventFilter}));
        trigger.setRepeatCount(Integer.MAX_VALUE);
        //start trigger
        mEventManager.monitorEventWithTrigger(trigger, mEventManagerCallback);
    }
}
