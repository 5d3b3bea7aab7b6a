package com.valtenor.sdk;

import java.util.List;

/**
 * Plain holder for a count and a list of beacon regions; the count is set separately and is not
 * computed from the list.
 */
class RegionBatch {

    private int count;
    private List<BCBeaconRegion> regions;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<BCBeaconRegion> getRegions() {
        return regions;
    }

    public void setRegions(List<BCBeaconRegion> regions) {
        this.regions = regions;
    }
}
