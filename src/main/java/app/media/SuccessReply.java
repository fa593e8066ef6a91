/*
 * Runnable that answers a Flutter MethodChannel call with the success map {"ok": true}, using the
 * result object given at construction.
 */
package app.media;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class SuccessReply implements Runnable {
    public final MethodChannel.Result result;
    public final int mode;

    public SuccessReply(MethodChannel.Result result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void run() {
        // Modes 0, 1 and any other value all send the identical success map, so mode does not
        // change the reply.
        switch (this.mode) {
            case 0: {
                this.result.success(MapsKt.mapOf(new Pair("ok", Boolean.TRUE)));
                return;
            }
            case 1: {
                this.result.success(MapsKt.mapOf(new Pair("ok", Boolean.TRUE)));
                return;
            }
        }
        this.result.success(MapsKt.mapOf(new Pair("ok", Boolean.TRUE)));
    }
}
