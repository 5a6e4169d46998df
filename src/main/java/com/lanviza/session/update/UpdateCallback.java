/*
 * Outcome of an update offer: onReady after a download launch, otherwise onError with a code.
 */
package com.lanviza.session.update;

public interface UpdateCallback {
    void onReady();

    void onError(int error);
}
