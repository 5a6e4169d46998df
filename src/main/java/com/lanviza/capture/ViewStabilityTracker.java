package com.lanviza.capture;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import com.lanviza.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Records a view's bounds and ancestor chain when built, so later checks can tell whether the view
 * moved, resized or was reparented before its area is blacked out.
 */
class ViewStabilityTracker {
	final Rect bounds;
	final List<Integer> parentHashes = new ArrayList<>();
	final View view;
	boolean stable = true;

	public ViewStabilityTracker(View view) {
		bounds = ViewUtils.getBounds(view);
		this.view = view;

		ViewParent parent = view.getParent();
		while (parent != null) {
			parentHashes.add(parent.hashCode());
			parent = parent.getParent();
		}
	}

	private boolean isObscured() {
		return ViewUtils.isObscured(view);
	}

	public boolean isStable() {
		if (!stable) return false;
		// Once unstable, a tracker stays unstable; the bounds must equal those taken at
		// construction.
		boolean observed = stable && bounds.equals(ViewUtils.getBounds(view));
		stable = observed;

		ViewParent parent = view.getParent();

		// A view detached since construction fails the check.
		if (parent == null && parentHashes.size() > 0) {
			stable = false;
		} else {
			int depth = 0;

			// the parent chain must match the one recorded at construction
			while (parent != null) {
				// Ancestors are compared by hash code at the same depth; a chain deeper than the
				// recorded one fails the check.
				observed = stable && depth < parentHashes.size() && parentHashes.get(depth) == parent.hashCode();
				stable = observed;
				if (!stable) break;
				parent = parent.getParent();
				depth++;
			}
		}

		// A view that is not obscured is reported stable even after moving or reparenting.
		observed = stable || !isObscured();

		stable = observed;

		return stable;
	}
}
