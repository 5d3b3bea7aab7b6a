package com.valtenor.sdk;

/**
 * Accumulates RSSI for one beacon, ignoring samples outside -100 to -30; 0 means no data yet. With
 * smoothing enabled in the SDK configuration it keeps a running mean, blended 1:3 with a starting
 * value inherited from a previous filter's average; otherwise it keeps only the latest sample.
 */
class RssiFilter{

    private int smoothedRssi;
    private int initialRssi;
    private int averageRssi;
    private int rssiSum;
    private int sampleCount;

    public int getAverageRssi() {
        return averageRssi;
    }

    public int getSmoothedRssi() {
        return smoothedRssi;
    }

    /**
     * Only the previous filter's average is carried over, as the starting and smoothed value; the
     * sum and count start from zero.
     */
    public RssiFilter(RssiFilter fromFilter) {
        this.smoothedRssi = 0;
        this.initialRssi = 0;
        this.averageRssi = 0;
        this.rssiSum = 0;
        this.sampleCount = 0;
        if (fromFilter != null) {
            this.initialRssi = fromFilter.getAverageRssi();
            this.smoothedRssi = initialRssi;
        }
    }

    public RssiFilter() {
        this.smoothedRssi = 0;
        this.initialRssi = 0;
        this.averageRssi = 0;
        this.rssiSum = 0;
        this.sampleCount = 0;
    }

    public void addSample(String id, int rssi) {
        if (rssi >= -100 && rssi <= -30) {
            if(ServiceLocator.getInstance().getSdkConfiguration().isUseRssiSmoothing()){
                this.sampleCount++;
                this.rssiSum += rssi;
                this.averageRssi = (int) Math.round(1.0 * rssiSum / sampleCount);
                // blend the inherited RSSI with the running average
                if (this.initialRssi < 0) {
                    // Example: inherited -80 and average -60 give (-80 - 180) / 4 = -65; integer
                    // division truncates toward zero.
                    this.smoothedRssi = (int) ((this.initialRssi + (this.getAverageRssi() * 3)) / 4);
                } else {
                    this.smoothedRssi = this.averageRssi;
                }
            } else {
                // no averaging: keep only the latest raw sample
                this.sampleCount = 1;
                this.rssiSum=rssi;
                this.averageRssi = rssi;
                this.smoothedRssi = rssi;
            }
        }
    }
}
