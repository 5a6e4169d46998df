/*
 * Data callback for requestFeedback: it saves new data as a bundle, removes the screenshot when
 * none was asked for, and opens feedback at once without a confirmation dialog. The inProgress
 * flag is released on every path, including failures.
 */
package com.lanviza.session.feedback;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.util.BundleStore;
import com.lanviza.util.StringTable;

import java.util.HashMap;

class ShakeDataHandler implements FeedbackManager.DataCallback {

  final FeedbackManager manager;
  final boolean includeScreenshot;

  ShakeDataHandler(FeedbackManager manager, boolean includeScreenshot) {
    this.manager = manager;
    this.includeScreenshot = includeScreenshot;
  }

  @Override
  public void onData(HashMap<String, Object> data) {

    // A request already released does nothing and leaves the flag alone.
    if (!manager.inProgress.get()) {
      return;
    }

    try {
      if (data != null) {
        manager.duration = (Float) data.get(StringTable.DURATION_KEY);
        manager.bundleId = BundleStore.getInstance().save(data);
      }

      // remove screenshot from bundle if not needed; a kept bundle is taken from the store
      if (!includeScreenshot) {
        (data != null ? data : BundleStore.getInstance().get(manager.bundleId)).remove(StringTable.SCREENSHOT_KEY);
      }

      // The id logged and opened is the fresh one, or the earlier one when data was null.
      Log.d(
          Config.TAG,
          StringTable.FEEDBACK_LOG_MESSAGE + ", bundleId: " + manager.bundleId);
      manager.openFeedback(manager.bundleId, manager.duration);

    } catch (Throwable e) {
      Log.e(Config.TAG, "Failed opening feedback dialog", e);
    } finally {
      manager.inProgress.set(false);
    }
  }
}
