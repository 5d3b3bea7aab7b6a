package com.valtenor.sdk;

import java.util.Map;

/**
 * BCLassoManager holds this only weakly. Without a registered implementation, taps never send a
 * request, because no mapping is available.
 */
public interface BCLassoManagerCallback {
/**
 * Callback triggered when SDK detected entering a Lasso
 * @param lasso entered lasso
 */
    void didEnterLasso(BCLasso lasso);

    /**
     * Callback triggered when SDK detected exiting a Lasso
     * @param lasso exited lasso
     */
    void didExitLasso(BCLasso lasso);

    /**
     * Return whether should begin a redemption request or not
     * @param lasso currently scanned lasso
     * @return trigger redemption or not
     */
    boolean shouldBeginRedemptionRequest(BCLasso lasso);

    /**
     * Get the mapping for the lasso that is being scanned
     * @param lasso current lasso
     * @return mapping dictionary
     */
    Map<String, String> getMappingForLasso(BCLasso lasso);

    /**
     * Lasso response coming from the device
     * @param lasso the lasso queried the device
     * @param responseData response data from the lasso
     * @param error if any error occurred during the response
     */
    void didLassoResponse(BCLasso lasso, Map<String, Object> responseData, BCError error);
}
