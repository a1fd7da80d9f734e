/*
 * Runs a one-shot delayed callback. Each constructor schedules the task at once on one shared
 * daemon Timer. When it fires, run hands the runnable to the listener's RThread queue, so the
 * callback executes on that thread and not on the timer thread. shutdown cancels the shared timer,
 * and the next schedule creates a new one.
 */
package com.zalnodor.tools;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class DTimer extends TimerTask {
    private static Timer timers = null;
    private static long tidx = 0;

    long tid = 0;
    long timeout;

    int timerId = 0;
    DTimerListener listener;
    Runnable runnable = null;

    public DTimer(double timeout, int _timerId, DTimerListener _listener) {
        // Converts seconds to milliseconds and truncates the fraction, so 1.5 gives 1500.
        this.timeout = (long) (1000 * timeout);
        this.timerId = _timerId;
        this.listener = _listener;
        runnable = new Runnable() {
            @Override
            public void run() {
                listener.onTimerExpired(timerId);
            }
        };

        scheduleTimer();

    }
    public DTimer(long timeout, int _timerId, DTimerListener _listener) {
        this.timeout = timeout;
        this.timerId = _timerId;
        this.listener = _listener;
        runnable = new Runnable() {
            @Override
            public void run() {
                listener.onTimerExpired(timerId);
            }
        };

        scheduleTimer();

    }

    /**
     * Here the listener only supplies the RThread, and _runnable runs in place of onTimerExpired.
     */
    public DTimer(long timeout, DTimerListener _listener, Runnable _runnable) {
        this.timeout = timeout;
        this.timerId = 0;
        this.listener = _listener;
        this.runnable = _runnable;
        scheduleTimer();
    }

    private void scheduleTimer() {
        // The shared timer and counter are static, so the class is the lock, as in shutdown().
        synchronized (DTimer.class) {
            if (timers == null){
                timers = new Timer(true);
            }

            tid = (++tidx);
            try {
                // This throws if the delay is negative or this task was already scheduled; the
                // error is only logged, and the task never fires.
                timers.schedule((this), timeout);
            } catch (Exception e) {
                Log.d("Timer", "Cannot schedule timer timeout="+timeout);
            }
        }
    }

    @Override
    public synchronized void run() {
        // With no listener or no thread, the expiry is dropped.
        if (this.listener != null && this.listener.getRThread() != null) {
            this.listener.getRThread().addRunnableMessage(runnable);
        }
    }

    public static synchronized void shutdown() {
        if (timers != null) {
            timers.cancel();
        }
        timers = null;
    }
}
