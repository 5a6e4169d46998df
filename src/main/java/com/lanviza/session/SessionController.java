package com.lanviza.session;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.platform.http.HttpClientFactory;
import com.lanviza.settings.Settings;
import com.lanviza.util.CaptureReporter;
import com.lanviza.util.EventSink;
import com.lanviza.util.StringTable;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

/**
 * Controls session state: the session token, the timer used for scheduling, the registered
 * capture listeners and the hooks that run when the session stops.
 */
public class SessionController implements EventSink, CaptureReporter {

    /**
     * Fixed when the class loads, so every controller in the process shares the same anonymous id.
     */
    public static final String ANONYMOUS_ID =
            "anonymous-" + System.currentTimeMillis();
    private long startTime = 0;
    private String sessionToken = null;
    private boolean started = false;
    private EndpointClient httpClient;
    /**
     * Five minutes in milliseconds; BackgroundCapTask compares time spent in the background
     * against this.
     */
    private long sessionTimeout = 300000L;
    private boolean recording = true;
    private Timer timer;
    private Settings sessionConfig;
    private String appToken;
    private Set<CaptureReporter> listeners = new HashSet<>();
    private Set<EventSink> closeHooks = new HashSet<>();
    private String sessionUrl;
    private long pausedAt = 0;
    private boolean networkAvailable = true;

    /**
     * Create a new session controller with the given shared state.
     */
    public SessionController(SessionController controller) {
        // Copies only the token and start time; the timer, client, listeners and hooks start empty
        // and started is false.
        sessionToken= controller.sessionToken;
        startTime = controller.startTime;
    }

    /**
     * Creates an session controller without shared state.
     */
    public SessionController() {
    }

    /**
     * Starts the session capturing and recording process.
     *
     * @param sessionToken session token that will be used when sending HTTP requests to the server.
     * @param httpClientFactory factory that creates the client for the endpoint
     * @param endpoint host or URL of the events endpoint
     */
    public void start(String sessionToken, HttpClientFactory httpClientFactory, String endpoint) {
        this.sessionToken = sessionToken;

        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            endpoint = "http://" + endpoint + "/services/";
        }

        Log.d(Config.LOG_TAG, "Using " + StringTable.firstLine(endpoint) + " as our endpoint for events");

        // We need a http client to send http requests to the server.
        this.httpClient = httpClientFactory.createClient(endpoint);

        // Create a timer. We'll use it when scheduling events.
        this.timer = new Timer("lanviza-recorder");

        started = true;
    }

    /**
     * Assign the config
     *
     * @param settings session settings
     */
    public void setSessionConfig(Settings settings) {
        this.sessionConfig = settings;
    }

    public void resetStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    public long getElapsedTime() {
        return System.currentTimeMillis()-startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public EndpointClient getHttpClient() {
        return httpClient;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public Timer getTimer() {
        return timer;
    }

    public boolean shouldContinue() {
        // A session length of -1 means no limit; otherwise the session ends once elapsed time
        // reaches it, even while started is still true.
        if (sessionConfig != null && sessionConfig.getSessionLength() != -1 && getElapsedTime() >= sessionConfig.getSessionLength()) {
            return false;
        } else {
            return started;
        }
    }

    public synchronized void addListener(CaptureReporter listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(CaptureReporter listener) {
        listeners.remove(listener);
    }

    /**
     * Matches subclasses too, since isAssignableFrom accepts any listener whose class is the given
     * type or derives from it.
     */
    public synchronized void removeListenersOfType(Class klass) {
        // Collected first and removed after, since removing while iterating the HashSet would
        // throw ConcurrentModificationException.
        Set<CaptureReporter> removeSet = new HashSet<CaptureReporter>();
        for (CaptureReporter listener : listeners) {
            if (klass.isAssignableFrom(listener.getClass())) {
                removeSet.add(listener);
            }
        }
        for (CaptureReporter listener : removeSet) {
            listeners.remove(listener);
        }
    }


    public synchronized void addCloseHook(EventSink eventSink) {
        closeHooks.add(eventSink);
    }

    public synchronized void removeCloseHook(EventSink eventSink) {
        closeHooks.remove(eventSink);
    }

    @Override
    public synchronized void pause() {
        if (pausedAt == 0) pausedAt = System.currentTimeMillis();
        for (CaptureReporter listener : listeners) {
            listener.pause();
        }
    }

    @Override
    public synchronized void resume() {
        pausedAt = 0;
        for (CaptureReporter listener : listeners) {
            listener.resume();
        }
    }

    @Override
    public synchronized boolean isPaused() {
        // True only when every listener is paused; with no listeners it returns true.
        boolean result = true;
        for (CaptureReporter listener : listeners) {
            result = result && listener.isPaused();
        }
        return result;
    }

    @Override
    public synchronized void stop() {
        started = false;
        if (timer != null) {
            // Cancels all scheduled tasks; purge then drops the cancelled ones from the queue.
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Listeners are cleared without being stopped; only close hooks get stop, and each is
        // called once before the set is emptied.
        listeners.clear();
        for (EventSink closeHook : closeHooks) {
            closeHook.stop();
        }
        closeHooks.clear();
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(long timeout) {
        this.sessionTimeout = timeout;
    }

    public String getSessionUrl() {
        return sessionUrl;
    }

    public void setSessionUrl(String sessionUrl) {
        this.sessionUrl = sessionUrl;
    }

    /** Milliseconds since the last pause, or 0 while not paused. */
    public synchronized long getBackgroundDuration() {
        return pausedAt == 0 ? 0 : System.currentTimeMillis() - pausedAt;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }
}
