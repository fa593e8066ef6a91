/*
 * Routes the channel's three job names to static MediaTools calls. Attaching makes this object the
 * channel's handler and detaching clears it, so calls arrive only in between. onMethodCall picks a
 * mode from the name, reads the arguments inside the worker thread and hands that same mode to
 * whichever reply it posts.
 */
package app.media;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The class that the Flutter engine creates: it takes the calls on the channel "app.media", runs
 * each job on a new thread and posts its reply to MediaTools.mainHandler.
 */
public final class MediaToolsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "app.media");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handler is cleared; the channel field keeps its reference until a later attach
        // replaces it.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        int mode;
        switch (call.method) {
            case "concatAudioFiles":
                mode = 0;
                break;
            case "muxVideoAndAudio":
                mode = 1;
                break;
            case "encodeWavToAac":
                mode = 2;
                break;
            default:
                // Unknown names are answered here at once, without starting a thread. The lambda
                // below can use mode because every other path assigns it exactly once.
                result.notImplemented();
                return;
        }
        new Thread(() -> {
            try {
                switch (mode) {
                    case 0:
                        MediaTools.concatAudioFiles(call.argument("outputPath"), call.argument("audioFiles"));
                        break;
                    case 1:
                        MediaTools.muxVideoAndAudio(call.argument("videoPath"), call.argument("audioPath"), call.argument("output"));
                        break;
                    // Mode 2 is the only value left, so this branch is encodeWavToAac.
                    default:
                        MediaTools.encodeWavToAac(call.argument("wavPath"), call.argument("output"));
                }
                // Reached only when the job returns without throwing. Any Exception, such as the
                // NullPointerException the tests get from a missing argument, posts an ErrorReply
                // instead.
                MediaTools.mainHandler.post(new SuccessReply(result, mode));
            } catch (Exception e) {
                MediaTools.mainHandler.post(new ErrorReply(result, e, mode));
            }
        }).start();
    }
}
