// Stand-in for the Flutter embedding's MethodCall, which no registry here serves: a method name
// and its arguments, a map from argument name to value.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument of that name, or null where there is none. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // A JSONObject fails this cast here, though the embedding's MethodCall reads one.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
