/*
 * Empty BCCategoryCallback implementation for subclasses to override as needed; insights and
 * errors are ignored by default.
 */
package com.valtenor.bcreveal.utils;

import com.valtenor.sdk.BCCategoryCallback;
import com.valtenor.sdk.BCCategoryInsights;
import com.valtenor.sdk.BCError;

public class CategoryCallbackAdapter implements BCCategoryCallback {

    @Override
    public void onDidUpdateCategory() {

    }

    @Override
    public void onDidLoadCategoryInsights(BCCategoryInsights insights) {

    }

    @Override
    public void onDidFailWithError(BCError error) {

    }
}
