/*
 * Holds a session's user identity and custom attributes and passes them to the server. Attributes
 * are limited in count and size. A changed attribute is recorded as a session attribute event
 * right away while a session is active, and all attributes are recorded again when a session
 * starts. A user id set during an active session goes out in an identify call. The sendPending
 * flag blocks that call once toIdentifyJson has placed the identity in a session request.
 * setCorrelationId is a one-time helper that loads attributes and then the id.
 */
package com.lanviza.session;

import android.content.Context;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.core.BaseLifecycleCallbacks;
import com.lanviza.core.Session;
import com.lanviza.data.json.JsonObjectMap;
import com.lanviza.events.BackgroundEvent;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData extends BaseLifecycleCallbacks {
    private static final String EMAIL_KEY = "email";

    public static final int MAX_ATTRIBUTE_COUNT = 64;
    public static final int MAX_KEY_LENGTH = 64;
    public static final int MAX_VALUE_LENGTH = 1024;

    private final Session session;

    private HashMap<String, String> attributes = new HashMap<String, String>();

    private String userId = null;

    /**
     * True until toIdentifyJson serializes an identity, and set again by each setUserId.
     */
    private boolean sendPending = true;

    private boolean correlationSet = false;

    public UserData(Session session) {
        this.session = session;
    }

    private void sendUserData()
    {
        // Needs a pending send, a user id and an active session. Otherwise nothing is sent now,
        // and the id waits for onSessionStart or the session request.
        if (sendPending && getUserId() != null && session.isSessionActive()) {
            Log.d(Config.LOG_TAG, "sendUserData: " + getUserId());
            // Any Throwable from building or sending the identify call is only logged, so it never
            // reaches the caller.
            try
            {
                JSONObject data = new JSONObject();
                data.put(EMAIL_KEY, attributes.get(EMAIL_KEY));
                data.put("correlationId", getUserId());

                RequestParams payload = new RequestParams();
                payload.put("data", data.toString());
                payload.put("sessionToken", session.getSessionController().getSessionToken());
                session.getEndpointClient().identify(payload, new ResponseHandler());
            }
            catch(Throwable e)
            {
                Log.d(Config.LOG_TAG, "sendUserData Throwable ", e);
            }
        }
    }

    public boolean setAttribute(String key, String value) {
        if (key == null || value == null) {
            Log.w(Config.LOG_TAG, "setAttribute will not accepts null key or value");
            return false;
        }

        // Once 64 attributes are stored, every call fails, even an update to an existing key. Keys
        // over 64 characters and values over 1024 characters also fail.
        if (attributes.size() >= MAX_ATTRIBUTE_COUNT || key.length() > MAX_KEY_LENGTH || value.length() > MAX_VALUE_LENGTH) {
            return false;
        }

        // Setting a key to its current value returns false and records nothing.
        if (!attributes.containsKey(key) || attributes.get(key).compareTo(value) != 0) {
            attributes.put(key, value);

            if (session.isSessionActive()) {
                // transport user attribute immediately
                session.getEventSender().recordField(BackgroundEvent.META_TYPE_SESSION_ATTRIBUTE, key, value);
            }
            return true;
        }
        return false;
    }

    public void setUserId(String userId) {
        sendPending = true;

        this.userId = userId;
        sendUserData();
    }

    public String getUserId() {
        return userId;
    }

    public String toIdentifyJson() {
        String email = attributes.get(EMAIL_KEY);
        String correlationId = userId;

        if (email != null || correlationId != null) {
            try {
                // Clearing the flag here makes sendUserData skip the identify call until setUserId
                // sets it again.
                sendPending = false;
                JSONObject data = new JSONObject();
                data.put(EMAIL_KEY, email);
                data.put("correlationId", correlationId);
                return data.toString();
            } catch (JSONException e) {
                Log.e(Config.LOG_TAG, "Could not serialize identify request");
            }
        }
        return null;
    }

    public void setCorrelationId(String correlationId, Map<String, Object> customAttributes) {

        // A null map returns before the once-only flag is set, so a later call can still succeed.
        if (customAttributes == null) return;

        if (correlationSet) {
            Log.i(Config.LOG_TAG, "LanviZa.setCorrelationId() function can be called only once, Please use LanviZa.setUserId() or LanviZa.setAttribute() instead");
            return;
        }

        correlationSet = true;

        for (Map.Entry<String, Object> entry : customAttributes.entrySet()) {
            // Only Serializable values are kept, stored as their toString and subject to the
            // setAttribute limits; an Integer 5 becomes "5".
            if (entry.getValue() instanceof  Serializable) {
                setAttribute(entry.getKey(), entry.getValue().toString());
            }
        }

        // A null or empty correlation id leaves the current user id unchanged.
        if (correlationId != null && !correlationId.isEmpty()) {
            setUserId(correlationId);
        }
    }

    @Override
    public void onSessionStart(Context context, JSONObject initData) {
        sendUserData();

        // Reflush custom attribute events
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            session.getEventSender().recordField(BackgroundEvent.META_TYPE_SESSION_ATTRIBUTE, entry.getKey(), entry.getValue());
        }
    }

    /**
     * The JSON holds the attributes only; the user id is not included.
     */
    public JSONObject toJson() {
        JsonObjectMap object = new JsonObjectMap();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            object.put(entry.getKey(), entry.getValue());
        }
        return object;
    }

    @Override
    public String toString() {
        return "UserId: " + getUserId() + "\n" + "attributes: " + attributes.toString();
    }
}
