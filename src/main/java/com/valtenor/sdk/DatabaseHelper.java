/*
 * Owns the SDK's SQLite schema. A lazily created helper opens a database whose name is prefixed
 * with the host package name, and on first creation builds the beacon, visit, site, custom value,
 * cache state, event, event summary and visit status tables. Any version change, up or down, drops
 * every table and recreates them empty, so stored rows do not survive a change of
 * DATABASE_VERSION. Table creation runs in one transaction, so a failing statement leaves none of
 * the tables created.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising or lowering this number makes the next open call onUpgrade or onDowngrade, and both
     * wipe and rebuild the schema.
     */
    private static final int DATABASE_VERSION = 16;
    private static final String DATABASE_NAME = "valtenor.SQLite.db";

    /**
     * Created on the first getInstance call and reused afterwards, so its database name is fixed
     * at that moment.
     */
    private static DatabaseHelper instance;

    /**
     * The service context is read only on the first call; if it is null then, the helper is built
     * with the bare database name and keeps that name.
     */
    static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(ValteNorSDKService.getServiceContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, buildDatabaseName(), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Stored data is discarded rather than migrated: every table is dropped and then recreated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled the same way as an upgrade, so opening with a lower version also
        // empties the database.
        dropTables(db);
    }

    /**
     * Prefixes the package name, e.g. "com.app.valtenor.SQLite.db"; with no service context the
     * bare name is used.
     */
    private static String buildDatabaseName() {
        String databaseName = DATABASE_NAME;

        if (ValteNorSDKService.getServiceContext() != null) {
            String packageName = ValteNorSDKService.getServiceContext().getPackageName();
            databaseName = String.format("%s.%s", packageName, databaseName);
        }

        return databaseName;
    }

    /**
     * A new table needs both its create call here and a matching DROP in dropTables; otherwise a
     * version change would hit CREATE TABLE on a table that still exists and fail.
     */
    private void createTables(SQLiteDatabase db) {
        BCLog.Log.d("BCSQLiteOpenHelper", "createBCDatabase");
        db.beginTransaction();
        try {
            createBeaconTable(db);
            createBeaconCategoryTable(db);
            createBeaconVisitTable(db);
            createSiteTable(db);
            createCustomValueTables(db);
            createCacheStateTable(db);
            createEventTable(db);
            createEventSummaryTable(db);
            createVisitStatusTable(db);
            // Reached only when every CREATE succeeded; otherwise endTransaction rolls the partial
            // schema back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The drops commit in their own transaction, and recreation then runs in a separate one
     * through createTables.
     */
    private void dropTables(SQLiteDatabase db) {
        BCLog.Log.d("BCSQLiteOpenHelper", "upgradeBCDatabase");
        db.beginTransaction();
        try {
            // IF EXISTS lets this run against a database that lacks any of these tables.
            db.execSQL("DROP TABLE IF EXISTS BCBeacon;");
            db.execSQL("DROP TABLE IF EXISTS BCBeaconCategory;");
            db.execSQL("DROP TABLE IF EXISTS BCBeaconVisit;");
            db.execSQL("DROP TABLE IF EXISTS BCSite;");

            db.execSQL("DROP TABLE IF EXISTS BCCustomValue;");
            db.execSQL("DROP TABLE IF EXISTS BCCustomValueBeacon;");
            db.execSQL("DROP TABLE IF EXISTS BCCustomValueCategory;");
            db.execSQL("DROP TABLE IF EXISTS BCCustomValueSite;");

            db.execSQL("DROP TABLE IF EXISTS BCCacheState");

            db.execSQL("DROP TABLE IF EXISTS BCEvent");
            db.execSQL("DROP TABLE IF EXISTS BCEventSummary");

            db.execSQL("DROP TABLE IF EXISTS BCVisitStatus");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        createTables(db);
    }

    private void createBeaconTable(SQLiteDatabase db) {
        // Like most tables here it has no primary key, so the schema itself does not stop
        // duplicate beacon rows.
        String beaconTable = "CREATE TABLE BCBeacon ( beaconID TEXT, bluetoothAddress TEXT, iBeaconKey TEXT, major INTEGER, minor INTEGER, proximityUUIDString TEXT, siteID TEXT, siteName TEXT, name TEXT, serialNumber TEXT, syncedAt INTEGER, syncStatus INTEGER, measuredPowerAt1Meter INTEGER, mapID TEXT, mapPointX REAL, mapPointY REAL, networkAccessOwnershipID INTEGER, networkAccessPermittedRoleIDs TEXT, networkAccessBeginsAt INTEGER, networkAccessEndsAt INTEGER, eddystoneUID TEXT, eddystoneURL TEXT);";

        db.execSQL(beaconTable);
    }

    private void createBeaconCategoryTable(SQLiteDatabase db) {
        String beaconCategoryTable = "CREATE TABLE BCBeaconCategory ( beaconID TEXT, categoryID TEXT, name TEXT );";
        db.execSQL(beaconCategoryTable);
    }

    private void createBeaconVisitTable(SQLiteDatabase db) {
        String beaconVisitTable = "CREATE TABLE BCBeaconVisit ( beaconVisitID TEXT, SDKVersion TEXT, firmwareVersion TEXT, proximityUUIDString TEXT, bluetoothAddress TEXT, major INTEGER, minor INTEGER, serialNumber TEXT, siteID TEXT, deviceUUID TEXT, sessionUUID TEXT, beganAt INTEGER, rssiWhenVisitBegan INTEGER, endedAt INTEGER, rssiWhenVisitEnded INTEGER, batteryLevel REAL, latitude REAL, longitude REAL, deviceWasClosestAt INTEGER, cDist REAL, rssiWhenDeviceWasClosest INTEGER, enteredCProxAt INTEGER, rssiWhenCProxEntered INTEGER, exitedCProxAt INTEGER, rssiWhenCProxExited INTEGER, cProxID INTEGER, verificationStatusID INTEGER, lastRangedAt INTEGER, lastPostedAt INTEGER, beganInBackground INTEGER, endedInBackground INTEGER, version INTEGER, beaconModeID INTEGER, currentlyVisiting INTEGER );";

        db.execSQL(beaconVisitTable);
    }

    private void createSiteTable(SQLiteDatabase db) {
        String siteTable = "CREATE TABLE BCSite ( beaconCount INTEGER, createdAt INTEGER, modifiedAt INTEGER, cachedAt INTEGER, siteID TEXT, name TEXT, teamID TEXT, notes TEXT, syncedAt INTEGER, syncStatus INTEGER, siteAccessTypeInJson TEXT, mapsInJson TEXT, addressInJson TEXT );";
        db.execSQL(siteTable);
    }

    /**
     * Values are stored once in BCCustomValue and linked to beacons, categories and sites through
     * three tables that pair customValueID with the other side's ID.
     */
    private void createCustomValueTables(SQLiteDatabase db) {
        String customValueTable = "CREATE TABLE BCCustomValue ( customValueID TEXT, key TEXT, value TEXT );";
        db.execSQL(customValueTable);

        String customValueBeaconTable = "CREATE TABLE BCCustomValueBeacon ( customValueID TEXT, beaconID TEXT );";
        db.execSQL(customValueBeaconTable);

        String customValueCategoryTable = "CREATE TABLE BCCustomValueCategory ( customValueID TEXT, categoryID TEXT );";
        db.execSQL(customValueCategoryTable);

        String customValueSiteTable = "CREATE TABLE BCCustomValueSite ( customValueID TEXT, siteID TEXT );";
        db.execSQL(customValueSiteTable);
    }

    private void createCacheStateTable(SQLiteDatabase db) {
        // The composite primary key allows one row per (cacheType, cacheTypeKey) pair, so SQLite
        // rejects a second plain insert of the same pair. Both key columns are NOT NULL, unlike
        // any column in the other tables.
        String cacheStateTable = "CREATE TABLE BCCacheState ( lastCompletedAccessSync INTEGER, lastCompletedFullSync INTEGER, lastCompletedRefresh INTEGER, latestModifiedAt INTEGER, lastValidatedWithNoActionRequired INTEGER, objectCountAfterLastSync INTEGER, cacheTypeKey TEXT NOT NULL, cacheType INTEGER NOT NULL, PRIMARY KEY(cacheType, cacheTypeKey) );";
        db.execSQL(cacheStateTable);
    }

    private void createEventTable(SQLiteDatabase db) {

        String eventTable = "CREATE TABLE BCEvent ( eventID TEXT, eventIdentifier TEXT,eventName TEXT,customDeviceIdentifier TEXT,sessionUUID TEXT,siteID TEXT,siteName TEXT, beaconID TEXT, beaconName TEXT, categoryID TEXT ,categoryName TEXT, beganAt INTEGER, endedAt INTEGER, rssi INTEGER, accuracy REAL, mapID TEXT, mapX REAL, mapY REAL, beganInBackground INTEGER, endedInBackground INTEGER, value1 TEXT, value2 TEXT, value3 TEXT, lastPostedAt INTEGER );";
        db.execSQL(eventTable);
    }

    private void createEventSummaryTable(SQLiteDatabase db) {

        String eventSummaryTable = "CREATE TABLE BCEventSummary ( eventIdentifier TEXT, eventName TEXT, triggeredCount INTEGER, firstTriggeredAt INTEGER, lastTriggeredAt INTEGER );";
        db.execSQL(eventSummaryTable);
    }

    private void createVisitStatusTable(SQLiteDatabase db) {
        String beaconVisitStatus = "CREATE TABLE BCVisitStatus ( serialNumber TEXT, status INTEGER, missesCounter INTEGER, lastRangedAt INTEGER );";
        db.execSQL(beaconVisitStatus);
    }
}
