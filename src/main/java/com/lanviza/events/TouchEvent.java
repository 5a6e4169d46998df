package com.lanviza.events;

import android.view.View;

import com.lanviza.data.json.JsonObjectMap;
import com.lanviza.util.ViewUtils;

/**
 * Holds a touch event on UI.
 * <p>
 * The touch event stores few properties about the view that he been touched:
 * the touch event details, view id, view class, view true class.
 *
 */
@SuppressWarnings("WeakerAccess")
public class TouchEvent extends BackgroundEvent {

    /**
     * Represents the type of this touch event.
     * Can be a single tap on the view, a long press or a double tap.
     */
    public enum TouchType {
        SHORT,
        LONG,
        DOUBLE,
    }

    /**
     * Several constants share values: KIND_0 and KIND_0_B are both 0, and KIND_1 and KIND_1_B are
     * both 1. kindFor only ever returns 1, 8 or 9.
     */
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_0_B = 0;
    public static final int KIND_1_B = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_9 = 9;

    private static final String KEY_KIND = "kind";
    private static final String KEY_LABEL = "label";
    private static final String KEY_VIEW_ID = "viewId";
    private static final String KEY_CLASS_NAME = "className";
    private static final String KEY_ACCESSIBILITY_CLASS_NAME = "accessibilityClassName";
    private static final String KEY_VIEW_TAG = "viewTag";

    /**
     * SHORT and any unmatched type map to KIND_1. A null type throws when the switch runs.
     */
    private int kindFor(TouchType type) {
        switch (type) {
            case DOUBLE:
                return KIND_9;
            case LONG:
                return KIND_8;
            case SHORT:
            default:
                return KIND_1;
        }
    }

    /**
     * The view must be non-null, because its class is read directly.
     */
    public TouchEvent(View view, TouchType type, boolean isAndroid2x)
    {
        super(EVENT_TYPE_USER_INTERACTION);

        int kind = kindFor(type);
        // With isAndroid2x set, the label is the view id, so label and viewId hold the same value.
        String label = isAndroid2x ? ViewUtils.getViewId(view) : ViewUtils.getLabel(view);
        String viewId = ViewUtils.getViewId(view);
        // Uses the runtime class, so a subclass is reported by its own name.
        String viewClassName = view.getClass().getName();
        String viewAccessibilityClassName = ViewUtils.getAccessibilityClassName(view);
        String viewTag = ViewUtils.getViewTag(view);

        JsonObjectMap map = new JsonObjectMap();

        map.put(KEY_KIND, kind);
        map.put(KEY_LABEL, label);
        map.put(KEY_VIEW_ID, viewId);
        map.put(KEY_CLASS_NAME, viewClassName);
        map.put(KEY_ACCESSIBILITY_CLASS_NAME, viewAccessibilityClassName);
        map.put(KEY_VIEW_TAG, viewTag);

        setData(map);
    }
}
