package com.lanviza.modules.distribution;

import com.lanviza.DistributionStatus;
import com.lanviza.DistributionStatusListener;
import com.lanviza.core.Session;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.util.StringTable;

import org.json.JSONObject;

/**
 * Asks the server whether distribution is on for a tester and whether an update is available.
 * A failed request or answer gives the listener a disabled status.
 */
public class DistributionFetcher {
    private final Session session;
    private final EndpointClient client;

    public DistributionFetcher(Session session, EndpointClient client) {
        this.session = session;
        this.client = client;
    }

    /**
     * Each outcome of the handler ends in a call to the listener with either the server's answer
     * or a disabled status.
     */
    public void fetch(String testerCode, final DistributionStatusListener listener) {
        RequestParams params = new RequestParams();
        params.put("testerCode", testerCode);
        params.put("token", session.getCurrentToken());
        params.put("testerId", session.getTesterId());
        params.put("packageName", session.getPackageName());
        params.put("packageHash", session.getPackageHash());
        params.put("versionCode", session.getVersionCode());
        params.put("deviceModel", session.getDeviceModel());
        params.put("platform", session.getPlatformType());
        client.fetchDistributionStatus(params, new ResponseHandler() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject answer = new JSONObject(body);
                    // Only a status of "ok" counts. Any other status, a body that is not JSON, or
                    // an exception falls through to the disabled status below.
                    if ("ok".equals(answer.optString(StringTable.STATUS_KEY))) {
                        // Missing flags read as false and a missing URL as null.
                        listener.onDistributionStatus(new Status(answer.optBoolean("enabled"),
                                answer.optBoolean("autoUpdateAvailable"), answer.optString(StringTable.DOWNLOAD_URL_KEY, null)));
                        // Returns so that the disabled status below is not sent as well.
                        return;
                    }
                } catch (Exception ignored) { }
                listener.onDistributionStatus(new Status(false, false, null));
            }

            @Override
            public void onFailure(Throwable error, String body) {
                listener.onDistributionStatus(new Status(false, false, null));
            }
        });
    }

    /**
     * Immutable value handed to the listener.
     */
    private static class Status implements DistributionStatus {
        private final boolean enabled;
        private final boolean autoUpdateAvailable;
        private final String downloadUrl;

        Status(boolean enabled, boolean autoUpdateAvailable, String downloadUrl) {
            this.enabled = enabled;
            this.autoUpdateAvailable = autoUpdateAvailable;
            this.downloadUrl = downloadUrl;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean isAutoUpdateAvailable() {
            return autoUpdateAvailable;
        }

        @Override
        public String getAutoUpdateDownloadUrl() {
            return downloadUrl;
        }
    }
}
