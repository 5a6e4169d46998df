/*
 * Assembles form parameters for session requests. create gathers device, app and SDK details once
 * into a map. buildSessionRequest then builds a new RequestParams from that map and adds
 * per-session values: start time, wifi state, identity, feedback state, recorder offset, an
 * options JSON and an encoding flag. getParams hands out a separate map so callers cannot change
 * the builder's own.
 */
package com.lanviza.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanviza.SessionOptions;
import com.lanviza.core.Session;
import com.lanviza.data.json.JsonObjectMap;
import com.lanviza.library.http.RequestParams;
import com.lanviza.platform.http.NetworkState;
import com.lanviza.util.ByteEncoder;
import com.lanviza.util.AppInfo;
import com.lanviza.util.PermissionUtils;
import com.lanviza.util.StringTable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestBuilder {
    /**
     * Filled only by create; every session request is built starting from it via newHttpRequest.
     */
    private final Map<String,String> params = new HashMap<String,String>();

    /**
     * Private so that instances come only from create, which fills the base parameters.
     */
    private RequestBuilder() {}

    public static RequestBuilder create(Context context,
                              String apiKey,
                              Session session,
                              PackageManager packageManager,
                              Set<String> tags,
                              String initialScreenshotPath)
    {
        RequestBuilder builder = new RequestBuilder();

        builder.params.put(StringTable.PARAM_API_KEY, apiKey);
        builder.params.put(StringTable.PARAM_INITIAL_SCREENSHOT_PATH, initialScreenshotPath);
        // The screenshot method is always sent as "2".
        builder.params.put(StringTable.PARAM_SCREENSHOT_METHOD, String.valueOf(2));
        builder.params.put(StringTable.PARAM_MANUFACTURER, session.getDeviceDataJson().optString("manufacturer"));
        builder.params.put(StringTable.PARAM_MODEL, session.getDeviceModel());
        builder.params.put(StringTable.PARAM_OS_VERSION, session.getDeviceDataJson().optString("osRelease"));
        builder.params.put(StringTable.PARAM_SDK_VERSION, session.getSdkVersion());
        builder.params.put(StringTable.PARAM_APP_VERSION, AppInfo.getVersionName(context));
        builder.params.put(StringTable.PARAM_DEVICE_ID, session.getDeviceId());
        // Sent as "1" or "0" depending on the permission check.
        builder.params.put(StringTable.PARAM_HAS_PERMISSIONS, PermissionUtils.hasPermissions(context) ? "1" : "0");
        builder.params.put(StringTable.PARAM_DEVICE_DATA, session.getDeviceDataJson().toString());
        builder.params.put(StringTable.PARAM_APP_NAME, AppInfo.getAppName(context));

        // The version code is added only when a package manager is given.
        if (packageManager != null) {
            String packageName = AppInfo.getPackageName(context);
            builder.params.put(StringTable.PARAM_VERSION_CODE, String.valueOf(AppInfo.getVersionCode(packageManager, packageName)));
        }

        if (tags != null) {
            // Tags are joined with commas in set iteration order; for example, a set of beta and
            // qa becomes "beta,qa".
            builder.params.put(StringTable.PARAM_TAGS, TextUtils.join(",", tags));
        }

        String campaignDetails = AppInfo.getCampaignDetails(context);
        if (campaignDetails != null) {
            builder.params.put(StringTable.PARAM_CAMPAIGN, campaignDetails);
        }

        return builder;
    }

    private RequestParams newHttpRequest() {
        return new RequestParams(params);
    }

    public Map<String,String> getParams() {
        // Returns a new HashMap, so changes made by the caller do not reach this builder.
        return new HashMap<String,String>(params);
    }

    public RequestParams buildSessionRequest(SessionOptions sessionOptions,
                           SessionController sessionController,
                           UserData userData,
                           boolean showingFeedback,
                           long recorderStartTimeMillis,
                           ByteEncoder byteEncoder,
                           boolean ignoreAutoUpdates,
                           boolean openFeedback)
    {
        JsonObjectMap options = new JsonObjectMap();

        RequestParams req = newHttpRequest();
        req.put(StringTable.PARAM_START_TIME, String.valueOf(sessionController.getStartTime()));
        req.put(StringTable.PARAM_WIFI_STATE, NetworkState.isWifiConnected() ? "on" : "off");
        // toIdentifyJson clears UserData's pending-send flag whenever it returns data. The
        // identity carried here is then not sent again by a separate identify call until setUserId
        // is called.
        req.put(StringTable.PARAM_IDENTITY, userData.toIdentifyJson());
        req.put(StringTable.PARAM_SHOWING_FEEDBACK, showingFeedback ? "true" : "false");

        // Sent only when a start time above zero is known. The offset is whole seconds since the
        // recorder started, truncated, so a start 2500 ms ago gives 1.
        if (recorderStartTimeMillis > 0)
        {
            long recorderOffsetTimeInSeconds =
                    (System.currentTimeMillis() - recorderStartTimeMillis) / 1000;
            req.put(StringTable.PARAM_RECORDER_OFFSET, String.valueOf(recorderOffsetTimeInSeconds));
        }

        String initialScreenshotName= sessionOptions.getString(StringTable.PARAM_INITIAL_SCREENSHOT_NAME, null);
        if (initialScreenshotName != null) req.put(StringTable.PARAM_INITIAL_SCREENSHOT_NAME, initialScreenshotName);

        // Either the caller's flag or the app's session option turns on ignore-auto-update.
        if (ignoreAutoUpdates || sessionOptions.getBoolean("ignore-auto-update", false)) {
            options.put("ignore-auto-update", true);
        }

        if (sessionOptions.getBoolean("blinking-dot", false)) {
            options.put("blinking-dot", true);
        }

        if (openFeedback) {
            options.put("intent", "feedback");
        }

        // The options JSON is sent even when no option flag was set.
        req.put(StringTable.PARAM_OPTIONS, options.toString());

        // The flag only signals that an encoder was passed; the encoder itself is not used here.
        if (byteEncoder != null) req.put(StringTable.PARAM_ENCODING, "1");

        return req;
    }
}
