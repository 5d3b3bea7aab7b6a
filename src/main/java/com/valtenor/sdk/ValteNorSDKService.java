/*
 * Runs a BLE beacon SDK as an Android background service. On start it takes an app token from the
 * start intent, from the SDK configuration or from encrypted shared preferences. In API mode it
 * may verify that token remotely, then starts location updates, the beacon cache, a scanner chosen
 * by platform level, the upload and download queues and native code. Scan results pass from the
 * static scanner callback into the BeaconCache held by ServiceLocator. Static state lets outside
 * code call didEnterBackground and didEnterForeground at any time; while no service context
 * exists, those calls are recorded and replayed at the end of runSDK. onDestroy stops everything,
 * notifies callbacks, clears the ServiceLocator instances and removes the stored token.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Marks JELLY_BEAN_MR2 as the level whose APIs this class targets; onCreate still checks SDK_INT
 * before creating either scanner.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ValteNorSDKService extends Service {

	protected static final String TAG = "ValteNorSDKService";

    static{
        // Runs once, when the class is first initialised; if the library cannot be loaded, class
        // initialisation fails with UnsatisfiedLinkError and the service cannot be created.
        System.loadLibrary("valtenor_sdk");
    }
	/**
	 * Set to this service in onCreate and reset to null in onDestroy; a null value is what makes
	 * didEnterBackground and didEnterForeground queue their work instead of acting.
	 */
	private static Context mServiceContext;
	private static final Object mServiceContextLock = new Object();
	public static Context getServiceContext() {
		synchronized (mServiceContextLock) {
			return mServiceContext;
		}
	}

	private static UUID mValteNorSDKServiceID;
	private static final Object mValteNorSDKServiceIDLock = new Object();
	/**
	 * Created lazily on the first call and then kept for the life of the process; here it only
	 * tags log lines.
	 */
	public static UUID getValteNorSDKServiceID() {
		synchronized (mValteNorSDKServiceIDLock) {
			if (mValteNorSDKServiceID == null) {
				mValteNorSDKServiceID = UUID.randomUUID();
			}
			return mValteNorSDKServiceID;			
		}
	}

	/**
	 * WeakHashMap holds its String keys weakly and its values strongly, so an entry can disappear
	 * once no other strong reference to its key string remains.
	 */
	private static WeakHashMap<String, IValteNorSDKServiceCallback> mValteNorSDKServiceCallbacks = new WeakHashMap<>();
	/**
	 * The lock is held only while returning the reference, so callers that loop over the map take
	 * a copy of it first.
	 */
	private static WeakHashMap<String, IValteNorSDKServiceCallback> getValteNorSDKServiceCallbacks() {
		synchronized (mValteNorSDKServiceCallbacks) {
			return mValteNorSDKServiceCallbacks;
		}
	}

	/**
	 * Startables registered here are started by didEnterBackground, stopped by didEnterForeground
	 * and all dropped in onDestroy.
	 */
	private static WeakHashMap<String, Startable> mValteNorSDKCallbacks = new WeakHashMap<>();
	private static WeakHashMap<String, Startable> getValteNorSDKCallbacks() {
		synchronized (mValteNorSDKCallbacks) {
			return mValteNorSDKCallbacks;
		}
	}

	/**
	 * Assigned once in onCreate; it stays null below JELLY_BEAN_MR2, so every user checks for null
	 * first.
	 */
	private static BaseScanner mValteNorBLEScanner;
	private static final Object mValteNorBLEScannerLock = new Object();
	public static BaseScanner getValteNorBLEScanner() {
		synchronized (mValteNorBLEScannerLock) {
			return mValteNorBLEScanner;
		}
	}

	/**
	 * Set true at the start of runSDK and false near the end of onDestroy; onStartCommand skips
	 * startup while it is true, and stopRunning does nothing while it is false.
	 */
	private static Boolean mIsRunning = false;
	public static Boolean isRunning() {
		synchronized (mIsRunning) {
			return mIsRunning;			
		}
	}
	private static void setIsRunning(Boolean isRunning) {
		synchronized (mIsRunning) {
			mIsRunning = isRunning;
		}
	}

	/**
	 * True while a verification request is outstanding, so that verifyApp and reverifyApp do not
	 * start a second one; both verification callbacks clear it.
	 */
	private static Boolean mIsStartingToPurr = false;
	private static void setIsStartingToPurr(Boolean start) {
		synchronized (mIsStartingToPurr) {
			mIsStartingToPurr = start;
		}
	}

	private static Boolean getIsStartingToPurr() {
		synchronized (mIsStartingToPurr) {
			return mIsStartingToPurr;
		}
	}

	/**
	 * Each of the two entry methods sets its own flag and clears the other one, so at most one is
	 * pending and the last call wins. For example, background and then foreground before onCreate
	 * leaves only foreground to be replayed.
	 */
	private static Object mPendingEnteringOperationLock = new Object();
	private static boolean mPendingEnteringForeground = false;
	private static boolean mPendingEnteringBackground = false;

	/**
	 * Static so it can be handed to the scanner constructors in onCreate. Each method fetches the
	 * BeaconCache from ServiceLocator at call time, so it follows whichever instance the locator
	 * currently holds.
	 */
	private final static ScannerCallback mValteNorBLEScannerCallback = new ScannerCallback() {

		@Override
		public void onDeviceFound(String macAddress, long foundTime) {
			final BeaconCache beaconManager = ServiceLocator.getInstance().getBeaconCache();
			beaconManager.startRangingFor(macAddress, foundTime);
		}

		@Override
		public void onDeviceUpdated(String macAddress, long foundTime) {
			final BeaconCache beaconManager = ServiceLocator.getInstance().getBeaconCache();
			beaconManager.stopRangingFor(macAddress, foundTime);
		}

		@Override
		public void onScanRecord(ScanRecord record) {

            // Filled in two stages: Eddystone service data first, then the native decoder.
            Map adData = null;

            // Only non-empty service data is parsed; if the parser returns null, the raw-bytes
            // fallback below still runs.
            if(record.getServiceData() != null && record.getServiceData().size()>0) {
                adData = EddystoneParser.parseServiceData(record.getServiceData());
            }

            // Fall back to the native decoder when no service data could be parsed
            if(adData == null){
                byte[] bytes = record.getRawBytes();
                if(bytes != null && bytes.length>0){
                    // The native call gets the raw bytes and the cache's proximity UUIDs as an
                    // Object array; its result is cast to Map, so it has to return a Map or null.
                    adData = (Map) nativeMagic(record.getRawBytes(),ServiceLocator.getInstance().getBeaconCache().getProximityUuids().toArray());
                }
            }

            if(adData != null){
                int rssi = record.getRssi();
                // getUuid() must be non-null for any record that decodes, or this line throws.
                String proximityUUID = record.getUuid().toString();
                // The record's address is what goes into the cache's majorMinor argument.
                String majorMinor = record.getAddress();

                // A local name supplied by the decoder takes priority; the scanner's name is only
                // filled in when that key is absent.
                if(!adData.containsKey("BC_AD_DATA_LOCAL_NAME_KEY")){
                    adData.put("BC_AD_DATA_LOCAL_NAME_KEY",record.getName());
                }
                ServiceLocator.getInstance().getBeaconCache().onAdvertisementDiscovered(majorMinor, adData, rssi, proximityUUID);
            }
		}

		@Override
		public void onScanStarted() {
			// Keeps the cache's ranging state in step with the scanner: it starts here and stops
			// in onScanStopped.
			ServiceLocator.getInstance().getBeaconCache().startRanging();
		}

		@Override
		public void onScanStopped() {
			ServiceLocator.getInstance().getBeaconCache().stopRanging();
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();

		BCLog.Log.d(TAG, "ValteNorSDKService onCreate: " + getValteNorSDKServiceID());

		synchronized (mValteNorBLEScannerLock) {
			// Once the context is set, static calls act at once instead of being queued.
			mServiceContext = this;
		}

		// Each of the three receivers registered here is unregistered in onDestroy, so the two
		// lists must stay paired.
		registerReceiver(mNetworkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The action name gets the package name appended, for example
		// "com.valtenor.sdk.ACTION_DID_CACHE_SITE_com.example.app", so each host app only receives
		// its own site broadcasts.
		registerAppReceiver(didCacheSite, new IntentFilter(String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_CACHE_SITE", getPackageName())));
		registerAppReceiver(didRemoveCachedSite, new IntentFilter(String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE", getPackageName())));

		synchronized (mValteNorBLEScannerLock) {
			// On LOLLIPOP and later, the configured scanner fallback selects the older JellyBean
			// scanner. Below JELLY_BEAN_MR2 no scanner is created and mValteNorBLEScanner stays
			// null, which is why every use of it checks for null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// ServiceLocator has to hold a configuration by the time onCreate runs, because
				// the scanner choice depends on it.
				SdkConfiguration config = ServiceLocator.getInstance().getSdkConfiguration();
				if(config.isScannerFallback()){
					mValteNorBLEScanner = new JellyBeanBleScanner(mValteNorBLEScannerCallback);
				}else{
					mValteNorBLEScanner = new LollipopBleScanner(mValteNorBLEScannerCallback);
				}
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				mValteNorBLEScanner = new JellyBeanBleScanner(mValteNorBLEScannerCallback);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY lets the system recreate the service after it is killed, delivering a null
		// intent; that is why every intent read checks for null and the token can then come from
		// configuration or storage.
		int resultCode = Service.START_STICKY;
		BCLog.Log.d(TAG, "ValteNorSDKService onStartCommand: " + getValteNorSDKServiceID());
		Log.d("ValteNor", "ValteNor_SDK_Version:2.0.0-rc-2");

		// The alarm wakeup reset happens before the running check, so it still applies while the
		// SDK is already running.
		if (intent != null && intent.hasExtra(BaseScanner.extraAlarmWakeup) && intent.getBooleanExtra(BaseScanner.extraAlarmWakeup, false)) {
			if (mValteNorBLEScanner != null) {
				mValteNorBLEScanner.resetScanner();
			}
		}

		// Repeated startService calls while running only log; nothing is initialised twice.
		if (isRunning()) {
			BCLog.Log.d(TAG, "ValteNorSDKService already running");
		} else {
			SdkConfiguration config = ServiceLocator.getInstance().getSdkConfiguration();
			String appToken;
			// Token precedence is intent extra (decrypted when the configuration marks it
			// encrypted), then configuration token, then stored token. For example, a sticky
			// restart with no configured token falls through to restoreAppToken.
			if (intent != null && !TextUtils2.isEmpty(intent.getStringExtra("ValteNorSDK_APP_TOKEN"))) {
				BCLog.Log.d(TAG, "Retrieving app token from intent");
				appToken = intent.getStringExtra("ValteNorSDK_APP_TOKEN");
				if(config.isEncryptedToken()){
					appToken = SecurityUtils.decrypt(appToken);
				}
			} else {
				if (!TextUtils2.isEmpty(config.getToken())) {
					BCLog.Log.d(TAG, "Retrieving app token from configurator");
					appToken = config.getToken();
				} else {
					BCLog.Log.d(TAG, "Retrieving app token from storage");
					appToken = restoreAppToken();
				}

				// Persisted options are reloaded only on the path without an intent token; a token
				// from the intent leaves the configuration as it is.
				if (!config.isConfigured()) {
					BCLog.Log.d(TAG, "Configure SDK with options");
					configureValteNorSDKWithOptions();
				}
			}

			// Without the API an empty token is still passed on, and that method only skips
			// runSDK. In API mode an empty token stops the service and returns START_NOT_STICKY so
			// the system does not recreate it.
			if (!config.isUseApi()) {
				startPurringWithoutApiWithAppToken(appToken);
			} else if (TextUtils2.isEmpty(appToken)) {
				resultCode = Service.START_NOT_STICKY;
				stopSelf();
				BCLog.Log.d(TAG, "App token is empty, stopping SDK.");
			} else {
				startPurringWithAppToken(appToken);
			}
		}

		return resultCode;
	}

	/**
	 * From TIRAMISU on, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app;
	 * earlier levels have no such flag, so the two-argument form is used.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Reads the value that saveAppToken encrypted and returns it decrypted.
	 */
	private String restoreAppToken() {
		SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		String token = sp.getString("ValteNorSDK_APP_TOKEN", "");
		return SecurityUtils.decrypt(token);
	}

	/**
	 * commit() writes synchronously, so the encrypted token is on disk before account verification
	 * starts.
	 */
	private void saveAppToken(String appToken) {
		appToken = SecurityUtils.encrypt(appToken);
		SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		sp.edit().putString("ValteNorSDK_APP_TOKEN", appToken).commit();
	}

	/**
	 * Called from onDestroy, so a later restart that relies on storage no longer finds this token.
	 */
	private void clearAppToken() {
		SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		sp.edit().remove("ValteNorSDK_APP_TOKEN").commit();
	}

	@Override
	public void onDestroy() {
		BCLog.Log.d(TAG, "ValteNorSDKService onDestroy: " + getValteNorSDKServiceID());

		// Receivers go first so that no broadcast arrives while the SDK is being torn down.
		unregisterReceiver(mNetworkStatusReceiver);
		unregisterReceiver(didCacheSite);
		unregisterReceiver(didRemoveCachedSite);

		// Must come before setIsRunning(false), because stopRunning only acts while the flag is
		// true. It must also come before clearInstances, because it uses the locator's current
		// instances.
		stopRunning();

		// Notifies from a copy, so a callback can unregister itself while the loop runs.
		WeakHashMap<String, IValteNorSDKServiceCallback> callbacks = new WeakHashMap<>(getValteNorSDKServiceCallbacks());
		for (String key : callbacks.keySet()) {
			IValteNorSDKServiceCallback callback = callbacks.get(key);
			if (callback != null) {
				callback.onDidStopService();
			}
		}

		// After this, ServiceLocator hands out new instances; the verification callback compares
		// configuration identity against them.
		ServiceLocator.getInstance().clearInstances();

		getValteNorSDKCallbacks().clear();

		setIsRunning(false);
		synchronized (mServiceContextLock) {
			mServiceContext = null;
		}
		// The context is cleared first, so this call is only queued and is replayed by the next
		// runSDK.
		didEnterBackground();

		clearAppToken();

		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mValteNorSDKServiceBinder;
	}
	/**
	 * An in-process binder whose getService() returns this service object directly.
	 */
	private final IBinder mValteNorSDKServiceBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		public ValteNorSDKService getService() {
            return ValteNorSDKService.this;
        }
	}

	/**
	 * Registering an existing key replaces the earlier callback.
	 */
	static void registerValteNorSDKServiceCallback(String key, IValteNorSDKServiceCallback callback) {
		BCLog.Log.d(TAG, "registerValteNorSDKServiceCallback: " + key);
		 getValteNorSDKServiceCallbacks().put(key, callback);
	}

	static void unregisterValteNorSDKServiceCallback(String key) {
		BCLog.Log.d(TAG, "unregisterValteNorSDKServiceCallback: " + key);
		getValteNorSDKServiceCallbacks().remove(key);
	}

	static void registerValteNorSDKCallback(String key, Startable callback) {
		BCLog.Log.d(TAG, "registerValteNorSDKCallback: " + key);
		getValteNorSDKCallbacks().put(key, callback);
	}

	/**
	 * With a context, it turns on power saving, refreshes the scan state and starts each
	 * Startable; all of this is skipped when no scanner exists.
	 */
	public static void didEnterBackground() {
		if (getServiceContext() == null) {
			synchronized (mPendingEnteringOperationLock) {
				mPendingEnteringBackground = true;
				mPendingEnteringForeground = false;
			}
		} else {
			BCLog.Log.d(TAG, "didEnterBackground");

			if (getValteNorBLEScanner() != null) {
				getValteNorBLEScanner().setPowerSavingEnabled(true);
				getValteNorBLEScanner().refreshScanState();

				for (String key : getValteNorSDKCallbacks().keySet()) {
					Startable callback = getValteNorSDKCallbacks().get(key);
					if (callback != null) {
						callback.start();
					}
				}

			}
		}
	}

	public static void didEnterForeground() {
		if (getServiceContext() == null) {
			synchronized (mPendingEnteringOperationLock) {
				mPendingEnteringForeground = true;
				mPendingEnteringBackground = false;
			}
		} else {
			BCLog.Log.d(TAG, "didEnterForeground");
			if (getValteNorBLEScanner() != null) {
				// The region refresh is scheduled only on the switch out of power saving, so
				// repeated foreground calls do not schedule it again.
				if (getValteNorBLEScanner().isPowerSavingEnabled()) {
					ServiceLocator.getInstance().getBeaconRegionManager().scheduleRefresh();
					getValteNorBLEScanner().setPowerSavingEnabled(false);
				}
				getValteNorBLEScanner().refreshScanState();
				WeakHashMap<String, IValteNorSDKServiceCallback> callbacks = new WeakHashMap<String, IValteNorSDKServiceCallback>(getValteNorSDKServiceCallbacks());
				for (String key : callbacks.keySet()) {
					Startable callback = getValteNorSDKCallbacks().get(key);
					if (callback != null) {
						callback.stop();
					}
				}
			}
		}
	}

	/**
	 * Enter and exit calls must pair up so that the scanner's inside-site count stays balanced.
	 */
	public static void didEnterSite() {
		if (getValteNorBLEScanner() != null) {
			getValteNorBLEScanner().incrementSitesInsideCount();
		}
	}

	public static void didExitSite() {
		if (getValteNorBLEScanner() != null) {
			getValteNorBLEScanner().decrementSitesInsideCount();
		}
	}

	/**
	 * Lets outside code ask the scanner to re-evaluate its scan mode without changing power
	 * saving.
	 */
	public static void refreshApplicationState() {
		if (getValteNorBLEScanner() != null) {
			getValteNorBLEScanner().refreshScanState();
		}
	}

	private BroadcastReceiver didCacheSite = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a site parcel is logged and ignored; otherwise the cache syncs
			// that site by id.
			BCSiteInternal site = intent.getParcelableExtra("ValteNorSDK_SITE");
			BCLog.Log.d(TAG, "didCacheSite " + getPackageName() + ": " + site);
			if (site != null) {
				final BeaconCache beaconManager = ServiceLocator.getInstance().getBeaconCache();
				beaconManager.requestSiteSync(site.getSiteID());
			}
		}
	};

	private BroadcastReceiver didRemoveCachedSite = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The site id is sent as a String extra.
			String siteId = intent.getStringExtra("ValteNorSDK_SITE_ID");
			// Removes the site with the received id from the beacon cache.
			final BeaconCache beaconManager = ServiceLocator.getInstance().getBeaconCache();
			beaconManager.evictSite(siteId);
		}
	};

	/**
	 * Forces four options to false before applying the token. The encrypted token is stored even
	 * when empty, but runSDK runs only when the token is non-empty.
	 */
	private void startPurringWithoutApiWithAppToken(String appToken) {
		SdkConfiguration config = ServiceLocator.getInstance().getSdkConfiguration();
		BCLog.Log.d(TAG, "startPurringWithoutApiWithAppToken");
		BCLog.Log.d(TAG, "isConfigured " + config.isConfigured());

		Map<String, String> optionFlags = new HashMap<>();
		optionFlags.put("BC_OPTION_USE_LOCAL_STORAGE", "false");
		optionFlags.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "false");
		optionFlags.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "false");
		optionFlags.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "false");
		config.loadOptions(optionFlags);
		config.setToken(appToken);

		if (!config.isConfigured()) {
			config.configure();
		}

		String token = SecurityUtils.encrypt(appToken);
		SharedPreferences sp = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
		sp.edit().putString("ValteNorSDK_APP_TOKEN", token).commit();

		if (!TextUtils2.isEmpty(appToken)) {
			runSDK();
		}
	}

	private void startPurringWithAppToken(String appToken) {
		SdkConfiguration config = ServiceLocator.getInstance().getSdkConfiguration();
		BCLog.Log.d(TAG, "startPurringWithAppToken");
		BCLog.Log.d(TAG, "isConfigured " + config.isConfigured());

		config.setToken(appToken);

		if (!config.isConfigured()) {
			config.configure();
		}

		saveAppToken(appToken);

		BCAccountManager accountManager = ServiceLocator.getInstance().getAccountService();
		accountManager.attemptAppRestoreAndVerifyWithToken(appToken);
		// runSDK runs at once only when the status is already VERIFIED and either no verified app
		// is known or it passes the interval check against the refresh interval. For example,
		// VERIFIED with getVerifiedApp() null runs right away, while NOT_VERIFIED goes to
		// verifyApp.
		if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED &&
				(accountManager.getVerifiedApp() == null || accountManager.getVerifiedApp().wasVerifiedWithinTimeInterval(config.getRemoteConfigurationRefreshTimeIntervalInMilliseconds()))) {
			runSDK();
		} else {
			verifyApp();
		}
	}

	private void verifyApp() {
		BCLog.Log.d(TAG, "app verifying. ");
		// A second call while a request is pending only logs and returns.
		if (getIsStartingToPurr()) {
			BCLog.Log.d(TAG, "app is starting to purr(verifying).");
		} else {
			setIsStartingToPurr(true);
			final SdkConfiguration config = ServiceLocator.getInstance().getSdkConfiguration();
			if (config.isUseApi()) {
				config.verifyAppWithCallback(config.getToken(), new BCAccountManagerCallback() {

					@Override
					public void onDidVerifyApp(BCApp app) {
						BCLog.Log.d(TAG, "app verified. ");
						setIsStartingToPurr(false);
						// A service destroyed meanwhile (a 401 stops the SDK) has had its
						// configuration cleared, and does not run again.
						if (config == ServiceLocator.getInstance().getSdkConfiguration()) {
							runSDK();
						}
					}

					@Override
					public void onDidFailWithError(BCError error) {
						BCLog.Log.d(TAG, "app varified failure. ");
						setIsStartingToPurr(false);
						// Only an INVALID status stops running. Other failures leave the status
						// unverified, so reverifyApp retries once the network receiver sees
						// connectivity again.
						if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {
							BCLog.Log.d(TAG, "app varified invalid. ");
							stopRunning();
						}
					}

					@Override
					public void onDidLogInPerson(BCPerson person) {
					}

					@Override
					public void onDidLogOff() {
					}
				});
			}
		}
	}

	/**
	 * Called when connectivity returns; it verifies only in API mode, with status NOT_VERIFIED and
	 * no request in flight.
	 */
	private void reverifyApp() {
		BCLog.Log.d(TAG, "re-verify app.");
		SdkConfiguration config = ServiceLocator.getInstance().getSdkConfiguration();
		if (config.isUseApi()) {
			if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED && !getIsStartingToPurr()) {
				verifyApp();
			}
		}
	}

	private void runSDK() {
		// The flag is set first, so a new onStartCommand arriving during startup sees the SDK as
		// running.
		setIsRunning(true);

		SdkConfiguration config = ServiceLocator.getInstance().getSdkConfiguration();
		// Notifications are rescheduled before startRunning; options are then saved using the
		// service context.
		retrieveLocalNotifications();
		startRunning();
		config.saveOptions(getServiceContext());

		// Copies the keys so that callbacks may change the map while they are being notified.
		Set<String> servicesCallbackSet = new HashSet<>(getValteNorSDKServiceCallbacks().keySet());
		for (String key : servicesCallbackSet) {
			IValteNorSDKServiceCallback callback = getValteNorSDKServiceCallbacks().get(key);
			if (callback != null) {
				callback.onDidStartService();
			}
		}


		if (getValteNorBLEScanner() != null) {
			BCLog.Log.d(TAG, "ValteNorSDKService running in " + (getValteNorBLEScanner().isPowerSavingEnabled() ? "background" : "foreground"));
		}

		// Replay comes last because didEnterForeground and didEnterBackground need the scanner
		// that startRunning has just initialised; each flag is cleared before its replay.
		synchronized (mPendingEnteringOperationLock) {
			if (mPendingEnteringForeground) {
				mPendingEnteringForeground = false;
				didEnterForeground();
			} else if (mPendingEnteringBackground) {
				mPendingEnteringBackground = false;
				didEnterBackground();
			}
		}		
	}

	private void startRunning() {
		BCLog.Log.d(TAG, "startRunning");

		SdkConfiguration sdkConfig = ServiceLocator.getInstance().getSdkConfiguration();
		// Nothing starts unless a token is set and the configuration is configured; stopRunning
		// undoes these same steps.
		if (!TextUtils2.isEmpty(sdkConfig.getToken()) && sdkConfig.isConfigured()) {
			ServiceLocator.getInstance().getLocationProvider().startUpdatingLocation(getServiceContext());

			final BeaconCache beaconManager = ServiceLocator.getInstance().getBeaconCache();
			beaconManager.startCommandQueue();
			if (getValteNorBLEScanner() != null) {
				getValteNorBLEScanner().initScanner();
			}
			beaconManager.startDiscovering();

			// The two region flags are read again in stopRunning to decide what to undo, so they
			// must not change between start and stop.
			if (sdkConfig.isMonitorValteNorRegionOnStartup()) {
				beaconManager.startMonitoringDefaultRegion();
			}

			if (sdkConfig.isMonitorAllAvailableRegionsOnStartup()) {
				beaconManager.enableMonitoring();
			}

			ServiceLocator.getInstance().getDownloadOperationManager().startProcessingQueues();
			ServiceLocator.getInstance().getUploadOperationManager().start();

			nativeStartRunning();
		}
	}

	private void stopRunning() {
		if (isRunning()) {
			final BeaconCache beaconManager = ServiceLocator.getInstance().getBeaconCache();
			beaconManager.stopCommandQueue();
			if (getValteNorBLEScanner() != null) {
				getValteNorBLEScanner().releaseScanner();
			}
			SdkConfiguration sdkConfig = ServiceLocator.getInstance().getSdkConfiguration();
			beaconManager.stopDiscovering();

			if (sdkConfig.isMonitorValteNorRegionOnStartup()) {
				beaconManager.stopMonitoringDefaultRegion();
			}

			if (sdkConfig.isMonitorAllAvailableRegionsOnStartup()) {
				beaconManager.disableMonitoring();
			}

			ServiceLocator.getInstance().getDownloadOperationManager().stopProcessingQueues();
			ServiceLocator.getInstance().getUploadOperationManager().stop();
			ServiceLocator.getInstance().getLocationProvider().stopUpdatingLocation();

			// Besides undoing startRunning, this stops micro-location updates and cancels every
			// scheduled local notification.
			BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(null);
			BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();

			nativeStopRunning();
		}
	}

	/**
	 * Merges the notifications the manager reports with ones stored in preferences. The set lists
	 * ids, and each field sits under "BCLocalNotification_<id>_<Field>"; for example, id "7" keeps
	 * its fire time in "BCLocalNotification_7_FireAfter".
	 */
	private void retrieveLocalNotifications() {
		BCLog.Log.d(TAG, "retrieveLocalNotifications");

		List<BCLocalNotification> fromStorage = BCLocalNotificationManager.getInstance().getScheduledLocalNotifications();

		SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		Set<String> localNotificationIdSet = sp.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>());
		for (String id : localNotificationIdSet) {
			// Every stored id must be a decimal integer; Integer.parseInt throws on anything else
			// and ends the whole restore.
			BCLocalNotification localNotification = new BCLocalNotification(Integer.parseInt(id));

			String siteID = sp.getString(String.format("BCLocalNotification_%s_FireInSiteID", id), "");
			String siteName = sp.getString(String.format("BCLocalNotification_%s_FireInSiteName", id), "");

			if (!TextUtils2.isEmpty(siteID) || !TextUtils2.isEmpty(siteName)) {
				// Either site field may be stored alone; the other is left unset on the reused or
				// newly created site.
				BCSiteInternal site = (BCSiteInternal) localNotification.getFireInSite();
				if (site == null) {
					site = new BCSiteInternal();
				}

				if (!TextUtils2.isEmpty(siteID)) {
					site.setSiteID(siteID);
				}

				if (!TextUtils2.isEmpty(siteName)) {
					site.setName(siteName);
				}

				localNotification.setFireInSite(site);
			}

			// 0 is the default for a missing key, and any value of zero or less leaves fire-after
			// unset.
			long fireAfterMillis = (long) sp.getLong(String.format("BCLocalNotification_%s_FireAfter", id), 0l);
			if (fireAfterMillis > 0l) {
				Date fireAfter = new Date(fireAfterMillis);
				localNotification.setFireAfter(fireAfter);
			}

			Set<String> fireInCategories = sp.getStringSet(String.format("BCLocalNotification_%s_FireInCategories", id), new HashSet<String>());
			List<BCCategory> categories = new ArrayList<>();
			// Each stored name becomes a BCCategory with only its name set; an empty set leaves
			// categories unset.
			for (String category : fireInCategories) {
				BCCategory c = new BCCategory();
				c.setName(category);
				categories.add(c);
			}
			if (categories.size() > 0) {
				localNotification.setFireInCategories(categories);
			}

			String fireInProximity = sp.getString(String.format("BCLocalNotification_%s_FireInProximity", id), "");
			if (!TextUtils2.isEmpty(fireInProximity)) {
				// The stored string must match a BCProximity constant name exactly, or valueOf
				// throws IllegalArgumentException.
				localNotification.setFireInProximity(BCBeacon.BCProximity.valueOf(fireInProximity));
			}

			String alertContentTitle = sp.getString(String.format("BCLocalNotification_%s_AlertContentTitle", id), "");
			if (!TextUtils2.isEmpty(alertContentTitle)) {
				localNotification.setAlertContentTitle(alertContentTitle);
			}

			String alertContentText = sp.getString(String.format("BCLocalNotification_%s_AlertContentText", id), "");
			if (!TextUtils2.isEmpty(alertContentText)) {
				localNotification.setAlertContentText(alertContentText);
			}

			String alertSmallIcon = sp.getString(String.format("BCLocalNotification_%s_AlertSmallIcon", id), "");
			if (!TextUtils2.isEmpty(alertSmallIcon)) {
				// The icon is kept as a decimal string of a resource id.
				localNotification.setAlertSmallIcon(Integer.parseInt(alertSmallIcon));
			}

			String alertSound = sp.getString(String.format("BCLocalNotification_%s_AlertSound", id), "");
			if (!TextUtils2.isEmpty(alertSound)) {
				localNotification.setAlertSound(Uri.parse(alertSound));
			}

			String contentIntentClassName = sp.getString(String.format("BCLocalNotification_%s_ContentIntentClassName", id), "");
			if (!TextUtils2.isEmpty(contentIntentClassName)) {
				try {
					// The activity class is resolved by name; if it is missing, the error is
					// logged and the notification is kept without a content intent.
					localNotification.setContentIntent(new Intent(getServiceContext(), Class.forName(contentIntentClassName)));
				} catch (ClassNotFoundException e) {
					BCLog.Log.e(TAG, e.toString());
				}
			}

			// Notifications equal to one already present are not added again.
			if (!fromStorage.contains(localNotification)) {
				fromStorage.add(localNotification);
			}

			BCLog.Log.d(TAG, "retrieved localNotification " + id);
		}

		// Cancelling everything first and then scheduling the merged list leaves each notification
		// scheduled once.
		BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();
		for (BCLocalNotification localNotification : fromStorage) {
			BCLocalNotificationManager.getInstance().scheduleLocalNotification(localNotification, false);
		}
	}

	private void configureValteNorSDKWithOptions() {
		SdkConfiguration sdkConfiguration = ServiceLocator.getInstance().getSdkConfiguration();
		if (sdkConfiguration != null) {
			// Reloads the options that runSDK persisted through saveOptions.
			Map<String, String> options = sdkConfiguration.restoreOptions();
			sdkConfiguration.loadOptions(options);
		}
	}

	public static String getToken() {
		// Needs a live service context, so calling it before onCreate or after onDestroy throws.
		// It returns the stored encrypted value, or null when none is stored.
		SharedPreferences sp = getServiceContext().getSharedPreferences(getServiceContext().getPackageName(), Context.MODE_PRIVATE);
		return sp.getString("ValteNorSDK_APP_TOKEN", null);
	}

	private final BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On reconnect, it flushes pending uploads and retries app verification.
			if(ConnectivityUtils.isConnected(ValteNorSDKService.getServiceContext())) {
				ServiceLocator.getInstance().getUploadOperationManager().enqueueOperations();
				reverifyApp();
			}
		}
	};
    // Native decoder for raw advertisement data
    private static native Object nativeMagic(Object input, Object array);
    /**
     * Called last in startRunning and in stopRunning; the implementations live in the library
     * loaded by the static block.
     */
    private native void nativeStartRunning();
    private native void nativeStopRunning();
}
