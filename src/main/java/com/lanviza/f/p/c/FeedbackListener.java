package com.lanviza.f.p.c;

import android.view.View;

/**
 * Callbacks for header buttons and feedback form lifecycle events.
 */
public interface FeedbackListener {

    void onCloseClicked(View v);

    void onSendClicked(View v);

    void onToolClicked(View v);

    void onDismissed();

    void onSubmitted();

    void onAttached();

    void onDetached();

    void onReset();

}
