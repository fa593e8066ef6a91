/*
 * Sends each channel method end to end through HostExample.attach and HostExample.send, building
 * inputs in a temporary folder. WAV inputs are written byte by byte, and extractor inputs are
 * registered with HostExample.registerTrack, so no real container is needed. Replies are compared
 * with {ok: true} or {ok: false, error: text}, and output files with the exact bytes expected.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job sent through a plugin attached to a binding, as HostExample does it. */
@RunWith(RobolectricTestRunner.class)
public class MediaToolsPluginTest {
    private static final Map<String, Object> OK = Map.of("ok", true);
    /**
     * Four 16-bit little-endian mono samples: 1, -1, 4096 and -4096.
     */
    private static final byte[] PCM = {1, 0, -1, -1, 0, 16, 0, -16};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so every test gets its own messenger and
     * plugin.
     */
    private final BinaryMessenger messenger = HostExample.attach();

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private static Map<String, Object> arguments(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException when
        // reading the last key's value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> error(String text) {
        return Map.of("ok", false, "error", text);
    }

    /** A mono 16 kHz WAV: the RIFF header, a fmt chunk and one chunk of pcm under chunkId. */
    private String wav(String riff, int bitsPerSample, String chunkId) throws Exception {
        // The 44 header bytes are 12 for the RIFF tag, size and WAVE, 24 for the fmt chunk with
        // its header, and 8 for the pcm chunk header.
        ByteBuffer wav = ByteBuffer.allocate(44 + PCM.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + 8 = 44, which counts everything after the first 8 bytes. The riff
        // argument replaces the tag so a test can write RIFX.
        wav.put(riff.getBytes(StandardCharsets.US_ASCII)).putInt(36 + PCM.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt body: size 16, format 1 (PCM), 1 channel, 16000 Hz, byte rate 32000 = 16000 × 2 and
        // block align 2. bitsPerSample is written as given, even where it disagrees with the rate
        // and align, as in the 8-bit case.
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) bitsPerSample);
        // chunkId replaces data, so junk leaves the file with no data chunk.
        wav.put(chunkId.getBytes(StandardCharsets.US_ASCII)).putInt(PCM.length).put(PCM);
        // The name is always in.wav, so each call overwrites the previous file.
        String path = path("in.wav");
        Files.write(new File(path).toPath(), wav.array());
        return path;
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void encodesWavPcmIntoTheOutput() throws Exception {
        String output = path("out/in.m4a");
        // The out subfolder is never created here, so this passes only if the job creates the
        // output's parent folder.
        assertEquals(OK, HostExample.send(messenger, "encodeWavToAac", arguments("wavPath", wav("RIFF", 16, "data"), "output", output)));
        // The output must equal the eight PCM bytes of the data chunk, with no header bytes around
        // them.
        assertArrayEquals(PCM, read(output));
    }

    @Test
    public void joinsAudioTracksInOrder() throws Exception {
        HostExample.registerTrack(path("a.m4a"), "audio/mp4a-latm", new byte[] {1, 2, 3});
        HostExample.registerTrack(path("b.m4a"), "audio/mp4a-latm", new byte[] {4, 5});
        String output = path("joined.m4a");
        assertEquals(OK, HostExample.send(messenger, "concatAudioFiles",
                arguments("outputPath", output, "audioFiles", Arrays.asList(path("a.m4a"), path("b.m4a")))));
        // The tracks are joined back to back in list order: {1, 2, 3} and then {4, 5}.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, read(output));
    }

    @Test
    public void muxesVideoThenAudio() throws Exception {
        HostExample.registerTrack(path("v.mp4"), "video/avc", new byte[] {7, 8});
        HostExample.registerTrack(path("a.m4a"), "audio/mp4a-latm", new byte[] {9});
        String output = path("muxed.mp4");
        assertEquals(OK, HostExample.send(messenger, "muxVideoAndAudio",
                arguments("videoPath", path("v.mp4"), "audioPath", path("a.m4a"), "output", output)));
        // Video samples come before audio: {7, 8} and then {9}.
        assertArrayEquals(new byte[] {7, 8, 9}, read(output));
    }

    @Test
    public void rejectsWavsThatAreNotRiffPcm16WithData() throws Exception {
        String output = path("out.m4a");
        // Each case rewrites in.wav. RIFX fails the tag check, 8 bits fails the sample-size check
        // with the bit count in the text, and junk leaves no data chunk.
        assertEquals(error("not riff/wave"), HostExample.send(messenger, "encodeWavToAac", arguments("wavPath", wav("RIFX", 16, "data"), "output", output)));
        assertEquals(error("only pcm16 supported bits=8"), HostExample.send(messenger, "encodeWavToAac", arguments("wavPath", wav("RIFF", 8, "data"), "output", output)));
        assertEquals(error("no data chunk"), HostExample.send(messenger, "encodeWavToAac", arguments("wavPath", wav("RIFF", 16, "junk"), "output", output)));
        // None of the three rejected calls leaves an output file behind.
        assertFalse(new File(output).exists());
    }

    @Test
    public void answersErrorsAndUnknownMethods() throws Exception {
        HostExample.registerTrack(path("a.m4a"), "audio/mp4a-latm", new byte[] {1});
        String output = path("joined.m4a");
        // The unregistered second path gives no track. The error names that path, and no output is
        // written, even though the first file is valid.
        assertEquals(error("no audio track in " + path("none.m4a")), HostExample.send(messenger, "concatAudioFiles",
                arguments("outputPath", output, "audioFiles", Arrays.asList(path("a.m4a"), path("none.m4a")))));
        assertFalse(new File(output).exists());
        // With no output argument, the reply's error text is just NullPointerException.
        assertEquals(error("NullPointerException"), HostExample.send(messenger, "encodeWavToAac", arguments("wavPath", wav("RIFF", 16, "data"))));
        // A name outside the three jobs gets HostExample.send's notImplemented sentinel.
        assertEquals("notImplemented", HostExample.send(messenger, "trimAudio", arguments()));
    }
}
