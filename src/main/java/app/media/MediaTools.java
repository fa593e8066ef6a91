/*
 * Remuxes and encodes media into MPEG-4 files using Android's MediaExtractor, MediaMuxer and
 * MediaCodec. concatAudioFiles appends the first audio track of each input into one output track,
 * shifting each input's timestamps by the durations of the inputs before it. muxVideoAndAudio
 * joins the video track of one file with the audio track of another. encodeWavToAac parses a
 * 16-bit PCM WAV file held in memory and encodes it to AAC. The remuxing paths share findTrack,
 * which picks tracks by MIME prefix, and copySamples, which moves the samples. Each method creates
 * the parent directories, removes any existing output and deletes a partial output on failure.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public abstract class MediaTools {
    /**
     * Bound to the main thread's Looper, so runnables posted to it run on that thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each list element is cast to String, so any other type throws ClassCastException. With an
     * empty list no muxer is created and no output file is left behind, because any existing file
     * was already deleted.
     */
    public static void concatAudioFiles(String outputPath, List<? extends Object> audioFiles) throws IOException {
        File output = new File(outputPath);
        File parent = output.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (output.exists()) {
            // Deleted up front so a stale file from an earlier run cannot survive a failure or an
            // empty input list.
            output.delete();
        }
        MediaMuxer muxer = null;
        try {
            int muxerTrack = -1;
            // Running sum of the durations of the inputs already written; it is added to every
            // sample time of the next input so the inputs play back to back.
            long durationOffsetUs = 0L;
            for (Object input : audioFiles) {
                String path = (String) input;
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(path);
                    Integer n = MediaTools.findTrack(extractor, "audio/");
                    if (n == null) {
                        // Throwing here goes through the outer catch, which deletes any partial
                        // output, so one bad input fails the whole concatenation.
                        throw new IllegalStateException("no audio track in " + path);
                    }
                    int inputTrack = n;
                    extractor.selectTrack(inputTrack);
                    MediaFormat format = extractor.getTrackFormat(inputTrack);
                    // the first input's track format defines the output track
                    if (muxer == null) {
                        // Later inputs are written into this same track, so their formats must be
                        // compatible with the first input's format.
                        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                        muxerTrack = muxer.addTrack(format);
                        muxer.start();
                    }
                    // Returns the largest shifted sample time, or -1 when the input had no
                    // samples.
                    long lastTimeUs = MediaTools.copySamples(extractor, muxer, muxerTrack, durationOffsetUs);
                    long trackDur = format.containsKey("durationUs") ? format.getLong("durationUs") : -1L;
                    if (trackDur <= 0L) {
                        // no usable duration: derive it from the last sample plus 20 ms
                        trackDur = lastTimeUs >= 0L ? lastTimeUs - durationOffsetUs + 20000L : 0L;
                    }
                    // Example: the offset is 3,000,000 and the second input has no durationUs; its
                    // last sample lands at 4,980,000, so trackDur = 4,980,000 - 3,000,000 + 20,000
                    // = 2,000,000 and the offset becomes 5,000,000.
                    durationOffsetUs += trackDur;
                }
                catch (Throwable throwable) {
                    // The release at the end of the loop body is skipped when an exception is
                    // thrown, so the extractor is released here before rethrowing.
                    extractor.release();
                    throw throwable;
                }
                extractor.release();
            }
            // The muxer is still null when the list was empty, and there is nothing to stop.
            if (muxer != null) {
                muxer.stop();
            }
        }
        catch (Exception e) {
            if (output.exists()) {
                output.delete();
            }
            throw e;
        }
        finally {
            if (muxer != null) {
                try {
                    // Failures during release are swallowed so they cannot replace an exception
                    // already propagating from the try block.
                    muxer.release();
                }
                catch (Exception exception) {}
            }
        }
    }

    /**
     * Copies every sample of the extractor's selected tracks into the single muxer track, adding
     * offsetUs to each timestamp, and returns the largest timestamp written, or -1 if none.
     * Callers select exactly one track, since all selected tracks would land in the same output
     * track. Each sample is read into a 1 MiB buffer.
     */
    public static long copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long offsetUs) {
        ByteBuffer buf = ByteBuffer.allocate(1048576);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Rewinds so the copy always starts from the first sample.
        extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        long lastUs = -1L;
        while (true) {
            int size = extractor.readSampleData(buf, 0);
            if (size < 0) {
                return lastUs;
            }
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = extractor.getSampleTime() + offsetUs;
            info.flags = extractor.getSampleFlags();
            // Keeps the maximum rather than the last value read, because sample times need not
            // increase in read order.
            if (info.presentationTimeUs > lastUs) {
                lastUs = info.presentationTimeUs;
            }
            muxer.writeSampleData(track, buf, info);
            extractor.advance();
        }
    }

    /**
     * Assembles four bytes, lowest first, into an int. Example: bytes 0x10 0x27 0x00 0x00 give
     * 10000. A value with the top bit set comes back negative, and offset + 3 must lie inside the
     * array.
     */
    public static final int readIntLittleEndian(int offset, byte[] bytes) {
        return bytes[offset] & 255 | (bytes[offset + 1] & 255) << 8 | (bytes[offset + 2] & 255) << 16 | (bytes[offset + 3] & 255) << 24;
    }

    /**
     * Takes the first video track of videoPath and the first audio track of audioPath, both
     * starting at time 0; all other tracks are dropped.
     */
    public static void muxVideoAndAudio(String videoPath, String audioPath, String output) throws IOException {
        File outputFile = new File(output);
        File parent = outputFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (outputFile.exists()) {
            outputFile.delete();
        }
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            videoExtractor.setDataSource(videoPath);
            audioExtractor.setDataSource(audioPath);
            Integer n = MediaTools.findTrack(videoExtractor, "video/");
            if (n == null) {
                throw new IllegalStateException("no video track");
            }
            int videoTrack = n;
            Integer n2 = MediaTools.findTrack(audioExtractor, "audio/");
            if (n2 == null) {
                throw new IllegalStateException("no audio track");
            }
            int audioTrack = n2;
            videoExtractor.selectTrack(videoTrack);
            audioExtractor.selectTrack(audioTrack);
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrack);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrack);
            // The muxer is created only after both tracks are found, so a missing track leaves no
            // output file.
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrackOut = muxer.addTrack(videoFormat);
            int audioTrackOut = muxer.addTrack(audioFormat);
            muxer.start();
            // The whole video track is written before any audio sample.
            MediaTools.copySamples(videoExtractor, muxer, videoTrackOut, 0L);
            MediaTools.copySamples(audioExtractor, muxer, audioTrackOut, 0L);
            muxer.stop();
        }
        catch (Exception e) {
            if (outputFile.exists()) {
                outputFile.delete();
            }
            throw e;
        }
        finally {
            if (muxer != null) {
                try {
                    muxer.release();
                }
                catch (Exception exception) {}
            }
            // The extractors are released on both the success and the failure path.
            videoExtractor.release();
            audioExtractor.release();
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with prefix, matched
     * case-sensitively, or null when none does. For example, "audio/" matches "audio/mp4a-latm".
     */
    public static Integer findTrack(MediaExtractor extractor, String prefix) {
        int n = extractor.getTrackCount();
        for (int i = 0; i < n; ++i) {
            String mime = extractor.getTrackFormat(i).getString("mime");
            if (mime != null && StringsKt.startsWith(mime, prefix, false)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Reads the whole WAV into memory, walks its RIFF chunks to find the format and the sample
     * data, then feeds the PCM to an AAC-LC encoder at 128 kbps. The output format is added to the
     * muxer only once the codec reports it.
     */
    public static void encodeWavToAac(String wavPath, String output) throws IOException {
        File outputFile = new File(output);
        File parent = outputFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (outputFile.exists()) {
            outputFile.delete();
        }
        File wavFile = new File(wavPath);
        byte[] wav;
        try (FileInputStream stream = new FileInputStream(wavFile)) {
            long length = wavFile.length();
            // Java arrays are int-indexed, so a larger file cannot be held in one array.
            if (length > Integer.MAX_VALUE) {
                throw new OutOfMemoryError("File " + wavFile + " is too big (" + length + " bytes) to fit in memory.");
            }
            int size = (int) length;
            wav = new byte[size];
            int remaining = size;
            int offset = 0;
            while (remaining > 0) {
                int read = stream.read(wav, offset, remaining);
                if (read < 0) {
                    break;
                }
                remaining -= read;
                offset += read;
            }
            if (remaining > 0) {
                // The file shrank after its length was taken, so the array is trimmed to the bytes
                // actually read.
                wav = Arrays.copyOf(wav, offset);
            } else {
                // the file grew since its length was taken: read the rest too
                int next = stream.read();
                if (next != -1) {
                    ByteArrayOutputStream extra = new ByteArrayOutputStream(8193);
                    extra.write(next);
                    ByteStreamsKt.copyTo(stream, extra, 8192);
                    int total = extra.size() + size;
                    // The int sum wraps negative when the combined size exceeds Integer.MAX_VALUE.
                    if (total < 0) {
                        throw new OutOfMemoryError("File " + wavFile + " is too big to fit in memory.");
                    }
                    byte[] extraBytes = extra.toByteArray();
                    wav = Arrays.copyOf(wav, total);
                    System.arraycopy(extraBytes, 0, wav, size, extra.size());
                }
            }
        }
        // 44 bytes is the smallest canonical WAV: the 12-byte RIFF header, a 24-byte fmt chunk and
        // an 8-byte data chunk header.
        if (wav.length < 44) {
            throw new IllegalStateException("wav too small");
        }
        // Checks the tag at bytes 0 to 3 and the form type at bytes 8 to 11.
        if (!new String(wav, 0, 4, Charsets.UTF_8).equals("RIFF") || !new String(wav, 8, 4, Charsets.UTF_8).equals("WAVE")) {
            throw new IllegalStateException("not riff/wave");
        }
        // These defaults apply when no fmt chunk comes before the data chunk.
        int sampleRate = 16000;
        int channels = 1;
        int bitsPerSample = 16;
        // The chunk walk starts right after the 12-byte RIFF header; each chunk has a 4-byte id
        // and a 4-byte little-endian size.
        int pos = 12;
        int dataStart;
        int dataSize;
        while (true) {
            // dataStart is the first body byte of the chunk at pos; when even the 8-byte header
            // does not fit, the walk ends as if no data chunk exists.
            dataStart = pos + 8;
            if (dataStart > wav.length) {
                dataSize = 0;
                dataStart = -1;
                break;
            }
            String chunkId = new String(wav, pos, 4, Charsets.UTF_8);
            dataSize = MediaTools.readIntLittleEndian(pos + 4, wav);
            if (chunkId.equals("fmt ")) {
                // The fmt body needs 16 bytes, up to pos + 24. Channels sit at body offset 2 (pos
                // + 10), the sample rate at offset 4 (pos + 12) and bits per sample at offset 14
                // (pos + 22).
                if (pos + 24 > wav.length) {
                    throw new IllegalStateException("fmt chunk too small");
                }
                channels = wav[pos + 10] & 255 | (wav[pos + 11] & 255) << 8;
                sampleRate = MediaTools.readIntLittleEndian(pos + 12, wav);
                bitsPerSample = wav[pos + 22] & 255 | (wav[pos + 23] & 255) << 8;
            } else if (chunkId.equals("data")) {
                // Leaves dataStart and dataSize describing the data chunk; any chunk after it,
                // including a later fmt chunk, is never read.
                break;
            }
            // chunks are padded to an even size; sizes are unsigned 32-bit values
            long next = dataStart + (dataSize & 0xFFFFFFFFL) + (dataSize & 1);
            // Example: a "LIST" chunk at pos 36 with size 27 gives next = 44 + 27 + 1 = 72. Doing
            // the sum in long keeps sizes of 2^31 or more from wrapping.
            if (next > wav.length) {
                dataSize = 0;
                dataStart = -1;
                break;
            }
            pos = (int) next;
        }
        if (dataStart < 0) {
            throw new IllegalStateException("no data chunk");
        }
        if (bitsPerSample != 16) {
            throw new IllegalStateException("only pcm16 supported bits=" + bitsPerSample);
        }
        if (channels <= 0 || sampleRate <= 0) {
            throw new IllegalStateException("bad fmt channels=" + channels + " rate=" + sampleRate);
        }
        // Clamped so a data chunk that declares more bytes than the file holds is cut at the end
        // of the file.
        int end = (int) Math.min(wav.length, dataStart + (dataSize & 0xFFFFFFFFL));
        byte[] pcm = Arrays.copyOfRange(wav, dataStart, end);
        MediaFormat outFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels);
        outFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        outFormat.setInteger("bitrate", 128000);
        outFormat.setInteger("max-input-size", 16384);
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        try {
            int outputTrack = -1;
            boolean inputDone = false;
            boolean outputDone = false;
            int pcmOffset = 0;
            long ptsUs = 0L;
            boolean muxerStarted = false;
            codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            codec.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // channels * 2048 bytes is 1024 frames of 16-bit samples per queued buffer; stereo,
            // for example, gives 4096 bytes.
            int inputChunkBytes = channels * 2048;
            while (!outputDone) {
                if (!inputDone) {
                    // Waits up to 10 ms; a negative index means no input buffer was free, and the
                    // next pass of the loop tries again.
                    int inIndex = codec.dequeueInputBuffer(10000L);
                    if (inIndex >= 0) {
                        ByteBuffer inbuf = codec.getInputBuffer(inIndex);
                        ((Buffer) inbuf).clear();
                        if (pcmOffset >= pcm.length) {
                            // Once all PCM has been queued, one empty buffer carries the
                            // end-of-stream flag.
                            codec.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The chunk is also capped by the bytes left and by the input buffer's
                            // capacity.
                            int chunkSize = Math.min(inputChunkBytes, Math.min(pcm.length - pcmOffset, inbuf.capacity()));
                            inbuf.put(pcm, pcmOffset, chunkSize);
                            int samples = chunkSize / (channels * 2);
                            codec.queueInputBuffer(inIndex, 0, chunkSize, ptsUs, 0);
                            pcmOffset += chunkSize;
                            // The buffer keeps the time of its first frame, and the clock then
                            // advances. Example: 1024 frames at 44100 Hz adds 1024 * 1,000,000 /
                            // 44100 = 23219 µs, with the fraction dropped by integer division.
                            ptsUs += samples * 1000000L / sampleRate;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10000L);
                // The muxer needs the encoder's actual output format to add its track, so it is
                // started here and not before the loop.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) {
                        throw new IllegalStateException("format changed twice");
                    }
                    outputTrack = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                    continue;
                }
                // Other negative codes, such as a timeout with no output, just continue the loop.
                if (outIndex < 0) continue;
                ByteBuffer outbuf = codec.getOutputBuffer(outIndex);
                // codec config data is not written as sample data
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                // Encoded data is written only after the muxer has started; empty buffers are not
                // written.
                if (info.size > 0 && muxerStarted) {
                    ((Buffer) outbuf).position(info.offset);
                    ((Buffer) outbuf).limit(info.offset + info.size);
                    muxer.writeSampleData(outputTrack, outbuf, info);
                }
                // The loop ends when the encoder passes the end-of-stream flag through to an
                // output buffer.
                outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                codec.releaseOutputBuffer(outIndex, false);
            }
            // A muxer that never started is not stopped.
            if (muxerStarted) {
                muxer.stop();
            }
        }
        catch (Exception e) {
            if (outputFile.exists()) {
                outputFile.delete();
            }
            throw e;
        }
        finally {
            // stop and release sit in separate try blocks so release still runs when stop throws.
            if (codec != null) {
                try {
                    codec.stop();
                }
                catch (Exception exception) {}
            }
            if (codec != null) {
                try {
                    codec.release();
                }
                catch (Exception exception) {}
            }
            if (muxer != null) {
                try {
                    muxer.release();
                }
                catch (Exception exception) {}
            }
        }
    }
}
