/*
 * Thread with a volatile stop flag; requestStop sets it, then wakes any thread waiting on this
 * object's monitor.
 */
package com.core.adnsdk;

class StoppableThread extends Thread {

    private volatile boolean stopRequested = false;

    public void requestStop() {
        stopRequested = true;
        wakeUp();
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void wakeUp() {
        synchronized (this) {
            notify();
        }
    }

}
