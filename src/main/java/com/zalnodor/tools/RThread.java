package com.zalnodor.tools;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued Runnables one at a time in FIFO order. Subclasses supply healthCheck for idle
 * periods.
 */
public abstract class RThread extends Thread {
    /**
     * Idle poll wait in milliseconds, so healthCheck runs after 30 s with no message.
     */
    private static final int TOUT = 30000;
    protected String curThrName = "RTHR";
    protected LinkedBlockingQueue<Runnable> msgQueue = new LinkedBlockingQueue<>();
    /**
     * Set before the thread starts, so a haltThread that comes before run begins is kept.
     */
    private boolean running = true;

    /* ------------------------------------------------------------------------
        T H R E A D    M A N A G E M E N T
       ------------------------------------------------------------------------ */
    public static String getCurThreadName() {
        // Returns the numeric thread id as text, not the thread's name.
        return ""+Thread.currentThread().getId();
    }

    @Override
    public void run() {
        Log.d(curThrName, "Starting thread... "+curThrName+" =============================");

        Runnable m;
        while (running) {
            m = null;
            try {
                m = msgQueue.poll(TOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt does not stop the loop; only running becoming false does.
                continue;
            }

            if (m != null) {
                try {
                    m.run();
                } catch (Exception e) {
                    // A failing message is logged and the loop moves on to the next one.
                    Log.d(curThrName,"processMessage exception "+e.toString());
                }
            } else {
                healthCheck();
            }
        }
        Log.d(curThrName,"Thread stopped");
    }

    public void haltThread() {
        Log.d(curThrName,"Halt thread : "+curThrName);
        // Messages queued before the halt still run, because the wake-up message goes to the tail.
        running = false;
        // empty message wakes the loop so it sees the stop flag
        Runnable m = new Runnable() {
            @Override
            public void run() {

            }
        };
        msgQueue.offer(m);
    }

    public boolean isRunning() {
        return running;
    }

    public void addRunnableMessage(Runnable runit) {
        msgQueue.offer(runit);
    }

    public void addPriorityRunnableMessage(Runnable runit) {
        // Drops every pending message, timer expiries included, so runit runs next.
        msgQueue.clear();
        msgQueue.offer(runit);
    }

    protected abstract void healthCheck();
}
