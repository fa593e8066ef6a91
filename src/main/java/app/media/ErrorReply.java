/*
 * Runnable that answers a Flutter MethodChannel call with a failure map, {"ok": false, "error":
 * text}, built from the exception it was given. The result and the exception are fixed at
 * construction and are read again each time run is called.
 */
package app.media;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class ErrorReply implements Runnable {
    public final Exception error;
    public final MethodChannel.Result result;
    public final int mode;

    public ErrorReply(MethodChannel.Result result, Exception exception, int mode) {
        this.mode = mode;
        this.result = result;
        this.error = exception;
    }

    @Override
    public final void run() {
        // Modes 0, 1 and any other value all send the same failure map.
        switch (this.mode) {
            case 0: {
                String message = this.error.getMessage();
                // A null message falls back to the exception's simple class name, so an
                // IllegalStateException with no message replies with error
                // "IllegalStateException".
                this.result.success(MapsKt.mapOf(new Pair("ok", Boolean.FALSE), new Pair("error", message != null ? message : this.error.getClass().getSimpleName())));
                return;
            }
            case 1: {
                String message = this.error.getMessage();
                this.result.success(MapsKt.mapOf(new Pair("ok", Boolean.FALSE), new Pair("error", message != null ? message : this.error.getClass().getSimpleName())));
                return;
            }
        }
        String message = this.error.getMessage();
        this.result.success(MapsKt.mapOf(new Pair("ok", Boolean.FALSE), new Pair("error", message != null ? message : this.error.getClass().getSimpleName())));
    }
}
