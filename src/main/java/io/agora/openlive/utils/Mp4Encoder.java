/*
 * Records to MP4 from a producer side and a single encoder thread. The caller sets the path and
 * configures the codecs, then calls startEncoder, feeds frames with putVideoData and putAudioData
 * from its own threads, and ends the recording with stopEncoder. Frames pass through two bounded
 * queues to the encoder thread, which alone touches the codecs and the muxer. That thread starts
 * the muxer once every configured codec has reported its output format, drains what is still
 * queued after the stop, sends end of stream, releases everything and then calls back.
 */
package io.agora.openlive.utils;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Local recording: I420 camera frames (AVC) and PCM16 audio (AAC) encoded into one MP4 file.
 */
public class Mp4Encoder {

    private static final String TAG = Mp4Encoder.class.getSimpleName();

    public static class AVMediaMuxer {

        /** Called on the encoder thread once the codecs and the muxer are released. */
        public interface Callback {
            void mediaMuxerReleased();
        }

        private static class Frame {
            final byte[] data;
            final long ptsUs;

            Frame(byte[] data, long ptsUs) {
                this.data = data;
                this.ptsUs = ptsUs;
            }
        }

        /**
         * Volatile because the caller's thread writes it and the encoder thread's loop reads it.
         */
        public volatile boolean isRecording;

        /**
         * offer() drops a frame when a queue is full (30 video, 100 audio), so producers never
         * block.
         */
        private final BlockingQueue<Frame> videoQueue = new ArrayBlockingQueue<>(30);
        private final BlockingQueue<Frame> audioQueue = new ArrayBlockingQueue<>(100);
        private String path;
        private MediaCodec audioCodec, videoCodec;
        private MediaMuxer muxer;
        /**
         * Stays -1 until the codec's output format has been added to the muxer.
         */
        private int audioTrack = -1, videoTrack = -1;
        private boolean muxerStarted;
        private int sampleRate, channels, width, height;
        /**
         * startNs is the zero point for video and end-of-stream timestamps; audioBytes counts the
         * PCM bytes queued so far.
         */
        private long startNs, audioBytes;
        private Callback callback;

        public static AVMediaMuxer newInstance() {
            return new AVMediaMuxer();
        }

        public void initMediaMuxer(String path) {
            this.path = path;
        }

        /**
         * On failure audioCodec stays null, and recording goes on with no audio track; the muxer
         * then waits only for video.
         */
        public void initAudioEncoder(int sampleRate, int bitrateKbps, int channels) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            try {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                // Converts kbps to bps, e.g. 64 gives 64000.
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000);
                // Larger PCM chunks are cut to the input buffer's remaining space in queue().
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
                audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                Log.e(TAG, "audio encoder", e);
                release(audioCodec);
                audioCodec = null;
            }
        }

        public void initVideoEncoder(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            try {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // The flexible YUV format lets getInputImage hand back an Image whose plane
                // strides fillImage follows.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                // Bitrate is pixels times fps divided by 5, e.g. 640x480 at 15 fps gives 307200 *
                // 15 / 5 = 921600 bps.
                format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps / 5);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                // One key frame per second.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                Log.e(TAG, "video encoder", e);
                release(videoCodec);
                videoCodec = null;
            }
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public void startEncoder() {
            isRecording = true;
            // Set before the thread starts, so the first video frame's timestamp is measured from
            // here.
            startNs = System.nanoTime();
            new Thread(this::encode, "AVMediaMuxer").start();
        }

        /** Ends the streams; the encoder thread then releases everything and calls back. */
        public void stopEncoder() {
            isRecording = false;
        }

        public void putVideoData(byte[] i420) {
            // Frames shorter than a full I420 picture (width*height*3/2, e.g. 460800 bytes for
            // 640x480) are ignored; the frame is copied so later writes to the caller's array do
            // not reach the queued frame.
            if (isRecording && videoCodec != null && i420.length >= width * height * 3 / 2) {
                videoQueue.offer(new Frame(i420.clone(), (System.nanoTime() - startNs) / 1000));
            }
        }

        public void putAudioData(byte[] pcm) {
            if (isRecording && audioCodec != null) {
                // Timestamp from the bytes queued before this chunk, at 2 bytes per sample: at
                // 44100 Hz mono, after 88200 bytes the pts is 88200 * 1000000 / (2 * 1 * 44100) =
                // 1000000 us. The first chunk gets 0.
                audioQueue.offer(new Frame(pcm, audioBytes * 1000000L / (2L * channels * sampleRate)));
                audioBytes += pcm.length;
            }
        }

        private void encode() {
            try {
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                if (audioCodec != null) audioCodec.start();
                if (videoCodec != null) videoCodec.start();
                while (true) {
                    // Read before polling: the loop ends only when a pass that began after the
                    // stop finds both queues empty, so frames queued before stopEncoder are still
                    // encoded.
                    boolean end = !isRecording;
                    Frame video = videoQueue.poll(), audio = audioQueue.poll();
                    if (video != null) queue(videoCodec, video);
                    if (audio != null) queue(audioCodec, audio);
                    drain(videoCodec, false);
                    drain(audioCodec, false);
                    // When both queues are empty, sleeps 10 ms instead of spinning.
                    if (video == null && audio == null) {
                        if (end) break;
                        Thread.sleep(10);
                    }
                }
                // End of stream is signalled only after the loop, then drain(..., true) waits for
                // each codec's last output.
                endOfStream(videoCodec);
                endOfStream(audioCodec);
                drain(videoCodec, true);
                drain(audioCodec, true);
            } catch (Exception e) {
                Log.e(TAG, "encoding failed", e);
                while (isRecording) SystemClock.sleep(100); // 等 stopEncoder 再释放
            }
            release(audioCodec);
            release(videoCodec);
            try {
                // A muxer that never started is only released, since stop() on an unstarted
                // MediaMuxer throws.
                if (muxerStarted) muxer.stop();
                muxer.release();
            } catch (Exception e) {
                Log.e(TAG, "muxer release", e);
            }
            if (callback != null) callback.mediaMuxerReleased();
        }

        // 编码器暂时没有空闲输入缓冲时丢掉这一帧
        private void queue(MediaCodec codec, Frame frame) {
            // Waits up to 10 ms for a free input buffer.
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) return;
            // Audio always goes through the ByteBuffer path; video uses the Image when the codec
            // provides one and otherwise falls back to a raw copy.
            Image image = codec == videoCodec ? codec.getInputImage(index) : null;
            int size;
            if (image != null) {
                size = fillImage(image, frame.data);
            } else {
                ByteBuffer buffer = codec.getInputBuffer(index);
                // Copies at most what fits; any excess bytes of the frame are lost.
                size = Math.min(buffer.remaining(), frame.data.length);
                buffer.put(frame.data, 0, size);
            }
            codec.queueInputBuffer(index, 0, size, frame.ptsUs, 0);
        }

        // I420 写入编码器的 YUV 平面（按各平面的行/像素跨度）
        private int fillImage(Image image, byte[] data) {
            // Plane order Y, U, V matches I420: width*height luma bytes, then two chroma planes of
            // (width/2)*(height/2) bytes each.
            Image.Plane[] planes = image.getPlanes();
            int offset = 0;
            for (int p = 0; p < 3; p++) {
                int w = p == 0 ? width : width / 2, h = p == 0 ? height : height / 2;
                ByteBuffer buffer = planes[p].getBuffer();
                int pixelStride = planes[p].getPixelStride(), rowStride = planes[p].getRowStride();
                for (int y = 0; y < h; y++) {
                    // A pixel stride of 1 lets each row be copied in bulk at its row offset;
                    // otherwise each byte is written at its absolute index, e.g. every second byte
                    // for interleaved chroma.
                    if (pixelStride == 1) {
                        buffer.position(y * rowStride);
                        buffer.put(data, offset, w);
                        offset += w;
                    } else {
                        for (int x = 0; x < w; x++) buffer.put(y * rowStride + x * pixelStride, data[offset++]);
                    }
                }
            }
            // Bytes consumed, width*height*3/2 for a full frame, used as the queued size.
            return offset;
        }

        private void endOfStream(MediaCodec codec) {
            if (codec == null) return;
            // Waits up to 100 ms; with no free buffer the flag is not sent, and the final drain
            // stops on its try limit.
            int index = codec.dequeueInputBuffer(100000);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, (System.nanoTime() - startNs) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }

        /** Moves encoded output into the muxer; at the end waits (bounded) for end of stream. */
        private void drain(MediaCodec codec, boolean end) {
            if (codec == null) return;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int tries = 0;
            while (tries < 100) {
                // Non-blocking during recording; 10 ms per poll while finishing.
                int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    int track = muxer.addTrack(codec.getOutputFormat());
                    if (codec == videoCodec) videoTrack = track;
                    else audioTrack = track;
                    // The muxer starts only when every non-null codec has its track. Samples
                    // produced before that are released without being written.
                    if ((audioCodec == null || audioTrack >= 0) && (videoCodec == null || videoTrack >= 0)) {
                        muxer.start();
                        muxerStarted = true;
                    }
                } else if (index >= 0) {
                    // Codec-config buffers are skipped because the track format added above
                    // carries that data.
                    if (muxerStarted && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(codec == videoCodec ? videoTrack : audioTrack, codec.getOutputBuffer(index), info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                } else if (end) {
                    // While finishing, up to 100 empty polls of 10 ms, about one second, before
                    // giving up.
                    tries++;
                } else {
                    // During recording, returns as soon as no output is ready.
                    return;
                }
            }
        }

        private static void release(MediaCodec codec) {
            if (codec == null) return;
            try {
                // stop() can throw for a codec that never started, e.g. when encode failed early;
                // release() still runs.
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
        }
    }
}
