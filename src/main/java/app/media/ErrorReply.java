package app.media;

import I3.e_2;

import J3.y_2;

import u3.m_2;

/**
 * The reply always carries "ok" false and an "error" text. That text is the exception message, or
 * the exception's simple class name when the message is null, so it is never null. Every mode
 * builds the same reply.
 */
public final class ErrorReply implements Runnable {
    public final Exception error;
    public final m_2 result;
    public final int mode;

    public ErrorReply(m_2 result, Exception exception, int mode) {
        this.mode = mode;
        this.result = result;
        this.error = exception;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String string = this.error.getMessage();
                this.result.success(y_2.R(new e_2("ok", Boolean.FALSE), new e_2("error", string != null ? string : this.error.getClass().getSimpleName())));
                return;
            }
            case 1: {
                String string = this.error.getMessage();
                this.result.success(y_2.R(new e_2("ok", Boolean.FALSE), new e_2("error", string != null ? string : this.error.getClass().getSimpleName())));
                return;
            }
        }
        String string = this.error.getMessage();
        this.result.success(y_2.R(new e_2("ok", Boolean.FALSE), new e_2("error", string != null ? string : this.error.getClass().getSimpleName())));
    }
}
