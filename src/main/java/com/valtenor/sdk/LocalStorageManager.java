/*
 * Stores beacons, sites, beacon visits, events, event summaries, visit statuses and cache-state
 * timestamps in a local SQLite database, and rebuilds those objects from it. Every public method
 * opens the database through openReadableDatabase or openWritableDatabase. Those return null when
 * local storage was off in the SDK configuration at construction, or when no helper exists and no
 * service context is available to get one; callers then get null, an empty collection or no write.
 * Each public operation runs in its own transaction. Beacons and sites are saved by deleting the
 * old rows and inserting new ones, while visits, events, summaries and visit statuses are upserted
 * by checking for an existing key first. Reads map cursor columns by position against the static
 * column arrays, so each array's order must match the read method that uses it.
 */
package com.valtenor.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one lazily fetched DatabaseHelper that all public methods share. Callers need no setup
 * beyond construction, because each method opens the database itself and starts its own
 * transaction.
 */
class LocalStorageManager
{
    /**
     * Stays null until the first open that finds a service context. openWritableDatabase also
     * replaces it after closing it on a locked-database error.
     */
    private DatabaseHelper dbHelper;
    /**
     * Captured once in the constructor from the SDK configuration. Every database open is gated on
     * it.
     */
    private volatile Boolean storageEnabled;

    /**
     * Reads the storage flag once. Later changes to the configuration are not seen by this
     * instance, so enabling storage afterwards needs a new manager.
     */
    public LocalStorageManager()
    {
        // The ServiceLocator must already hold a configuration, because isUseLocalStorage is
        // called on the result without a null check.
        final SdkConfiguration configuration = ServiceLocator.getInstance().getSdkConfiguration();
        storageEnabled = configuration.isUseLocalStorage();
    }

    /**
     * Determine if the database is enabled.
     */
    public boolean isStorageEnabled()
    {
        synchronized(storageEnabled)
        {
            return storageEnabled;
        }
    }

    /**
     * Cursor indexes in queryBeacon follow this order, from 0 for beaconID to 20 for eddystoneURL.
     * insertBeacon also writes syncStatus, which is not listed here, so that column is only used
     * in where clauses.
     */
    private static String[] beaconColumns = new String[] {"beaconID", "bluetoothAddress", "iBeaconKey", "major", "minor", "proximityUUIDString", "siteID", "siteName", "name", "serialNumber", "syncedAt", "measuredPowerAt1Meter","mapID", "mapPointX", "mapPointY", "networkAccessOwnershipID", "networkAccessPermittedRoleIDs", "networkAccessBeginsAt", "networkAccessEndsAt", "eddystoneUID", "eddystoneURL"};
    /**
     * readBeaconVisit reads indexes 0 through 33 in this order. Adding a column anywhere but the
     * end shifts every later index there.
     */
    private static String[] beaconVisitColumns = new String[] {"beaconVisitID", "SDKVersion", "firmwareVersion", "proximityUUIDString", "bluetoothAddress", "major", "minor", "serialNumber", "siteID", "deviceUUID", "sessionUUID", "beganAt", "rssiWhenVisitBegan", "endedAt", "rssiWhenVisitEnded", "batteryLevel", "latitude", "longitude", "deviceWasClosestAt", "cDist", "rssiWhenDeviceWasClosest", "enteredCProxAt", "rssiWhenCProxEntered", "exitedCProxAt", "rssiWhenCProxExited", "cProxID", "verificationStatusID", "lastRangedAt", "lastPostedAt", "beganInBackground", "endedInBackground", "version", "beaconModeID", "currentlyVisiting"};
    /**
     * querySite walks these columns with a running counter, so its reads must keep exactly this
     * sequence.
     */
    private static String[] siteColumns = new String[] {"beaconCount", "createdAt", "modifiedAt", "cachedAt", "siteID", "name", "teamID", "notes", "syncedAt" , "siteAccessTypeInJson", "mapsInJson", "addressInJson"};
    /**
     * readCacheState reads the first six entries by position and returns the seventh,
     * cacheTypeKey, as the map key. The cacheType column it filters on is not selected.
     */
    private static String[] cacheStateColumns = new String[] {"lastCompletedAccessSync", "lastCompletedFullSync", "lastCompletedRefresh", "latestModifiedAt", "lastValidatedWithNoActionRequired", "objectCountAfterLastSync", "cacheTypeKey"};
    /**
     * queryBeaconCategories reads back only indexes 1 and 2; beaconID serves as the filter.
     */
    private static String[] beaconCategoryColumns = new String[] {"beaconID", "categoryID", "name"};
    /**
     * queryCustomValue reads these as indexes 0, 1 and 2 onto ID, key and value.
     */
    private static String[] customValueColumns = new String[] {"customValueID", "key", "value"};
    /**
     * In each of the link-table arrays, only customValueID at index 0 is read; the beacon, site or
     * category ID column serves as the filter.
     */
    private static String[] customValueBeaconColumns = new String[] {"customValueID", "beaconID"};
    private static String[] customValueSiteColumns = new String[] {"customValueID", "siteID"};
    private static String[] customValueCategoryColumns = new String[] {"customValueID", "categoryID"};
    /**
     * readEvent reads indexes 0 through 23 in this order, so this array and that method must
     * change together.
     */
    private static String[] eventColumns = new String[] {"eventID", "eventIdentifier", "eventName", "customDeviceIdentifier", "sessionUUID", "siteID", "siteName", "beaconID", "beaconName", "categoryID", "categoryName", "beganAt", "endedAt", "rssi", "accuracy", "mapID", "mapX", "mapY", "beganInBackground", "endedInBackground", "value1", "value2", "value3", "lastPostedAt"};
    /**
     * readEventSummary reads indexes 0 through 4 in this order.
     */
    private static String[] eventSummaryColumns = new String[] {"eventIdentifier", "eventName", "triggeredCount", "firstTriggeredAt", "lastTriggeredAt"};
    /**
     * readVisitStatus reads these by position onto key, backoff, attempts and last attempt time.
     */
    private static String[] visitStatusColumns = new String[] {"serialNumber", "status", "missesCounter", "lastRangedAt"};

    /**
     * Returns the helper's readable database, or null when storage is disabled or no helper can be
     * obtained. The helper is fetched once and then kept in dbHelper for later calls.
     */
    private SQLiteDatabase openReadableDatabase()
    {
        if (isStorageEnabled())
        {
            // DatabaseHelper.getInstance is only called once a service context exists. Until then,
            // every open returns null and callers fall back to their empty results.
            if (dbHelper == null
                    && ValteNorSDKService.getServiceContext() != null)
            {
                dbHelper = DatabaseHelper.getInstance();
            }

            if (dbHelper != null)
            {
                return dbHelper.getReadableDatabase();
            }
        }
        return null;
    }

    /**
     * @return may return null. Must always test result.
     */
    private SQLiteDatabase openWritableDatabase()
    {
        if (isStorageEnabled())
        {
            if (dbHelper == null
                    && ValteNorSDKService.getServiceContext() != null)
            {
                dbHelper = DatabaseHelper.getInstance();
            }

            if (dbHelper != null)
            {
                try
                {
                    return dbHelper.getWritableDatabase();
                }
                catch(SQLiteDatabaseLockedException ex)
                {
                    // A locked database is closed and reopened once.
                    dbHelper.close();
                    // A fresh helper is fetched after the close. The second getWritableDatabase is
                    // outside the try, so a second lock error reaches the caller as an exception.
                    dbHelper = DatabaseHelper.getInstance();

                    BCLog.Log.d("BCLocalStorageManager", "reopen sqlite db.");

                    return dbHelper.getWritableDatabase();
                }
            }
        }
        return null;
    }

    /**
     * Deletes the stored beacon with its categories, category values and custom-value links, then
     * inserts the new state, all in one transaction. If insertBeacon throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back the delete as well.
     */
    public void replaceBeacon(final BCBeaconInternal beacon, final String siteID)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null)
        {
            // Every public method follows this pattern: begin, do the work, mark success, and
            // always end in finally. A thrown exception therefore rolls back everything done since
            // begin.
            db.beginTransaction();
            try
            {
                deleteBeacon(beacon, db);
                insertBeacon(beacon, db);

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Keyed by beaconID: deleteBeacon removes the rows matching beacon.getBeaconID() before the
     * insert, so saving the same beacon twice leaves one beacon row, not two.
     */
    public void saveBeacon(final BCBeaconInternal beacon)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null)
        {
            db.beginTransaction();
            try
            {
                deleteBeacon(beacon, db);
                insertBeacon(beacon, db);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns null when storage is unavailable, when no row matches, or when the matching row is
     * marked unauthorized. The transaction keeps the beacon row and its category and custom-value
     * rows consistent while they are read with several queries.
     */
    public BCBeaconInternal getBeaconByIBeaconKey(final String key)
    {
        final SQLiteDatabase db = openReadableDatabase();
        if (db == null) { return null; }

        db.beginTransaction();
        try
        {
            // The filter "not syncStatus = ?" is NULL for a row whose syncStatus is null, and
            // SQLite treats that as no match. So a beacon saved without a sync status cannot be
            // found here, not only an unauthorized one.
            final BCBeaconInternal beacon = queryBeacon("iBeaconKey = ? and not syncStatus = ?", new String[] {key, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
            return beacon;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Same lookup and unauthorized filter as getBeaconByIBeaconKey, matched on the
     * bluetoothAddress column instead.
     */
    public BCBeaconInternal getBeaconByBluetoothAddress(final String bluetoothAddress)
    {
        final SQLiteDatabase db = openReadableDatabase();
        if (db == null) { return null; }

        db.beginTransaction();
        try
        {
            final BCBeaconInternal beacon = queryBeacon("bluetoothAddress = ? and not syncStatus = ?", new String[] {bluetoothAddress, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
            return beacon;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Matches the argument exactly against the stored eddystoneUID column, with the same
     * unauthorized and null-status exclusion as the other beacon lookups.
     */
    public BCBeaconInternal getBeaconByEddystoneUid(final String namespace)
    {
        final SQLiteDatabase db = openReadableDatabase();
        if (db == null) { return null; }

        db.beginTransaction();
        try
        {
            final BCBeaconInternal beacon = queryBeacon("eddystoneUID = ? and not syncStatus = ?", new String[] {namespace, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
            return beacon;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Insert or update a beacon visit.
     */
    public void saveBeaconVisit(final BCBeaconVisit beaconVisit)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null)
        {
            db.beginTransaction();
            try
            {
                // upsertBeaconVisit reads and then writes. Running both inside this transaction
                // keeps the existence check and the chosen insert or update together.
                upsertBeaconVisit(beaconVisit, db);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Insert or update all the beacon visits.
     */
    public void saveBeaconVisits(final List<BCBeaconVisit> beaconVisits)
    {
        // The list must not be null, because it is iterated directly.
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null)
        {
            db.beginTransaction();
            try
            {
                // setTransactionSuccessful is only reached after the loop, so a failure on any
                // visit rolls back the whole batch, including visits already written in this call.
                for(BCBeaconVisit bv : beaconVisits)
                {
                    upsertBeaconVisit(bv, db);
                }

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Uses two separate transactions. The age cut commits first, so the count cap only sees rows
     * that survived it, and a failure in the second step does not undo the first.
     */
    public void pruneBeaconVisits(final Date pruneDate, final int maxRowCount)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null)
        {
            db.beginTransaction();
            try
            {
                // Deletes by age alone, whether or not the visit ended or was posted. beganAt is
                // stored as epoch milliseconds, the same unit as pruneDate.getTime().
                db.delete("BCBeaconVisit", "beganAt < ?", new String[]{String.valueOf(pruneDate.getTime())});

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }

            // A maxRowCount of zero or less turns the count cap off.
            if (maxRowCount > 0)
            {
                db.beginTransaction();
                try
                {
                    // Trim posted records once there are more than maxRowCount.
                    int rowCount = countRows("BCBeaconVisit", "endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt", db);
                    if (rowCount > maxRowCount)
                    {
                        // Example: with 120 qualifying rows and maxRowCount 100, the subquery
                        // keeps the 100 with the latest beganAt, and the other 20 qualifying rows
                        // are deleted. Rows outside the filter are never touched.
                        int deleteCount = db.delete("BCBeaconVisit", "endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt and beaconVisitID not in (select beaconVisitID from BCBeaconVisit where endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt order by beganAt desc limit ?)", new String[]{String.valueOf(maxRowCount)});
                        BCLog.Log.d("BCLocalStorageManager", String.format("BCBeaconVisit deleted %d rows", deleteCount));
                    }

                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * selection is SQL text from the caller, with ? placeholders bound from selectionValues; a
     * null selection returns every row. When storage is unavailable, an empty list is returned
     * instead of null.
     */
    public List<BCBeaconVisit> getBeaconVisits(final String selection, final String[] selectionValues)
    {
        final SQLiteDatabase db = openReadableDatabase();
        if (db == null) { return new ArrayList<BCBeaconVisit>(); }

        db.beginTransaction();
        try
        {
            final List<BCBeaconVisit> beaconVisits = queryBeaconVisits(selection, selectionValues, db);
            db.setTransactionSuccessful();
            return beaconVisits;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Replaces the site row and its custom-value links in one transaction, keyed by getSiteID, in
     * the same way saveBeacon does for beacons.
     */
    public void saveSite(final BCSiteInternal site)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null)
        {
            db.beginTransaction();
            try
            {
                deleteSite(site, db);
                insertSite(site, db);

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns null when storage is unavailable or no authorized row matches. Sites use the same
     * BCBeacon sync-status values, so a site stored with a null syncStatus is also excluded by the
     * filter.
     */
    public BCSiteInternal getSiteById(final String siteID)
    {
        final SQLiteDatabase db = openReadableDatabase();
        if (db == null) { return null; }

        db.beginTransaction();
        try
        {
            final BCSiteInternal site = querySite("siteID = ? and not syncStatus = ?", new String[] {siteID, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
            return site;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Does nothing for a null map or for a cacheType outside the range 0 to 3. Each entry's key
     * becomes the cacheTypeKey column.
     */
    public void saveCacheStates(final Map<String, BeaconTimestamps> cacheStates, final int cacheType)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null && cacheStates != null && cacheType <= 3 && cacheType >= 0)
        {
            db.beginTransaction();
            try
            {
                for(String key : cacheStates.keySet())
                {

                    final ContentValues values = cacheStateToValues(key, cacheStates.get(key));
                    // cacheType is added after conversion because cacheStateToValues only knows
                    // the key and the timestamps.
                    values.put("cacheType", cacheType);

                    // SQLite's replace inserts the row or, on a unique-constraint conflict,
                    // deletes the conflicting row and inserts this one. Which columns form that
                    // constraint is set by the schema.
                    db.replace("BCCacheState", null, values);
                }

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Never returns null. An out-of-range type or unavailable storage gives an empty map.
     */
    public Map<String, BeaconTimestamps> getCacheStates(final int cacheType)
    {
        final Map<String, BeaconTimestamps> cacheStates = new HashMap<>();
        if (cacheType <= 3 && cacheType >= 0)
        {
            final SQLiteDatabase db = openReadableDatabase();
            if (db != null)
            {
                db.beginTransaction();
                try
                {
                    final Cursor c = db.query("BCCacheState", cacheStateColumns, "cacheType = ?", new String[] {String.valueOf(cacheType)}, null, null, null);
                    if (c != null)
                    {
                        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop
                        // body is skipped and the map stays empty.
                        c.moveToFirst();
                        while(!c.isAfterLast())
                        {
                            final BeaconTimestamps cacheState = new BeaconTimestamps();
                            String key = readCacheState(cacheState, c);
                            // Rows whose cacheTypeKey is null are dropped. If two rows share a
                            // key, the one read last wins in the map.
                            if (key != null)
                            {
                                cacheStates.put(key, cacheState);
                            }

                            c.moveToNext();
                        }
                        c.close();

                        // Only marked successful when a cursor came back. Otherwise endTransaction
                        // rolls back a read-only transaction, which changes nothing.
                        db.setTransactionSuccessful();
                    }
                }
                finally
                {
                    db.endTransaction();
                }
            }
        }
        return cacheStates;
    }

    /**
     * Same 0 to 3 range guard as saveCacheStates. Out-of-range types leave the table unchanged.
     */
    public void deleteCacheStates(final int cacheType)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null && cacheType <= 3 && cacheType >= 0)
        {
            db.beginTransaction();
            try
            {
                db.delete("BCCacheState", " cacheType = ?", new String[] {String.valueOf(cacheType)});
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Clears every cache type at once, with no range check.
     */
    public void deleteAllCacheStates()
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null)
        {
            db.beginTransaction();
            try
            {
                db.delete("BCCacheState", null, null);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Skips null events and blank eventIDs, because eventID is the key upsertEvent uses to decide
     * between update and insert.
     */
    public void saveEvent(final BCEvent event)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null && event != null && !TextUtils2.isBlank(event.getEventID()))
        {
            db.beginTransaction();
            try
            {
                upsertEvent(event, db);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Each element goes to upsertEvent without the null and blank-ID checks that saveEvent
     * applies. One failure rolls back the whole batch.
     */
    public void saveEvents(final List<BCEvent> events)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null)
        {
            db.beginTransaction();
            try
            {
                for(BCEvent event : events)
                {
                    upsertEvent(event, db);
                }

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes only events that ended and were posted: first those begun before pruneDate, then the
     * oldest beyond maxRowCount. Open or unposted events are
     * kept by both steps.
     */
    public void pruneEvents(final Date pruneDate, final int maxRowCount)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null)
        {
            db.beginTransaction();
            try
            {
                // beganAt is compared in epoch milliseconds. An event with a null beganAt fails
                // the comparison and is kept by this step.
                db.delete("BCEvent", "beganAt < ? and endedAt is not null and lastPostedAt is not null", new String[]{String.valueOf(pruneDate.getTime())});

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }

            if (maxRowCount > 0)
            {
                db.beginTransaction();
                try
                {
                    // Trim posted records once there are more than maxRowCount.
                    int rowCount = countRows("BCEvent", "endedAt is not null and lastPostedAt is not null", db);
                    if (rowCount > maxRowCount)
                    {
                        // Example: with 50 qualifying events and maxRowCount 40, the 40 with the
                        // latest beganAt stay and 10 are deleted. Open or unposted events are
                        // outside both the count and the delete.
                        int deleteCount = db.delete("BCEvent", "endedAt is not null and lastPostedAt is not null and eventID not in (select eventID from BCEvent where endedAt is not null and lastPostedAt is not null order by beganAt desc limit ?)", new String[]{String.valueOf(maxRowCount)});
                        BCLog.Log.d("BCLocalStorageManager", String.format("BCEvent deleted %d rows", deleteCount));
                    }

                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Same contract as getBeaconVisits: raw selection with bound values, and an empty list when
     * storage is unavailable.
     */
    public List<BCEvent> getEvents(final String selection, final String[] selectionValues)
    {
        final SQLiteDatabase db = openReadableDatabase();
        if (db == null) { return new ArrayList<BCEvent>(); }

        db.beginTransaction();
        try
        {
            final List<BCEvent> events = queryEvents(selection, selectionValues, db);
            db.setTransactionSuccessful();
            return events;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * eventIdentifier is the upsert key for summaries, so null summaries and blank identifiers are
     * skipped.
     */
    public void saveEventSummary(final BCEventSummary eventSummary)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null && eventSummary != null && !TextUtils2.isBlank(eventSummary.getEventIdentifier()))
        {
            db.beginTransaction();
            try
            {
                upsertEventSummary(eventSummary, db);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns a summary only when exactly one row matches the selection. Zero or several matches
     * give null, as does unavailable storage.
     */
    public BCEventSummary getEventSummary(final String selection, final String[] selectionValues)
    {
        final SQLiteDatabase db = openReadableDatabase();
        if (db == null) { return null; }

        db.beginTransaction();
        try
        {
            final List<BCEventSummary> events = queryEventSummaries(selection, selectionValues, db);
            // Marked successful before the size check, so the read transaction commits even when
            // null is returned.
            db.setTransactionSuccessful();

            if (events.size() == 1)
            {
                return events.get(0);
            }
        }
        finally
        {
            db.endTransaction();
        }
        return null;
    }

    /**
     * visitStatus.getKey() is stored in the serialNumber column and is the upsert key, so blank
     * keys are skipped.
     */
    public void saveVisitStatus(final VisitStatus visitStatus)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null && visitStatus != null && !TextUtils2.isBlank(visitStatus.getKey()))
        {
            db.beginTransaction();
            try
            {
                upsertVisitStatus(visitStatus, db);

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Same contract as getBeaconVisits: raw selection with bound values, and an empty list when
     * storage is unavailable.
     */
    public List<VisitStatus> getVisitStatuses(final String selection, final String[] selectionValues)
    {
        final SQLiteDatabase db = openReadableDatabase();
        if (db == null) { return new ArrayList<VisitStatus>(); }

        db.beginTransaction();
        try
        {
            final List<VisitStatus> visitStatuses = queryVisitStatuses(selection, selectionValues, db);
            db.setTransactionSuccessful();
            return visitStatuses;
        }
        finally
        {
            db.endTransaction();
        }
    }

    public void deleteAllVisitStatuses()
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null)
        {
            db.beginTransaction();
            try
            {
                db.delete("BCVisitStatus", null, null);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Builds a beacon from the first matching row only; any further matches are ignored. The
     * cursor is closed before the category and custom-value queries, so their cursors do not
     * overlap with it.
     */
    private BCBeaconInternal queryBeacon(final String selection, final String[] selectionValues, final SQLiteDatabase db)
    {
        BCBeaconInternal beacon = null;
        Cursor c = db.query("BCBeacon", beaconColumns, selection, selectionValues, null, null, null);
        if (c != null && c.moveToFirst())
        {
            beacon = new BCBeaconInternal();
            beacon.setBeaconID(c.getString(0));

            beacon.setBluetoothAddress(c.getString(1));

            // The iBeaconKey column (2) is not read back.

            if (!c.isNull(3)) { beacon.setMajor(c.getInt(3)); }
            // Nullable numeric columns are checked first, so a missing major or minor leaves the
            // object's default instead of reading 0.
            if (!c.isNull(4)) { beacon.setMinor(c.getInt(4)); }

            beacon.setProximityUUIDString(c.getString(5));

            beacon.setSiteID(c.getString(6));

            beacon.setSiteName(c.getString(7));

            beacon.setName(c.getString(8));

            beacon.setSerialNumber(c.getString(9));

            // Stored as epoch milliseconds by insertBeacon, and turned back into a Date here.
            if (!c.isNull(10)) { beacon.setSyncedAt(new Date(c.getLong(10)));  }

            if (!c.isNull(11)) { beacon.setMeasuredPowerAt1Meter(c.getInt(11)); }

            // A beacon read back is always marked restored. The stored syncStatus column only
            // filters which rows are found.
            beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

            // A map point is rebuilt only when the map ID and both coordinates are present. A
            // partial set leaves the beacon without a map point.
            if (!c.isNull(12) && !c.isNull(13) && !c.isNull(14))
            {
                BCPoint point = new BCPoint();
                point.setX(c.getDouble(13));
                point.setY(c.getDouble(14));
                BCMapPoint mapPoint = new BCMapPoint();
                mapPoint.setMapID(c.getString(12));
                mapPoint.setPoint(point);
                beacon.setMapPoint(mapPoint);
            }

            // Network access needs both an ownership ID and a role list. If any role ID fails to
            // parse, parseNetworkAccessRoles returns null and the whole network access is dropped,
            // its dates included.
            if (!c.isNull(15) && !c.isNull(16))
            {
                BCNetworkAccess networkAccess = new BCNetworkAccess();
                final BCNetworkAccessOwnerShip ownerShip = new BCNetworkAccessOwnerShip();
                ownerShip.setId(c.getInt(15));
                networkAccess.setOwnership(ownerShip);
                final BCNetworkAccessRole[] permittedRoles = parseNetworkAccessRoles(c.getString(16));
                if (permittedRoles != null)
                {
                    networkAccess.setPermittedRoles(permittedRoles);

                    if (!c.isNull(17)) { networkAccess.setBeginsAt(new Date(c.getLong(17))); }
                    if (!c.isNull(18)) { networkAccess.setEndsAt(new Date(c.getLong(18))); }

                    beacon.setNetworkAccess(networkAccess);
                }
            }

            // An Eddystone object is built when either the UID or the URL is stored, and only the
            // present parts are set on it.
            if (!c.isNull(19) || !c.isNull(20))
            {
                BCEddystone eddystone = new BCEddystone();
                if ((!c.isNull(19))) { eddystone.setUid(c.getString(19));}
                if ((!c.isNull(20))) { eddystone.setURL(c.getString(20));}
                beacon.setEddystone(eddystone);
            }
            beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

            c.close();

            // Categories and custom values come from their link tables through further queries on
            // the same database and transaction.
            final List<BCCategory> categories = queryBeaconCategories(beacon.getBeaconID(), db);
            beacon.setCategories(categories.toArray(new BCCategory[categories.size()]));

            final List<BCCustomValue> customValues = queryBeaconCustomValues(beacon.getBeaconID(), db);
            beacon.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));
        }
        return beacon;
    }

    /**
     * Turns the comma-separated ID list that joinRoleIds writes back into role objects. For
     * example, "3,7" gives roles with IDs 3 and 7. Any entry that is not a number makes the whole
     * result null.
     */
    private BCNetworkAccessRole[] parseNetworkAccessRoles(final String roles)
    {
        // An empty string splits to one empty element, which fails to parse and yields null. A
        // string of only commas splits to an empty array, which also yields null.
        final String[] roleIDs = roles.split(",");
        if (roleIDs.length > 0)
        {
            final BCNetworkAccessRole[] permittedRoles = new BCNetworkAccessRole[roleIDs.length];
            int index = 0;
            for(String roleId : roleIDs)
            {
                final BCNetworkAccessRole networkAccessRole = new BCNetworkAccessRole();
                try
                {
                    // Integer.valueOf accepts only an optional sign and digits, so an entry with
                    // surrounding spaces, such as " 7", throws and ends the parse.
                    networkAccessRole.setId(Integer.valueOf(roleId));

                    permittedRoles[index++] = networkAccessRole;
                }
                catch (final NumberFormatException ex)
                {
                    BCLog.Log.d("BCLocalStorageManager", ex.toString());
                    return null;
                }
            }
            return permittedRoles;
        }
        return null;
    }

    /**
     * Reads every matching row through readBeaconVisit, and returns an empty list when nothing
     * matches.
     */
    private List<BCBeaconVisit> queryBeaconVisits(final String selection, final String[] selectionValues, final SQLiteDatabase db)
    {
        List<BCBeaconVisit> beaconVisits = null;
        final Cursor c = db.query("BCBeaconVisit", beaconVisitColumns, selection, selectionValues, null, null, null);
        if (c != null)
        {
            beaconVisits = new ArrayList<>();
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                beaconVisits.add(readBeaconVisit(c));

                c.moveToNext();
            }
            c.close();
        }
        return beaconVisits;
    }

    /**
     * Reads the first matching row only. Each isNull(index++) check moves past its column, and the
     * getter then reads index - 1, so the column checked and the column read are the same one.
     */
    private BCSiteInternal querySite(final String selection, final String[] selectionValues, final SQLiteDatabase db)
    {
        BCSiteInternal site = null;
        final Cursor c = db.query("BCSite", siteColumns, selection, selectionValues, null, null, null);
        if (c != null && c.moveToFirst())
        {
            site = new BCSiteInternal();

            int index = 0;
            site.setBeaconCount(c.getInt(index++));


            // Example: for createdAt, isNull checks column 1, index becomes 2, and getLong(index -
            // 1) reads column 1.
            if (!c.isNull(index++)) { site.setCreatedAt(new Date(c.getLong(index - 1))); }
            if (!c.isNull(index++)) { site.setModifiedAt(new Date(c.getLong(index - 1))); }
            if (!c.isNull(index++)) { site.setCachedAt(new Date(c.getLong(index - 1))); }

            // beaconCount and siteID are read without a null check; getInt returns 0 for a null
            // beaconCount.
            site.setSiteID(c.getString(index++));

            if (!c.isNull(index++)) { site.setName(c.getString(index - 1)); }

            if (!c.isNull(index++)) { site.setTeamID(c.getString(index - 1)); }

            if (!c.isNull(index++)) { site.setNotes(c.getString(index - 1)); }

            if (!c.isNull(index++)) { site.setSyncedAt(new Date(c.getLong(index - 1))); }

            if (!c.isNull(index++))
            {
                String siteAccessTypeJson = c.getString(index - 1);
                // Gson throws on malformed stored JSON, which ends the whole read. A stored JSON
                // null gives null and leaves the field unset.
                final BCSiteAccessType siteAccessType = GsonHolder.getGson().fromJson(siteAccessTypeJson, BCSiteAccessType.class);
                if (siteAccessType != null) {
                    site.setSiteAccessType(siteAccessType);
                }
            }

            if (!c.isNull(index++))
            {
                final String mapsJson = c.getString(index - 1);
                BCMap[] maps = GsonHolder.getGson().fromJson(mapsJson, BCMap[].class);
                if (maps != null)
                {
                    site.setMaps(maps);
                }
            }

            if (!c.isNull(index++))
            {
                final String addressJson = c.getString(index - 1);
                final BCAddress address = GsonHolder.getGson().fromJson(addressJson, BCAddress.class);
                if (address != null)
                {
                    site.setAddress(address);
                }
            }
            // As with beacons, a site read back is always marked restored.
            site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

            c.close();

            // The custom values load after the site cursor is closed, through the
            // BCCustomValueSite links.
            final List<BCCustomValue> customValues = querySiteCustomValues(site.getSiteID(), db);
            site.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));
        }
        return site;
    }

    /**
     * For each category row, the category's custom values are queried while the category cursor is
     * still open. Returns an empty list, never null.
     */
    private List<BCCategory> queryBeaconCategories(final String beaconID, final SQLiteDatabase db)
    {
        List<BCCategory> categories = new ArrayList<>();
        final Cursor c = db.query("BCBeaconCategory", beaconCategoryColumns, "beaconID = ?", new String[] {beaconID}, null, null, null);
        if (c != null)
        {
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                final BCCategory category = new BCCategory();
                // Column 0, beaconID, is only the filter and is not read back.
                category.setCategoryID(c.getString(1));
                category.setName(c.getString(2));

                categories.add(category);

                final List<BCCustomValue> customValues = queryCategoryCustomValues(category.getCategoryID(), db);
                category.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));

                c.moveToNext();
            }
            c.close();
        }
        return categories;
    }

    /**
     * Resolves each link row to its BCCustomValue with one query per link. A link whose value row
     * is missing is skipped, not added as null.
     */
    private List<BCCustomValue> queryBeaconCustomValues(final String beaconID, final SQLiteDatabase db)
    {
        final List<BCCustomValue> customValues = new ArrayList<>();
        final Cursor c = db.query("BCCustomValueBeacon", customValueBeaconColumns, "beaconID = ?", new String[] {beaconID}, null, null, null);
        if (c != null)
        {
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                final String customValueID = c.getString(0);
                final BCCustomValue customValue = queryCustomValue(customValueID, db);
                if (customValue != null)
                {
                    customValues.add(customValue);
                }
                c.moveToNext();
            }
            c.close();
        }
        return customValues;
    }

    /**
     * Same resolution as queryBeaconCustomValues, through the site link table.
     */
    private List<BCCustomValue> querySiteCustomValues(final String siteID, final SQLiteDatabase db)
    {
        final List<BCCustomValue> customValues = new ArrayList<>();
        final Cursor c = db.query("BCCustomValueSite", customValueSiteColumns, "siteID = ?", new String[] {siteID}, null, null, null);
        if (c != null)
        {
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                final String customValueID = c.getString(0);
                final BCCustomValue customValue = queryCustomValue(customValueID, db);
                if (customValue != null)
                {
                    customValues.add(customValue);
                }
                c.moveToNext();
            }
            c.close();
        }
        return customValues;
    }

    /**
     * Same resolution through the category link table. Since links are keyed by category ID alone,
     * a category shared by several beacons returns the same values for each.
     */
    private List<BCCustomValue> queryCategoryCustomValues(final String categoryID, final SQLiteDatabase db)
    {
        final List<BCCustomValue> customValues = new ArrayList<>();
        final Cursor c = db.query("BCCustomValueCategory", customValueCategoryColumns, "categoryID = ?", new String[] {categoryID}, null, null, null);
        if (c != null)
        {
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                final String customValueID = c.getString(0);
                final BCCustomValue customValue = queryCustomValue(customValueID, db);
                if (customValue != null)
                {
                    customValues.add(customValue);
                }
                c.moveToNext();
            }
            c.close();
        }
        return customValues;
    }

    /**
     * Returns null when no row has the given ID. Callers treat that as a link to be skipped.
     */
    private BCCustomValue queryCustomValue(final String customValueID, final SQLiteDatabase db)
    {
        BCCustomValue customValue = null;
        final Cursor c = db.query("BCCustomValue", customValueColumns, "customValueID = ?", new String[] {customValueID}, null, null, null);
        if (c != null && c.moveToFirst())
        {
            customValue = new BCCustomValue();
            customValue.setCustomValueID(c.getString(0));
            customValue.setKey(c.getString(1));
            customValue.setValue(c.getString(2));

            c.close();
        }
        return customValue;
    }

    /**
     * Returns every matching event in cursor order, with an empty list when nothing matches.
     */
    private List<BCEvent> queryEvents(final String selection, final String[] selectionValues, final SQLiteDatabase db)
    {
        List<BCEvent> events = null;
        final Cursor c = db.query("BCEvent", eventColumns, selection, selectionValues, null, null, null);
        if (c != null)
        {
            events = new ArrayList<>();
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                events.add(readEvent(c));

                c.moveToNext();
            }
            c.close();
        }
        return events;
    }

    /**
     * Returns every matching summary. getEventSummary and upsertEventSummary decide by how many
     * rows come back.
     */
    private List<BCEventSummary> queryEventSummaries(final String selection, final String[] selectionValues, final SQLiteDatabase db)
    {
        List<BCEventSummary> events = null;
        final Cursor c = db.query("BCEventSummary", eventSummaryColumns, selection, selectionValues, null, null, null);
        if (c != null)
        {
            events = new ArrayList<>();
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                events.add(readEventSummary(c));

                c.moveToNext();
            }
            c.close();
        }
        return events;
    }

    /**
     * Returns every matching status. upsertVisitStatus uses the count to choose update or insert.
     */
    private List<VisitStatus> queryVisitStatuses(final String selection, final String[] selectionValues, final SQLiteDatabase db)
    {
        List<VisitStatus> visitStatuses = null;
        final Cursor c = db.query("BCVisitStatus", visitStatusColumns, selection, selectionValues, null, null, null);
        if (c != null)
        {
            visitStatuses = new ArrayList<>();
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                visitStatuses.add(readVisitStatus(c));

                c.moveToNext();
            }
            c.close();
        }
        return visitStatuses;
    }

    /**
     * Writes the beacon row, then each category with its custom values, then the beacon's own
     * custom values and links. Callers run deleteBeacon first in the same transaction, so the
     * plain inserts start from a clean set of rows for this beacon.
     */
    private void insertBeacon(final BCBeaconInternal beacon, SQLiteDatabase db)
    {
        final ContentValues values = new ContentValues();
        values.put("beaconID", beacon.getBeaconID());
        values.put("bluetoothAddress", beacon.getBluetoothAddress());
        // iBeaconKey is stored so getBeaconByIBeaconKey can find the row, although queryBeacon
        // does not read it back.
        values.put("iBeaconKey", beacon.getIBeaconKey());
        values.put("major", beacon.getMajor());
        values.put("minor", beacon.getMinor());
        values.put("proximityUUIDString", beacon.getProximityUUIDString());
        values.put("siteID", beacon.getSiteID());
        values.put("siteName", beacon.getSiteName());
        values.put("name", beacon.getName());
        values.put("serialNumber", beacon.getSerialNumber());
        if (beacon.getSyncedAt() != null) { values.put("syncedAt", beacon.getSyncedAt().getTime()); }
        // Without a sync status, the column stays null and every "not syncStatus = ?" lookup skips
        // this row.
        if (beacon.getSyncStatus() != null) { values.put("syncStatus", beacon.getSyncStatus().getValue()); }
        // An explicit measured power wins; otherwise the loudness setting's value is used. With
        // neither, the column stays null and queryBeacon leaves the field unset.
        if (beacon.getMeasuredPowerAt1Meter() != null)
        {
            values.put("measuredPowerAt1Meter", beacon.getMeasuredPowerAt1Meter());
        }
        else if (beacon.getBeaconLoudness() != null)
        {
            values.put("measuredPowerAt1Meter", beacon.getBeaconLoudness().getMeasuredPowerAt1Meter());
        }
        if (beacon.getMapPoint() != null)
        {
            values.put("mapID", beacon.getMapPoint().getMapID());
            // A map point must carry a point, because getX and getY are called on it directly.
            values.put("mapPointX", beacon.getMapPoint().getPoint().getX());
            values.put("mapPointY", beacon.getMapPoint().getPoint().getY());
        }
        if (beacon.getNetworkAccess() != null)
        {
            if (beacon.getNetworkAccess().getOwnerShip() != null)
            {
                values.put("networkAccessOwnershipID", beacon.getNetworkAccess().getOwnerShip().getId());
            }
            if (beacon.getNetworkAccess().getPermittedRoles() != null)
            {
                // Stored as text like "3,7", which parseNetworkAccessRoles splits when the beacon
                // is read.
                final String roleIdList = joinRoleIds(beacon.getNetworkAccess().getPermittedRoles());
                values.put("networkAccessPermittedRoleIDs", roleIdList);
            }
            if (beacon.getNetworkAccess().getBeginsAt() != null)
            {
                values.put("networkAccessBeginsAt", beacon.getNetworkAccess().getBeginsAt().getTime());
            }
            if (beacon.getNetworkAccess().getEndsAt() != null)
            {
                values.put("networkAccessEndsAt", beacon.getNetworkAccess().getEndsAt().getTime());
            }
        }
        if (beacon.getEddystone() != null)
        {
            if (beacon.getEddystone().getUid() != null)
            {
                values.put("eddystoneUID", beacon.getEddystone().getUid());
            }
            if (beacon.getEddystone().getURL() != null)
            {
                values.put("eddystoneURL", beacon.getEddystone().getURL());
            }
        }

        db.insert("BCBeacon", null, values);

        if (beacon.getCategories() != null)
        {
            for (BCCategory category : beacon.getCategories())
            {
                insertBeaconCategory(beacon.getBeaconID(), category, db);
            }
        }

        if (beacon.getCustomValues() != null)
        {
            for (BCCustomValue customValue : beacon.getCustomValues())
            {
                // Each custom value row is written before the link that points to it.
                insertCustomValue(customValue, db);
                insertBeaconCustomValueLink(beacon.getBeaconID(), customValue, db);
            }
        }
    }

    /**
     * Builds the comma-separated form that parseNetworkAccessRoles reads. Roles 3 and 7 give
     * "3,7", and an empty array gives an empty string. A separator is added before every entry
     * except the first.
     */
    private String joinRoleIds(final BCNetworkAccessRole[] roles)
    {
        final StringBuilder builder = new StringBuilder();
        for (BCNetworkAccessRole role : roles)
        {
            if (builder.length() != 0)
            {
                builder.append(',');
            }
            builder.append(role.getId());
        }
        return builder.toString();
    }

    /**
     * category.getCustomValues() must not be null, because it is iterated without the check
     * insertBeacon applies to the beacon's own values.
     */
    private void insertBeaconCategory(final String beaconID, final BCCategory category, final SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put("beaconID", beaconID);
        values.put("categoryID", category.getCategoryID());
        values.put("name", category.getName());

        db.insert("BCBeaconCategory", null, values);

        for (BCCustomValue customValue : category.getCustomValues())
        {
            insertCustomValue(customValue, db);
            insertCategoryCustomValueLink(category.getCategoryID(), customValue, db);
        }
    }

    /**
     * Plain insert of the value row. The same ID reached through both a beacon and a category is
     * inserted once per path.
     */
    private void insertCustomValue(final BCCustomValue customValue, final SQLiteDatabase db)
    {
        final ContentValues values = new ContentValues();
        values.put("customValueID", customValue.getCustomValueID());
        values.put("key", customValue.getKey());
        values.put("value", customValue.getValue());
        db.insert("BCCustomValue", null, values);
    }

    /**
     * Links the beacon to a value already written by insertCustomValue.
     */
    private void insertBeaconCustomValueLink(final String beaconID, final BCCustomValue customValue, final SQLiteDatabase db)
    {
        final ContentValues values = new ContentValues();
        values.put("beaconID", beaconID);
        values.put("customValueID", customValue.getCustomValueID());
        db.insert("BCCustomValueBeacon", null, values);
    }

    /**
     * Links the category ID to the value. queryCategoryCustomValues finds these by category ID
     * alone.
     */
    private void insertCategoryCustomValueLink(final String categoryID, final BCCustomValue customValue, final SQLiteDatabase db)
    {
        final ContentValues values = new ContentValues();
        values.put("categoryID", categoryID);
        values.put("customValueID", customValue.getCustomValueID());

        db.insert("BCCustomValueCategory", null, values);
    }

    /**
     * Updates when exactly one row has this visit ID and inserts otherwise. The check and the
     * write rely on the caller's transaction to stay together.
     */
    private void upsertBeaconVisit(final BCBeaconVisit beaconVisit, final SQLiteDatabase db)
    {
        final ContentValues values = beaconVisitToValues(beaconVisit, db);
        final List<BCBeaconVisit> existingBeaconVisits = queryBeaconVisits("beaconVisitID = ?", new String[] {beaconVisit.getBeaconVisitID()}, db);
        if (existingBeaconVisits.size() == 1)
        {
            db.update("BCBeaconVisit", values, "beaconVisitID = ?", new String[] {beaconVisit.getBeaconVisitID()});
        }
        else
        {
            db.insert("BCBeaconVisit", null, values);
        }
    }

    /**
     * getBeganAt must not be null, because getTime is called on it directly. Every other optional
     * date is written as an explicit null when absent, so an update clears any stale stored value.
     */
    private ContentValues beaconVisitToValues(final BCBeaconVisit beaconVisit, final SQLiteDatabase db)
    {
        final ContentValues values = new ContentValues();
        values.put("beaconVisitID", beaconVisit.getBeaconVisitID());
        values.put("SDKVersion", beaconVisit.getSDKVersion());
        values.put("firmwareVersion", beaconVisit.getFirmwareVersion());
        values.put("proximityUUIDString", beaconVisit.getProximityUUIDString());
        values.put("bluetoothAddress", beaconVisit.getBluetoothAddress());
        values.put("major", beaconVisit.getMajor());
        values.put("minor", beaconVisit.getMinor());
        values.put("serialNumber", beaconVisit.getSerialNumber());
        values.put("siteID", beaconVisit.getSiteID());
        values.put("deviceUUID", beaconVisit.getDeviceUUID());
        values.put("sessionUUID", beaconVisit.getSessionUUID());
        values.put("beganAt", beaconVisit.getBeganAt().getTime());
        values.put("rssiWhenVisitBegan", beaconVisit.getRSSIWhenVisitBegan());
        if (beaconVisit.getEndedAt() == null)
        {
            // An explicit null, not a missing key, so updating a visit that has not ended also
            // clears any earlier endedAt.
            values.putNull("endedAt");
        }
        else
        {
            values.put("endedAt", beaconVisit.getEndedAt().getTime());
        }
        values.put("rssiWhenVisitEnded", beaconVisit.getRSSIWhenVisitEnded());
        values.put("batteryLevel", beaconVisit.getBatteryLevel());
        values.put("latitude", beaconVisit.getLatitude());
        values.put("longitude", beaconVisit.getLongitude());
        if (beaconVisit.getDeviceWasClosestAt() == null)
        {
            values.putNull("deviceWasClosestAt");
        }
        else
        {
            values.put("deviceWasClosestAt", beaconVisit.getDeviceWasClosestAt().getTime());
        }
        values.put("cDist", beaconVisit.getCDist());
        values.put("rssiWhenDeviceWasClosest", beaconVisit.getRSSIWhenDeviceWasClosest());
        if (beaconVisit.getEnteredCProxAt() == null)
        {
            values.putNull("enteredCProxAt");
        }
        else
        {
            values.put("enteredCProxAt", beaconVisit.getEnteredCProxAt().getTime());
        }
        values.put("rssiWhenCProxEntered", beaconVisit.getRSSIWhenCProxEntered());
        if (beaconVisit.getExitedCProxAt() == null)
        {
            values.putNull("exitedCProxAt");
        }
        else
        {
            values.put("exitedCProxAt", beaconVisit.getExitedCProxAt().getTime());
        }
        values.put("rssiWhenCProxExited", beaconVisit.getRSSIWhenCProxExited());
        values.put("cProxID", beaconVisit.getCProxID());
        values.put("verificationStatusID", beaconVisit.getVerificationStatusID());
        if (beaconVisit.getLastRangedAt() != null)
        {
            values.put("lastRangedAt", beaconVisit.getLastRangedAt().getTime());
        }
        else
        {
            values.putNull("lastRangedAt");
        }
        if (beaconVisit.getLastPostedAt() == null)
        {
            values.putNull("lastPostedAt");
        }
        else
        {
            values.put("lastPostedAt", beaconVisit.getLastPostedAt().getTime());
        }
        // Booleans are stored as 1 or 0, and readBeaconVisit treats only 1 as true.
        values.put("beganInBackground", beaconVisit.getBeganInBackground() ? 1 : 0);
        values.put("endedInBackground", beaconVisit.getEndedInBackground() ? 1 : 0);
        values.put("version", beaconVisit.getVersion());
        values.put("beaconModeID", beaconVisit.getBeaconModeID());
        // ContentValues keeps a boolean here, which SQLite stores as 1 or 0. readBeaconVisit
        // compares index 33 against 1.
        values.put("currentlyVisiting", beaconVisit.isCurrentlyVisiting());
        return values;
    }

    /**
     * Removes child rows before the beacon row: categories with their values and links, then the
     * beacon's custom-value links, then the beacon itself.
     */
    private void deleteBeacon(final BCBeaconInternal beacon, final SQLiteDatabase db)
    {
        deleteBeaconCategories(beacon.getBeaconID(), db);
        db.delete("BCCustomValueBeacon", " beaconID = ?", new String[] {beacon.getBeaconID()});
        db.delete("BCBeacon", "beaconID = ?", new String[] {beacon.getBeaconID()});
    }

    /**
     * Must run before the BCBeaconCategory rows go, because it finds the category IDs by querying
     * those rows. A blank beacon ID skips the whole cleanup.
     */
    private void deleteBeaconCategories(final String beaconID, final SQLiteDatabase db)
    {
        if (!TextUtils2.isBlank(beaconID))
        {
            final List<BCCategory> categories = queryBeaconCategories(beaconID, db);
            for (BCCategory category : categories)
            {
                for (BCCustomValue customValue : queryCategoryCustomValues(category.getCategoryID(), db))
                {
                    db.delete("BCCustomValue", "customValueID = ?", new String[] {customValue.getCustomValueID()});
                }
                // Deletes this category ID's links from the link table, which is keyed only by
                // category.
                db.delete("BCCustomValueCategory", "categoryID = ?", new String[] {category.getCategoryID()});
            }
            db.delete("BCBeaconCategory", "beaconID = ?", new String[] {beaconID});
        }
    }

    /**
     * Indexes follow beaconVisitColumns. Nullable numeric columns are checked with isNull, so the
     * object keeps its defaults when a value is missing.
     */
    private BCBeaconVisit readBeaconVisit(final Cursor c)
    {
        final BCBeaconVisit beaconVisit = new BCBeaconVisit();
        beaconVisit.setBeaconVisitID(c.getString(0));
        beaconVisit.setSDKVersion(c.getString(1));
        beaconVisit.setFirmwareVersion(c.getString(2));
        beaconVisit.setProximityUUIDString(c.getString(3));
        beaconVisit.setBluetoothAddress(c.getString(4));
        if (!c.isNull(5)) { beaconVisit.setMajor(c.getInt(5)); }
        if (!c.isNull(6)) { beaconVisit.setMinor(c.getInt(6)); }
        beaconVisit.setSerialNumber(c.getString(7));
        beaconVisit.setSiteID(c.getString(8));
        beaconVisit.setDeviceUUID(c.getString(9));
        beaconVisit.setSessionUUID(c.getString(10));
        if (!c.isNull(11)) { beaconVisit.setBeganAt(new Date(c.getLong(11))); }
        if (!c.isNull(12)) { beaconVisit.setRSSIWhenVisitBegan(c.getInt(12)); }
        if (!c.isNull(13)) { beaconVisit.setEndedAt(new Date(c.getLong(13))); }
        if (!c.isNull(14)) { beaconVisit.setRSSIWhenVisitEnded(c.getInt(14)); }
        if (!c.isNull(15)) { beaconVisit.setBatteryLevel(c.getInt(15)); }
        if (!c.isNull(16)) { beaconVisit.setLatitude(c.getDouble(16)); }
        if (!c.isNull(17)) { beaconVisit.setLongitude(c.getDouble(17)); }
        if (!c.isNull(18)) { beaconVisit.setDeviceWasClosestAt(new Date(c.getLong(18))); }
        if (!c.isNull(19)) { beaconVisit.setCDist(c.getDouble(19)); }
        if (!c.isNull(20)) { beaconVisit.setRSSIWhenDeviceWasClosest(c.getInt(20)); }
        if (!c.isNull(21)) { beaconVisit.setEnteredCProxAt(new Date(c.getLong(21))); }
        if (!c.isNull(22)) { beaconVisit.setRSSIWhenCProxEntered(c.getInt(22)); }
        if (!c.isNull(23)) { beaconVisit.setExitedCProxAt(new Date(c.getLong(23))); }
        if (!c.isNull(24)) { beaconVisit.setRSSIWhenCProxExited(c.getInt(24)); }
        if (!c.isNull(25)) { beaconVisit.setCProxID(c.getInt(25)); }
        if (!c.isNull(26)) { beaconVisit.setVerificationStatusID(c.getInt(26)); }
        if (!c.isNull(27)) { beaconVisit.setLastRangedAt(new Date(c.getLong(27))); }
        if (!c.isNull(28)) { beaconVisit.setLastPostedAt(new Date(c.getLong(28))); }
        // Only the stored value 1 counts as true; 0 or any other number becomes false.
        if (!c.isNull(29)) { beaconVisit.setBeganInBackground(c.getInt(29) == 1); }
        if (!c.isNull(30)) { beaconVisit.setEndedInBackground(c.getInt(30) == 1); }
        // version is read as text, and a null column gives a null string.
        beaconVisit.setVersion(c.getString(31));
        if (!c.isNull(32)) { beaconVisit.setBeaconModeID(c.getInt(32)); }
        if (!c.isNull(33)) { beaconVisit.setIsCurrentlyVisiting(c.getInt(33) == 1); }
        return beaconVisit;
    }

    /**
     * Same delete-then-insert as saveSite, in its own transaction.
     */
    public void replaceSite(BCSiteInternal site)
    {
        final SQLiteDatabase db = openWritableDatabase();
        if (db != null)
        {
            db.beginTransaction();
            try
            {
                deleteSite(site, db);
                insertSite(site, db);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Removes the site's custom-value links first, then the site row, both by getSiteID.
     */
    private void deleteSite(final BCSiteInternal site, final SQLiteDatabase db)
    {
        db.delete("BCCustomValueSite", " siteID = ?", new String[] {site.getSiteID()});
        db.delete("BCSite", "siteID = ?", new String[] {site.getSiteID()});
    }

    /**
     * site.getCustomValues() must not be null, because it is iterated without a check after the
     * site row is inserted.
     */
    private void insertSite(final BCSiteInternal site, final SQLiteDatabase db)
    {
        final ContentValues values = new ContentValues();
        values.put("beaconCount", site.getBeaconCount());
        if (site.getCreatedAt() != null) { values.put("createdAt", site.getCreatedAt().getTime()); }
        if (site.getModifiedAt() != null) { values.put("modifiedAt",site. getModifiedAt().getTime()); }
        if (site.getCachedAt() != null) { values.put("cachedAt",site. getCachedAt().getTime()); }
        values.put("siteID", site.getSiteID());
        values.put("name", site.getName());
        if (site.getTeamID() != null) { values.put("teamID", site.getTeamID()); }
        if (site.getNotes() != null) { values.put("notes", site.getNotes()); }
        if (site.getSyncedAt() != null) { values.put("syncedAt", site.getSyncedAt().getTime()); }
        // Written only when present. Without it, the unauthorized filter in getSiteById excludes
        // the row, as it does for beacons.
        if (site.getSyncStatus() != null) { values.put("syncStatus", site.getSyncStatus().getValue()); }
        if (site.getSiteAccessType() != null)
        {
            values.put("siteAccessTypeInJson", GsonHolder.getGson().toJson(site.getSiteAccessType()));
        }
        final BCMap[] maps = site.getMaps();
        // An empty maps array is not stored, so the site reads back with no maps set rather than
        // an empty array.
        if (maps != null && maps.length > 0)
        {
            values.put("mapsInJson", GsonHolder.getGson().toJson(maps));
        }
        if (site.getAddress() != null)
        {
            values.put("addressInJson", GsonHolder.getGson().toJson(site.getAddress()));
        }
        db.insert("BCSite", null, values);

        // Insert site custom values
        for (BCCustomValue customValue : site.getCustomValues())
        {
            insertCustomValue(customValue, db);
            insertSiteCustomValueLink(site.getSiteID(), customValue, db);
        }
    }

    private void insertSiteCustomValueLink(final String siteID, final BCCustomValue customValue, final SQLiteDatabase db)
    {
        final ContentValues values = new ContentValues();
        values.put("siteID", siteID);
        values.put("customValueID", customValue.getCustomValueID());
        db.insert("BCCustomValueSite", null, values);
    }

    /**
     * Maps the six stored columns onto BeaconTimestamps by position, even though the names differ:
     * lastCompletedAccessSync becomes the last connect date, and objectCountAfterLastSync becomes
     * the retry count. Returns cacheTypeKey as the map key.
     */
    private String readCacheState(final BeaconTimestamps cacheState, final Cursor c)
    {
        int index = 0;
        if (!c.isNull(index++)) { cacheState.setLastConnectDate(new Date(c.getLong(index - 1))); }
        if (!c.isNull(index++)) { cacheState.setLastReadDate(new Date(c.getLong(index - 1))); }
        if (!c.isNull(index++)) { cacheState.setLastWriteDate(new Date(c.getLong(index - 1))); }
        if (!c.isNull(index++)) { cacheState.setLastConfirmDate(new Date(c.getLong(index - 1))); }
        if (!c.isNull(index++)) { cacheState.setLastRefreshDate(new Date(c.getLong(index - 1))); }
        if (!c.isNull(index++)) { cacheState.setRetryCount(c.getInt(index - 1)); }
        // After the six reads, index is 6. This step makes it 7, so getString(index - 1) reads
        // column 6, cacheTypeKey.
        index++;

        return c.getString(index - 1);
    }

    /**
     * Writes the same pairing that readCacheState reads back. Missing dates are left out, so
     * db.replace stores them as null.
     */
    private ContentValues cacheStateToValues(final String key, final BeaconTimestamps cacheState)
    {
        final ContentValues values = new ContentValues();
        values.put("cacheTypeKey", key);
        if (cacheState.getLastConnectDate() != null) { values.put("lastCompletedAccessSync", cacheState.getLastConnectDate().getTime()); }
        if (cacheState.getLastReadDate() != null) { values.put("lastCompletedFullSync", cacheState.getLastReadDate().getTime()); }
        if (cacheState.getLastWriteDate() != null) { values.put("lastCompletedRefresh", cacheState.getLastWriteDate().getTime()); }
        if (cacheState.getLastConfirmDate() != null) { values.put("latestModifiedAt", cacheState.getLastConfirmDate().getTime()); }
        if (cacheState.getLastRefreshDate() != null) { values.put("lastValidatedWithNoActionRequired", cacheState.getLastRefreshDate().getTime()); }
        // The retry count is always written; there is no null case to skip.
        values.put("objectCountAfterLastSync", cacheState.getRetryCount());
        return values;
    }

    /**
     * Updates when exactly one row has this eventID and inserts otherwise, inside the caller's
     * transaction.
     */
    private void upsertEvent(final BCEvent event, final SQLiteDatabase db)
    {
        final ContentValues values = eventToValues(event, db);
        final List<BCEvent> existingEvents = queryEvents("eventID = ?", new String[] {event.getEventID()}, db);
        if (existingEvents.size() == 1)
        {
            db.update("BCEvent", values, "eventID = ?", new String[] {event.getEventID()});
        }
        else
        {
            db.insert("BCEvent", null, values);
        }
    }

    /**
     * Unlike beaconVisitToValues, absent dates are left out rather than set to null. An update
     * therefore keeps the stored beganAt, endedAt and lastPostedAt when the event has none.
     */
    private ContentValues eventToValues(final BCEvent event, final SQLiteDatabase db)
    {
        final ContentValues values = new ContentValues();
        values.put("eventID", event.getEventID());
        values.put("eventIdentifier", event.getEventIdentifier());
        values.put("eventName", event.getEventName());
        values.put("customDeviceIdentifier", event.getCustomDeviceIdentifier());
        values.put("sessionUUID", event.getSessionUUID());
        values.put("siteID", event.getSiteID());
        values.put("siteName", event.getSiteName());
        values.put("beaconID", event.getBeaconID());
        values.put("beaconName", event.getBeaconName());
        values.put("categoryID", event.getCategoryID());
        values.put("categoryName", event.getCategoryName());
        if (event.getBeganAt() != null)
        {
            values.put("beganAt", event.getBeganAt().getTime());
        }
        if (event.getEndedAt() != null)
        {
            values.put("endedAt", event.getEndedAt().getTime());
        }
        values.put("rssi", event.getRSSI());
        values.put("accuracy", event.getAccuracy());
        values.put("mapID", event.getMapID());
        values.put("mapX", event.getMapX());
        values.put("mapY", event.getMapY());
        values.put("beganInBackground", event.getBeganInBackground() ? 1 : 0);
        values.put("endedInBackground", event.getEndedInBackground() ? 1 : 0);
        values.put("value1", event.getValue1());
        values.put("value2", event.getValue2());
        values.put("value3", event.getValue3());
        if (event.getLastPostedAt() != null)
        {
            values.put("lastPostedAt", event.getLastPostedAt().getTime());
        }
        return values;
    }

    /**
     * Indexes follow eventColumns. Numeric and date columns are null-checked, while the text
     * columns are read as they are.
     */
    private BCEvent readEvent(final Cursor c)
    {
        final BCEvent event = new BCEvent();
        event.setEventID(c.getString(0));
        event.setEventIdentifier(c.getString(1));
        event.setEventName(c.getString(2));
        event.setCustomDeviceIdentifier(c.getString(3));
        event.setSessionUUID(c.getString(4));
        event.setSiteID(c.getString(5));
        event.setSiteName(c.getString(6));
        event.setBeaconID(c.getString(7));
        event.setBeaconName(c.getString(8));
        event.setCategoryID(c.getString(9));
        event.setCategoryName(c.getString(10));
        if (!c.isNull(11)) { event.setBeganAt(new Date(c.getLong(11))); }
        if (!c.isNull(12)) { event.setEndedAt(new Date(c.getLong(12))); }
        if (!c.isNull(13)) { event.setRSSI(c.getInt(13)); }
        if (!c.isNull(14)) { event.setAccuracy(c.getDouble(14)); }
        event.setMapID(c.getString(15));
        if (!c.isNull(16)) { event.setMapX(c.getDouble(16)); }
        if (!c.isNull(17)) { event.setMapY(c.getDouble(17)); }
        if (!c.isNull(18)) { event.setBeganInBackground(c.getInt(18) == 1); }
        if (!c.isNull(19)) { event.setEndedInBackground(c.getInt(19) == 1); }
        event.setValue1(c.getString(20));
        event.setValue2(c.getString(21));
        event.setValue3(c.getString(22));
        if (!c.isNull(23)) { event.setLastPostedAt(new Date(c.getLong(23))); }
        return event;
    }

    /**
     * eventIdentifier is both the lookup key and the update filter, so one row is kept per
     * identifier unless duplicates already exist.
     */
    private void upsertEventSummary(final BCEventSummary event, final SQLiteDatabase db)
    {
        final ContentValues values = eventSummaryToValues(event, db);
        final List<BCEventSummary> existingEvents = queryEventSummaries("eventIdentifier = ?", new String[] {event.getEventIdentifier()}, db);
        if (existingEvents.size() == 1)
        {
            db.update("BCEventSummary", values, "eventIdentifier = ?", new String[] {event.getEventIdentifier()});
        }
        else
        {
            db.insert("BCEventSummary", null, values);
        }
    }

    /**
     * Leaving out absent trigger times means an update keeps the stored first and last trigger
     * times.
     */
    private ContentValues eventSummaryToValues(final BCEventSummary event, final SQLiteDatabase db)
    {
        final ContentValues values = new ContentValues();
        values.put("eventIdentifier", event.getEventIdentifier());
        values.put("eventName", event.getEventName());
        values.put("triggeredCount", event.getTriggeredCount());
        if (event.getFirstTriggeredAt() != null)
        {
            values.put("firstTriggeredAt", event.getFirstTriggeredAt().getTime());
        }
        if (event.getLastTriggeredAt() != null)
        {
            values.put("lastTriggeredAt", event.getLastTriggeredAt().getTime());
        }
        return values;
    }

    /**
     * A null triggeredCount leaves the object's default count in place.
     */
    private BCEventSummary readEventSummary(final Cursor c)
    {
        final BCEventSummary event = new BCEventSummary();
        event.setEventIdentifier(c.getString(0));
        event.setEventName(c.getString(1));
        if (!c.isNull(2)) { event.setTriggeredCount(c.getInt(2)); }

        if (!c.isNull(3)) { event.setFirstTriggeredAt(new Date(c.getLong(3))); }
        if (!c.isNull(4)) { event.setLastTriggeredAt(new Date(c.getLong(4))); }
        return event;
    }

    /**
     * The key is matched against the serialNumber column, which is where visitStatusToValues
     * stores it.
     */
    private void upsertVisitStatus(final VisitStatus visitStatus, final SQLiteDatabase db)
    {
        final ContentValues values = visitStatusToValues(visitStatus, db);
        final List<VisitStatus> existingVisitStatuses = queryVisitStatuses("serialNumber = ?", new String[] {visitStatus.getKey()}, db);
        if (existingVisitStatuses.size() == 1)
        {
            db.update("BCVisitStatus", values, "serialNumber = ?", new String[] {visitStatus.getKey()});
        }
        else
        {
            db.insert("BCVisitStatus", null, values);
        }
    }

    /**
     * Maps key, backoff and attempts onto serialNumber, status and missesCounter; readVisitStatus
     * reverses the same mapping. An absent last attempt time is left out, so an update keeps the
     * stored one.
     */
    private ContentValues visitStatusToValues(final VisitStatus visitStatus, final SQLiteDatabase db)
    {
        final ContentValues values = new ContentValues();
        values.put("serialNumber", visitStatus.getKey());
        values.put("status", visitStatus.getBackoff());
        values.put("missesCounter", visitStatus.getAttempts());
        if (visitStatus.getLastAttemptAt() != null)
        {
            values.put("lastRangedAt", visitStatus.getLastAttemptAt().getTime());
        }
        return values;
    }

    /**
     * Index 0 holds the key. The backoff, attempts and last attempt time are set only when their
     * columns are not null.
     */
    private VisitStatus readVisitStatus(final Cursor c)
    {
        final VisitStatus visitStatus = new VisitStatus();
        visitStatus.setKey(c.getString(0));
        if (!c.isNull(1)) { visitStatus.setBackoff(c.getInt(1)); }
        if (!c.isNull(2)) { visitStatus.setAttempts(c.getInt(2)); }
        if (!c.isNull(3)) { visitStatus.setLastAttemptAt(new Date(c.getLong(3))); }
        return visitStatus;
    }

    /**
     * whereClause is inserted into the SQL text without binding; both callers pass fixed clauses.
     * Returns 0 when the cursor has no first row.
     */
    private int countRows(final String tableName, final String whereClause, final SQLiteDatabase db)
    {
        final String query = String.format("select count(*) from %s where %s", tableName, whereClause);
        final Cursor c = db.rawQuery(query, null);
        if (c != null && c.moveToFirst())
        {
            return c.getInt(0);
        }
        return 0;
    }
}
