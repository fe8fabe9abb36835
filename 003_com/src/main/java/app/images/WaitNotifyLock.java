/*
 * One-flag wait/notify helper. awaitNotify sets waiting and blocks on this object's monitor until
 * notifyWaiter clears the flag; the Locked variants take the monitor themselves.
 */
package app.images;

import com.priribex.library.UiUtils;

public class WaitNotifyLock {
    private volatile boolean waiting = false;
    private String name;

    public WaitNotifyLock(String name) {
        super();
        this.name = name;
    }

    /**
     * notify() is called without synchronizing, so the caller must already hold this object's
     * monitor or IllegalMonitorStateException is thrown. Clearing the flag after notify still
     * works, because the woken thread resumes only once the monitor is released.
     */
    public void notifyWaiter(boolean debug, int no) {
        notify();
        waiting = false;

        if (debug) {
            UiUtils.logInfoFormat("%s Notified..[%d]", name, no);
        }
    }

    public void notifyLocked(boolean debug, int no) {
        synchronized (this) {
            notifyWaiter(debug, no);
        }
    }

    /**
     * Same precondition as notifyWaiter: wait() needs this object's monitor.
     */
    public void awaitNotify(boolean debug, int no) throws Exception {
        waiting = true;

        if (debug) {
            UiUtils.logInfoFormat("%s waiting..[%d]", name, no);
        }

        // waiting is cleared only by notifyWaiter, so a wakeup without a notification waits on
        while (waiting) wait();

        if (debug) {
            UiUtils.logInfoFormat("%s running..[%d]", name, no);
        }
    }

    public void awaitLocked(boolean debug, int no) throws Exception {
        synchronized (this) {
            awaitNotify(debug, no);
        }
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void awaitQuietly(boolean debug, int no) {
        try {
            // Any exception is swallowed, InterruptedException included, so the caller cannot tell
            // an interrupted wait from a normal wakeup.
            awaitLocked(debug, no);
        } catch (Exception ignore) {
        }
    }
}
