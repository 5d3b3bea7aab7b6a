package com.valtenor.sdk;

/**
 * Results of the calls of a category.
 */
public interface BCCategoryCallback {
    void onDidUpdateCategory();

    void onDidLoadCategoryInsights(BCCategoryInsights categoryInsights);

    void onDidFailWithError(BCError error);
}
