// Stand-in for the Flutter embedding's MethodChannel, which no registry here serves: only the
// members that this plugin calls.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Hands this channel's calls to handler; null removes the handler. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Takes the calls that the Flutter side makes on a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one method call, handed back to the Flutter side. */
    public interface Result {
        /**
         * Lacks error(code, message, details), which the embedding's Result declares.
         */
        void success(Object result);

        void notImplemented();
    }
}
