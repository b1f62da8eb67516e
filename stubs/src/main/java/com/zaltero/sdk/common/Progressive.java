/*
 * Stand-in for the native engine's progressive job: the work runs at the first resume, which
 * gives 2 when it is done and 0 when it failed (1, to be continued, is never needed here).
 */
package com.zaltero.sdk.common;

import com.zaltero.sdk.PDFException;

public class Progressive {
    public interface Work {
        boolean run() throws PDFException;
    }

    private final Work work;
    private int state = 1;

    public Progressive(Work work) {
        this.work = work;
    }

    public int resume() throws PDFException {
        if (state == 1) {
            state = work.run() ? 2 : 0;
        }
        return state;
    }

    public void delete() {
    }
}
