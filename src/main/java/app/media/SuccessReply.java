package app.media;

import I3.e_2;

import J3.y_2;

import u3.m_2;

/**
 * Every mode, including unknown values, posts the same success payload with "ok" set to true; mode
 * never changes the reply.
 */
public final class SuccessReply implements Runnable {
    public final m_2 result;
    public final int mode;

    public SuccessReply(m_2 result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.result.success(y_2.Q(new e_2("ok", Boolean.TRUE)));
                return;
            }
            case 1: {
                this.result.success(y_2.Q(new e_2("ok", Boolean.TRUE)));
                return;
            }
        }
        this.result.success(y_2.Q(new e_2("ok", Boolean.TRUE)));
    }
}
