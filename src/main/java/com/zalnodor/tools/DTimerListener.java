/*
 * Receives DTimer expiries and supplies the thread they run on.
 */
package com.zalnodor.tools;

public interface DTimerListener {
    void onTimerExpired(int timerId);
    RThread getRThread();
}
