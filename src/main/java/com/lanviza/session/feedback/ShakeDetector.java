package com.lanviza.session.feedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.lanviza.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thresholds are in m/s² and compared against the acceleration magnitude, so a larger value needs
 * a harder shake to count as accelerating.
 */
public class ShakeDetector implements SensorEventListener {

    public static final int LOW_SENSITIVITY = 11;
    public static final int MEDIUM_SENSITIVITY = 13; // default
    public static final int HIGH_SENSITIVITY = 15;

    // Default acceleration threshold, in m/s².
    private static final int DEFAULT_SENSITIVITY = MEDIUM_SENSITIVITY;

    /**
     * A <b>pooled singly-linked list</b> of accelerometer samples.
     */
    static class AccelSample {
        long timestamp;       /* nanoseconds (SensorEvent.timestamp)        */
        boolean accelerating; /* x^2 + y^2 + z^2 > threshold^2              */
        float ax, ay, az;     /* raw m/s², 3-axis                           */

        AccelSample next;     /* link — null means tail                     */
    }

    /**
     * A tiny object-pool for {@link AccelSample} nodes. Reuses nodes rather than
     * allocating/garbage-collecting on every sample.
     */
    static class SamplePool {
        private AccelSample free;

        /**
         * Pops a node from the free list, or allocates when the list is empty. A reused node keeps
         * stale fields and a stale next link, so callers must overwrite every field.
         */
        AccelSample obtain() {
            if (free == null) {
                return new AccelSample();
            }
            AccelSample s = free;
            free = s.next;
            return s;
        }

        /**
         * The caller gives up the node here; the next obtain may hand it out again.
         */
        void recycle(AccelSample s) {
            s.next = free;
            free = s;
        }
    }

    /**
     * Rolling window of the most recent accelerometer samples, time-bounded to
     * {@value #WINDOW_NANOS} nanoseconds. The head holds the oldest sample, the
     * tail the newest (arrival order = time order, for a monotonic sensor timestamp).
     */
    static class SampleWindow {
        private static final long WINDOW_NANOS = 500_000_000L;   // ~500 ms lookback
        private static final long MIN_SPAN_NANOS = 250_000_000L; // ~250 ms
        private static final int MIN_SAMPLES = 4;                // eviction only runs while at least this many samples are held

        private final SamplePool pool = new SamplePool();
        private AccelSample head; // oldest
        private AccelSample tail; // newest

        private int size;
        private int accelCount;

        /**
         * Add a sample, evicting anything older than WINDOW_NANOS first.
         */
        void add(long timestamp, boolean isAccelerating, float ax, float ay, float az) {
            // Evicting before appending means the new sample is never removed by its own cutoff,
            // which is 500 ms before its timestamp.
            evictOld(timestamp - WINDOW_NANOS);

            AccelSample n = pool.obtain();
            n.timestamp = timestamp;
            n.accelerating = isAccelerating;
            n.ax = ax;
            n.ay = ay;
            n.az = az;
            n.next = null;
            if (tail != null) {
                tail.next = n;
            }
            tail = n;
            if (head == null) {
                head = n;
            }
            size++;
            if (isAccelerating) {
                accelCount++;
            }
        }

        /**
         * Recycle every node back to the pool and hard-reset the list shape.
         */
        void clear() {
            while (head != null) {
                AccelSample next = head.next;
                pool.recycle(head);
                head = next;
            }
            tail = null;
            size = 0;
            accelCount = 0;
        }

        /**
         * Recycle every node strictly older than {@code cutoff} from the head.
         */
        void evictOld(long cutoff) {
            // Subtracting before comparing keeps the test correct if timestamps wrap. Eviction
            // stops once three samples remain, so sparse events leave older samples in the window.
            while (size >= MIN_SAMPLES && head != null && cutoff - head.timestamp > 0) {
                if (head.accelerating) {
                    accelCount--;
                }
                size--;

                AccelSample old = head;
                head = old.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(old);
            }
        }

        /**
         * Snapshot the current window oldest → newest (serialized to JSON).
         */
        List<AccelSample> snapshot() {
            // The list holds the live pooled nodes, not copies; they stay valid only until the
            // next add or clear.
            List<AccelSample> out = new ArrayList<>();
            for (AccelSample s = head; s != null; s = s.next) {
                out.add(s);
            }
            return out;
        }

        /**
         * {@code true} when the window forms a positive shake pattern: it spans at
         * least {@link #MIN_SPAN_NANOS}, with at least three quarters of its
         * samples taken while the device is accelerating.
         */
        boolean isShake() {
            // Needs at least 250 ms between the oldest and newest sample. Each shift floors, so
            // the quota can fall below 3/4: 10 samples need 5 + 2 = 7 accelerating.
            if (tail == null || head == null || tail.timestamp - head.timestamp < MIN_SPAN_NANOS) {
                return false;
            }
            // Require at least 3/4 of samples to be taken while the device is accelerating
            return accelCount >= (size >> 1) + (size >> 2);
        }
    }

    public interface OnShakeListener {
        void onShake();
    }

    private final SampleWindow window = new SampleWindow();

    private int threshold = DEFAULT_SENSITIVITY;

    private OnShakeListener listener;

    private boolean isAccelerating(SensorEvent e) {
        float x = e.values[0];
        float y = e.values[1];
        float z = e.values[2];

        // Squares are compared to avoid a square root. At MEDIUM_SENSITIVITY the magnitude must
        // exceed 13, so the sum must exceed 169.
        double sum = x * x + y * y + z * z;
        return sum > threshold * threshold;
    }

    /**
     * A sample that fails to serialize is logged and left out; timestamps are not written.
     */
    private static String serialize(Collection<AccelSample> samples) {
        JSONArray jsonSamples = new JSONArray();
        for (AccelSample sample : samples) {
            JSONObject jsonSample = new JSONObject();
            try {
                jsonSample.put("ax", sample.ax);
                jsonSample.put("ay", sample.ay);
                jsonSample.put("az", sample.az);
                jsonSample.put("isAccelerating", sample.accelerating);
                jsonSamples.put(jsonSample);
            } catch (Throwable t) {
                Log.d("ShakeDetector", "Error serializing samples", t);
            }
        }
        return jsonSamples.toString();
    }

    public void setListener(OnShakeListener l) {
        listener = l;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        float x = e.values[0];
        float y = e.values[1];
        float z = e.values[2];

        boolean accelerating = isAccelerating(e);

        window.add(e.timestamp, accelerating, x, y, z);

        if (window.isShake()) {
            // Serialize before clear, because the snapshot holds the pooled nodes that clear
            // recycles.
            Log.d(Config.TAG, serialize(window.snapshot()));

            // Emptying the window makes the next shake need a fresh 250 ms span, so one shake
            // fires once instead of on every following event.
            window.clear();

            if (listener != null) {
                listener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
