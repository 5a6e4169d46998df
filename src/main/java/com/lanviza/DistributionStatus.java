package com.lanviza;

/**
 * Whether distribution is enabled for the tester, and whether and where an update can be
 * downloaded.
 */
public interface DistributionStatus {
    /**
     * Also false after a failed fetch, which delivers a disabled status.
     */
    boolean isEnabled();

    boolean isAutoUpdateAvailable();

    String getAutoUpdateDownloadUrl();
}
