package com.valtenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

/**
 * Starts the SDK service after the device boots, so beacon scanning resumes without the app being
 * opened.
 */
public class ValteNorSDKServiceReceiver extends BroadcastReceiver {
	
	private static final String TAG = "ValteNorSDKServiceReceiver";
	private WeakReference<Context> mWeakContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		BCLog.Log.d(TAG, "onReceive: "+intent.getAction());
		/*
		 * Start sdk service to initiate beacon scanning when the device OS is restarted
		 */
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
		    startSDKService(context);
		}
		
	}
	
	/**
	 * Keeps a weak reference to the starting context so a later stop can reuse it without keeping
	 * it alive.
	 */
	private void startSDKService(Context context) {
		
		BCLog.Log.d(TAG, "startSDKService");
		mWeakContext = new WeakReference<Context>(context);
		Intent sdkService = new Intent(context, ValteNorSDKService.class);
	    context.startService(sdkService);
	}
	
	/**
	 * Prefers the context that started the service, then the SDK application context, then the
	 * given one; the weak reference is dropped afterwards.
	 */
	private void stopSDKService(Context context) {
		
		BCLog.Log.d(TAG, "stopSDKService");
		Context ctx = context;
		if (mWeakContext != null && mWeakContext.get() != null) {
			ctx = mWeakContext.get();
		} else if (ValteNorSDK.getApplicationContext() != null) {
			ctx = ValteNorSDK.getApplicationContext();
		}
		Intent sdkService = new Intent(ctx, ValteNorSDKService.class);
		ctx.stopService(sdkService);
		if (mWeakContext != null) {
			mWeakContext.clear();
			mWeakContext = null;
		}
	}
	
	private void restartSDKService(Context context) {
		BCLog.Log.d(TAG, "restartSDKService");
		/*
		 * stop the sdk service and start it again only when the com.valtenor.sdk.ble package is installed
		 */
		
		stopSDKService(context);
		// The service is started again only when the "com.valtenor.sdk.ble" package is installed;
		// otherwise it stays stopped.
		PackageManager pkgManager = context.getPackageManager();
		try {
			pkgManager.getPackageInfo("com.valtenor.sdk.ble", PackageManager.GET_SERVICES);
			//if getPackageInfo does not throw PackageManager.NameNotFoundException exception
			//start the service
			startSDKService(context);
		} catch (PackageManager.NameNotFoundException e) {
			BCLog.Log.d(TAG, "com.valtenor.sdk.ble not found: " + e.toString());
		}
	}
}
