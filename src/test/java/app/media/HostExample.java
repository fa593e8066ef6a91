/*
 * Drives the plugin as the Flutter host would, with no engine. attach builds a stub messenger with
 * a new plugin on it, and send delivers one call and pumps Robolectric's main looper until the
 * posted reply lands. MediaToolsPluginTest reuses attach, send and registerTrack, so any change to
 * them changes those tests as well.
 */
package app.media;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part under Robolectric; its name keeps it out of the default test run. It sends
 * the call that the system properties give, for example
 * {@code mvn -q test -Dtest=HostExample -Dmethod=encodeWavToAac -DwavPath=in.wav -Doutput=out/in.m4a},
 * and prints the reply and the output file's size. Robolectric's extractor reads no container, so
 * each input file's bytes are registered as the one track of its path; a WAV is read by the job.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * A property left unset stays out of the map, so the job reads null for that argument.
     */
    private static final String[] KEYS = {"outputPath", "audioFiles", "videoPath", "audioPath", "output", "wavPath"};

    @Test
    public void run() throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (String key : KEYS) {
            String value = System.getProperty(key);
            if (value != null) {
                // audioFiles is split on commas: -DaudioFiles=a.m4a,b.m4a becomes the list [a.m4a,
                // b.m4a]. Every other key stays a single string.
                arguments.put(key, key.equals("audioFiles") ? Arrays.asList(value.split(",")) : value);
            }
        }
        if (arguments.containsKey("audioFiles")) {
            for (Object path : (List<?>) arguments.get("audioFiles")) {
                registerFile((String) path, "audio/mp4a-latm");
            }
        }
        // registerFile skips unset or absent paths, so for a WAV job these two calls do nothing.
        registerFile(System.getProperty("audioPath"), "audio/mp4a-latm");
        registerFile(System.getProperty("videoPath"), "video/avc");
        System.out.println(send(attach(), System.getProperty("method"), arguments));
        // output is taken first and outputPath only when output is unset, because concatAudioFiles
        // names its target outputPath and the other jobs name it output.
        String output = System.getProperty("output", System.getProperty("outputPath"));
        if (output != null && new File(output).exists()) {
            System.out.println(output + ": " + new File(output).length() + " bytes");
        }
    }

    private static void registerFile(String path, String mime) throws Exception {
        // Only existing regular files are registered. Any other path stays unregistered, so the
        // extractor finds no track for it.
        if (path != null && new File(path).isFile()) {
            registerTrack(path, mime, Files.readAllBytes(new File(path).toPath()));
        }
    }

    /** Makes bytes the one track of path for Robolectric's extractor. */
    static void registerTrack(String path, String mime, byte[] bytes) {
        // Formats are fixed whatever the bytes hold: every audio mime gets 44100 Hz stereo, and
        // every other mime gets a 320x240 video.
        MediaFormat format = mime.startsWith("audio/")
                ? MediaFormat.createAudioFormat(mime, 44100, 2)
                : MediaFormat.createVideoFormat(mime, 320, 240);
        // The track is keyed by the path's data source, so it is found only when the extractor is
        // opened with that same path string.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes);
    }

    /** A messenger with a new plugin attached to it, as the Flutter engine does it. */
    static BinaryMessenger attach() {
        BinaryMessenger messenger = new BinaryMessenger();
        new MediaToolsPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        return messenger;
    }

    /** Sends the call on "app.media" and runs the main looper until the reply comes. */
    static Object send(BinaryMessenger messenger, String method, Map<String, Object> arguments) throws InterruptedException {
        Object[] reply = new Object[1];
        messenger.send("app.media", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // A null result is indistinguishable from no reply, so the loop below keeps
                // polling until the deadline.
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                // This sentinel string stands in for notImplemented, since the reply slot holds
                // only one Object.
                reply[0] = "notImplemented";
            }
        });
        // The deadline is 20000 ms ahead. A job that never posts a reply fails with AssertionError
        // instead of hanging the run.
        long deadline = System.currentTimeMillis() + 20000;
        while (reply[0] == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no reply to " + method);
            }
            // Runs the tasks queued on the main looper, where the posted reply is expected to
            // land. The 5 ms sleep gives the job's thread time to progress between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply[0];
    }
}
