package com.zendabex.util;

import com.zendabex.debug.dbglog;

public class ThreadUtil {
    /**
     * No one notifies this monitor, so the call just waits. An interrupt ends it early, is logged
     * and the thread's interrupt flag is set again. 0 makes wait block with no timeout.
     */
    public void sleep(int milliseconds){
        try {
            synchronized (this) {
                wait(milliseconds);
            }
        } catch (InterruptedException e) {
            dbglog.Log("current thread has been interrupted.");
            Thread.currentThread().interrupt();
        }
    }
}
