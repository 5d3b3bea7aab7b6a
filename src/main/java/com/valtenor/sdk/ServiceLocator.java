/*
 * Process-wide registry that lazily creates one instance per class and shares it, keyed by the
 * Class object. The typed getters all go through getOrCreate, so every caller of, say,
 * getIdentityProvider gets the same object until clearInstances drops them all and the next call
 * builds fresh ones.
 */
package com.valtenor.sdk;

import java.util.HashMap;
import java.util.Map;

class ServiceLocator {
    
    private Map<Object, Object> instances = new HashMap<Object, Object>();
    
    public static ServiceLocator getInstance() {
        return InstanceHolder.instance;
    }
    
    /**
     * The holder class is loaded on the first getInstance call, and JVM class initialization
     * guarantees the instance is created once, even across threads.
     */
    private static class InstanceHolder {
        static final ServiceLocator instance = new ServiceLocator();
    }
    
    private ServiceLocator() {
    }
    
    /**
     * Builds the object through its accessible no-argument constructor with newInstance. If that
     * throws, the stack trace is printed, null is returned and nothing is cached, so the next call
     * tries again. The lookup and creation both happen while holding the map's monitor.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOrCreate(Class<T> type) {
        T instance = null;
        synchronized(instances) {
            instance = (T)instances.get(type);
            if (instance == null) {
                try {
                    instance = type.newInstance();
                    instances.put(type, instance);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }
    
    /**
     * Objects that callers already hold stay in use; only later lookups get new instances.
     */
    public void clearInstances() {
        synchronized(instances) {
            instances.clear();
        }
    }
        
    public BeaconCache getBeaconCache() {
        return getOrCreate(BeaconCache.class);
    }
    
    public SiteCacheManager getSiteCacheManager() {
        return getOrCreate(SiteCacheManager.class);
    }
    
    public IdentityProvider getIdentityProvider() {
        return getOrCreate(IdentityProvider.class);
    }

    public LocationProvider getLocationProvider() {
        return getOrCreate(LocationProvider.class);
    }
    
    public HeaderStore getHeaderStore() {
        // Every call sets the base URL from resolveApiBaseUrl on the shared store.
        HeaderStore store = getOrCreate(HeaderStore.class);
        store.setBaseUrl(getSdkConfiguration().resolveApiBaseUrl());
        return store;
    }
    
    public UploadOperationManager getUploadOperationManager() {
        return getOrCreate(UploadOperationManager.class);
    }
    
    public DownloadOperationManager getDownloadOperationManager() {
        return getOrCreate(DownloadOperationManager.class);
    }
    
    public BCAccountManager getAccountService() {
        return getOrCreate(BCAccountManager.class);
    }
    
    public SdkConfiguration getSdkConfiguration() {
        return getOrCreate(SdkConfiguration.class);
    }
    
    public BeaconVisitTracker getBeaconVisitTracker() {
        return getOrCreate(BeaconVisitTracker.class);
    }
    
    public BCBeaconRegionManager getBeaconRegionManager() {
        return getOrCreate(BCBeaconRegionManager.class);
    }
    
    public LocalStorageManager getLocalStorageManager() {
        return getOrCreate(LocalStorageManager.class);
    }
    
    public BCSharedPreferencesManager getPreferences() {
        return getOrCreate(BCSharedPreferencesManager.class);
    }
    
    public BeaconExitMonitor getBeaconExitMonitor() {
        return getOrCreate(BeaconExitMonitor.class);
    }
}
