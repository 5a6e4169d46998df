/*
 * Holds the stability trackers for one root view's hidden views.
 */
package com.lanviza.capture;

import java.util.ArrayList;
import java.util.Iterator;

class ViewTrackerList extends ArrayList<ViewStabilityTracker> {
	public boolean allStable() {
		boolean stableOrNot;

		boolean observed = true;

		Iterator<ViewStabilityTracker> localIterator = iterator();

		while (true) {
			stableOrNot = observed;
			if (!localIterator.hasNext()) {
				break;
			}
			// Stops calling isStable after the first unstable tracker; an empty list counts as
			// stable.
			observed = (observed) && localIterator.next().isStable();
		}

		return stableOrNot;
	}
}
