// Stand-in for the Flutter embedding's MethodChannel, which no registry here serves: only the
// members that this plugin calls.
package io.flutter.plugin.common;

public class MethodChannel {
    /** The reply to one method call, handed back to the Flutter side. */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
