package com.lanviza.util;

import java.util.TimerTask;

/**
 * A timer task that the session can stop.
 */
public abstract class StoppableTask extends TimerTask implements EventSink {
    @Override
    public void stop() {
        // A cancelled task never runs again; a run already in progress finishes.
        cancel();
    }
}
