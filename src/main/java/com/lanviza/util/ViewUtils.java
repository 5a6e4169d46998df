package com.lanviza.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanviza.capture.HiddenViewRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * View tree helpers: searching, measuring and describing views.
 */
public class ViewUtils {

    /**
     * Class name prefixes of ad SDK views, each followed by its network name.
     */
    private static final String[] AD_VIEWS = {
            "com.google.android.gms.ads.", "admob",
            "com.facebook.ads.", "facebook",
            "com.applovin.", "applovin",
    };

    /**
     * The root and all its descendants that are instances of the type, parents before children.
     */
    public static <T extends View> List<T> findViewsByClass(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A match is added before its children, which gives parent-first order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    public static List<View> findViewsById(View root, int id) {
        List<View> found = new ArrayList<>();
        // View.class matches every view, so this walks the whole tree.
        for (View view : findViewsByClass(root, View.class)) {
            if (view.getId() == id) {
                found.add(view);
            }
        }
        return found;
    }

    public static int indexInParent(View view) {
        // Needs a ViewGroup parent. Without one the cast or the call throws.
        return ((ViewGroup) view.getParent()).indexOfChild(view);
    }

    /**
     * The ad views under root, found by the class names of known ad SDKs; views inside an ad are
     * not searched.
     */
    public static List<ViewMask> findAds(View root) {
        List<ViewMask> ads = new ArrayList<>();
        findAds(root, ads);
        return ads;
    }

    private static void findAds(View view, List<ViewMask> ads) {
        for (int i = 0; i < AD_VIEWS.length; i += 2) {
            // Even indexes hold prefixes and odd ones network names. The first matching prefix
            // wins.
            if (view.getClass().getName().startsWith(AD_VIEWS[i])) {
                ads.add(new ViewMask(view, AD_VIEWS[i + 1], getBounds(view)));
                // The ad's children are not searched, so an ad nested in an ad is reported once.
                return;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findAds(group.getChildAt(i), ads);
            }
        }
    }

    /**
     * The visible part of the view's area, from 0 to 1.
     */
    public static float getVisibleRatio(View view) {
        Rect visible = new Rect();
        // Float product, so the multiplication cannot overflow an int.
        float area = (float) view.getWidth() * view.getHeight();
        // Zero-size views and views with no visible part give 0.
        if (area <= 0 || !view.getGlobalVisibleRect(visible)) {
            return 0;
        }
        // Example: a 100x200 view with 100x50 visible gives 5000 / 20000 = 0.25.
        return visible.width() * visible.height() / area;
    }

    public static int generateViewId() {
        // Generated ids do not clash with the ids of resources.
        return View.generateViewId();
    }

    /**
     * The view's bounds in screen coordinates.
     */
    public static Rect getBounds(View view) {
        int[] location = new int[2];
        // Includes the window's offset, so bounds from different windows share one coordinate
        // space.
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * True when part of the view is not visible on screen.
     */
    public static boolean isObscured(View view) {
        // A zero-size view counts as obscured, because its ratio is 0.
        return getVisibleRatio(view) < 1;
    }

    public static int countViews(List<View> roots, Class<? extends View> type) {
        int count = 0;
        for (View root : roots) {
            // Counts every match, roots and nested views included.
            count += findViewsByClass(root, type).size();
        }
        return count;
    }

    /**
     * The tree of visible views (class, id, screen rect, children), leaving hidden views out; the
     * texts of the visible text views are added to texts.
     */
    public static CaptureMetadata buildMetadata(List<View> roots, HiddenViewRegistry hidden, int width, int height, Set<String> texts) {
        CaptureMetadata metadata = new CaptureMetadata();
        try {
            JSONArray views = new JSONArray();
            for (View root : roots) {
                JSONObject node = describe(root, hidden, texts);
                if (node != null) {
                    views.put(node);
                }
            }
            metadata.put("width", width);
            metadata.put("height", height);
            metadata.put("views", views);
        } catch (JSONException e) {
            // the keys are never null, so put does not throw
        }
        return metadata;
    }

    private static JSONObject describe(View view, HiddenViewRegistry hidden, Set<String> texts) throws JSONException {
        // A view that is not visible, or is registered as hidden, drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE || hidden.isHidden(view)) {
            return null;
        }
        Rect bounds = getBounds(view);
        JSONObject node = new JSONObject();
        node.put("class", view.getClass().getName());
        node.put("id", getViewId(view));
        node.put("rect", new JSONArray().put(bounds.left).put(bounds.top).put(bounds.right).put(bounds.bottom));
        // password text is masked in the frame, so it is kept out of the texts too
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && !isPassword((TextView) view)) {
            // Only non-empty texts of non-password fields are collected. The set keeps one copy of
            // repeated texts.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            JSONArray children = new JSONArray();
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                JSONObject child = describe(group.getChildAt(i), hidden, texts);
                if (child != null) {
                    children.put(child);
                }
            }
            // A group always gets a children array, empty when no child is visible.
            node.put("children", children);
        }
        return node;
    }

    private static boolean isPassword(TextView view) {
        // Bit test, not equality: 0x81 (text password) and 0xe1 (web password) both pass.
        int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        return (view.getInputType() & password) == password;
    }

    /**
     * The roots that are shown and have a size.
     */
    public static List<View> getValidViews(View[] roots) {
        List<View> valid = new ArrayList<>();
        for (View root : roots) {
            // Null, hidden and zero-size roots are left out.
            if (root != null && root.isShown() && root.getWidth() > 0 && root.getHeight() > 0) {
                valid.add(root);
            }
        }
        return valid;
    }

    /**
     * The width that holds every root at its screen position.
     */
    public static int measureWidth(List<View> roots) {
        int width = 0;
        for (View root : roots) {
            // Uses the right edge, not the width, so offset windows fit: a 500-wide root at x =
            // 100 needs 600.
            width = Math.max(width, getBounds(root).right);
        }
        return width;
    }

    public static int measureHeight(List<View> roots) {
        int height = 0;
        for (View root : roots) {
            // Same as the width: the bottom edge, so a 300-high root at y = 50 needs 350.
            height = Math.max(height, getBounds(root).bottom);
        }
        return height;
    }

    /**
     * The view's resource id name, or the number if it has no name; null without an id.
     */
    public static String getViewId(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            // Throws NotFoundException for ids that are not resources, such as generated ones.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return String.valueOf(view.getId());
        }
    }

    /**
     * The view's text, else its content description; null if it has neither.
     */
    public static String getLabel(View view) {
        // An empty text falls back to the content description.
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : null;
        if (label == null || label.length() == 0) {
            label = view.getContentDescription();
        }
        return label == null ? null : label.toString();
    }

    public static String getAccessibilityClassName(View view) {
        // getAccessibilityClassName exists from API 23 (M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || view.getAccessibilityClassName() == null) {
            return null;
        }
        return view.getAccessibilityClassName().toString();
    }

    public static String getViewTag(View view) {
        return view.getTag() == null ? null : view.getTag().toString();
    }

    public static float dpToPx(Context context, float dp) {
        // Example: 8 dp at density 2.0 gives 16 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
