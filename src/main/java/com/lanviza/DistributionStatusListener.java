package com.lanviza;

/**
 * Receives the result of a distribution status fetch; a failed fetch delivers a disabled status.
 */
public interface DistributionStatusListener {
    /**
     * Called on failure too, so a disabled status may mean the fetch failed.
     */
    void onDistributionStatus(DistributionStatus status);
}
