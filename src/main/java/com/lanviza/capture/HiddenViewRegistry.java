/*
 * Keeps the views to leave out of captures, as view ids and as tag strings. A view counts as
 * hidden by its own id, by carrying TAG_HIDDEN as its tag, or by any ancestor's hidden id; the
 * capturer finds hidden views under each root view by these ids.
 */
package com.lanviza.capture;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.lanviza.Config;
import com.lanviza.util.ViewUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HiddenViewRegistry {
    private Set<Integer> hiddenIds;
    private Set<String> hiddenTags;

    public HiddenViewRegistry() {
        hiddenTags = new HashSet<>();
        hiddenIds = new HashSet<>();
    }

    public boolean hasNoIds() {
        return hiddenIds.isEmpty();
    }

    public boolean isIdHidden(View view) {
        return hiddenIds.contains(view.getId());
    }

    public boolean isHidden(View view) {
        if (hiddenIds.contains(view.getId()))
            return true;

        if (TAG_HIDDEN.equals(view.getTag()))
            return true;

        // The parent walk stops at the first ancestor already seen, so a cyclic parent chain
        // cannot loop forever.
        Set visited = new HashSet(16);
        ViewParent vp = view.getParent();
        while (vp != null) {
            visited.add(vp);
            if (vp instanceof View && hiddenIds.contains(((View) vp).getId())) {
                return true;
            }
            vp = vp.getParent();
            if (visited.contains(vp)) {
                break;
            }
        }
        return false;
    }

    public void hide(View view) {
        if (view == null) {
            Log.d(Config.TAG, "View is null. Cannot hide null views.");
            return;
        }
        // A view without an id gets a generated one, since hidden views are stored and later found
        // only by id.
        if (view.getId() == View.NO_ID) {
            view.setId(ViewUtils.generateViewId());
        }
        addId(view.getId());
    }

    public void addId(Integer id) {
        hiddenIds.add(id);
    }

    /**
     * Returns the live set, so later additions are seen by the caller, unlike getHiddenTags, which
     * hands out a copy.
     */
    public Set<Integer> getHiddenIds() {
        return hiddenIds;
    }

    public void addTag(String key) {
        // Stored as given; WebViewCapture escapes it when it builds the script.
        hiddenTags.add(key);
    }

    public Set<String> getHiddenTags() {
        Set<String> copy = new HashSet<>();
        Iterator<String> it = hiddenTags.iterator();
        while (it.hasNext()) {
            copy.add(it.next());
        }
        return copy;
    }
    
    public static final String TAG_HIDDEN = "_tfhidden";
}
