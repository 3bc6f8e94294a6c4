// Stand-in for the Agora raw-data sample plugin's MediaDataObserverPlugin (JNI, not served by any registry): a plain stand-in camera/microphone device.
package io.agora.advancedvideo.rawdata;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * While it has an observer, a device thread delivers a 640x480 I420 frame (a moving gray pattern) every
 * 100 ms and 48 kHz mono PCM16 audio (a quiet 440 Hz tone) in 1024-sample buffers at the real rate.
 * The snapshots are gray ARGB_8888 pictures of the next frame, portrait (480x640) when isVertically,
 * or copies of the picture shown to the camera.
 */
public class MediaDataObserverPlugin {
    private static final int WIDTH = 640, HEIGHT = 480, FRAME_MS = 100;
    private static final int SAMPLE_RATE = 48000, SAMPLES = 1024;
    private static final MediaDataObserverPlugin sInstance = new MediaDataObserverPlugin();

    public volatile boolean isVertically;
    public final ByteBuffer byteBufferCapture = ByteBuffer.allocateDirect(WIDTH * HEIGHT * 3 / 2);
    public final ByteBuffer byteBufferAudioRecord = ByteBuffer.allocateDirect(SAMPLES * 2);

    private final List<MediaDataVideoObserver> mVideoObservers = new CopyOnWriteArrayList<>();
    private final List<MediaDataAudioObserver> mAudioObservers = new CopyOnWriteArrayList<>();
    private volatile Thread mDevice;
    private volatile boolean mPersonShot, mFaceShot;
    private volatile Bitmap mPicture;

    public static MediaDataObserverPlugin the() {
        return sInstance;
    }

    public synchronized void addVideoObserver(MediaDataVideoObserver observer) {
        if (!mVideoObservers.contains(observer)) mVideoObservers.add(observer);
        updateDevice();
    }

    public synchronized void removeVideoObserver(MediaDataVideoObserver observer) {
        mVideoObservers.remove(observer);
        updateDevice();
    }

    public synchronized void addAudioObserver(MediaDataAudioObserver observer) {
        if (!mAudioObservers.contains(observer)) mAudioObservers.add(observer);
        updateDevice();
    }

    public synchronized void removeAudioObserver(MediaDataAudioObserver observer) {
        mAudioObservers.remove(observer);
        updateDevice();
    }

    /** Remote video is never decoded here, so the decode buffers are not kept. */
    public void addDecodeBuffer(int uid) {
    }

    public void removeDecodeBuffer(int uid) {
    }

    public void removeAllBuffer() {
    }

    /** The next frame goes to onPersonSnapShot(bitmap, true) of each video observer. */
    public void savePersonSnapshot() {
        mPersonShot = true;
    }

    /** The next frame goes to onSnapShot(bitmap, true) of each video observer. */
    public void saveFaceSnapshot() {
        mFaceShot = true;
    }

    /** For the host (tests): a picture held up to the camera, which each snapshot is then (null: the pattern again). */
    public void showPicture(Bitmap picture) {
        mPicture = picture;
    }

    private void updateDevice() {
        boolean on = !mVideoObservers.isEmpty() || !mAudioObservers.isEmpty();
        if (on && mDevice == null) {
            mDevice = new Thread(this::runDevice, "raw-data-device");
            mDevice.setDaemon(true);
            mDevice.start();
        } else if (!on && mDevice != null) {
            mDevice.interrupt();
            mDevice = null;
        }
    }

    private void runDevice() {
        Thread self = Thread.currentThread();
        long start = System.nanoTime();
        long samplesSent = 0;
        int frames = 0;
        while (mDevice == self) {
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            byte[] frame = frame(frames++);
            for (MediaDataVideoObserver observer : mVideoObservers) {
                observer.onCaptureVideoFrame(frame, 0, WIDTH, HEIGHT, frame.length, WIDTH, WIDTH / 2, WIDTH / 2, 0, now);
            }
            boolean person = mPersonShot, face = mFaceShot;
            if (person || face) {
                mPersonShot = mFaceShot = false;
                Bitmap picture = mPicture;
                deliverSnapshot(picture != null ? picture.copy(Bitmap.Config.ARGB_8888, true) : snapshot(frame), person, face);
            }
            long due = (System.nanoTime() - start) / 1000000L * SAMPLE_RATE / 1000;
            while (samplesSent + SAMPLES <= due) {
                byte[] pcm = tone(samplesSent);
                samplesSent += SAMPLES;
                for (MediaDataAudioObserver observer : mAudioObservers) {
                    observer.onRecordAudioFrame(pcm, 0, SAMPLES, 2, 1, SAMPLE_RATE, now, pcm.length);
                }
            }
        }
    }

    /** A diagonal gray ramp that moves with each frame; neutral chroma. */
    private static byte[] frame(int index) {
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                data[y * WIDTH + x] = (byte) (x + y + index * 8);
            }
        }
        Arrays.fill(data, WIDTH * HEIGHT, data.length, (byte) 128);
        return data;
    }

    private static byte[] tone(long firstSample) {
        byte[] pcm = new byte[SAMPLES * 2];
        for (int i = 0; i < SAMPLES; i++) {
            short s = (short) (1000 * Math.sin(2 * Math.PI * 440 * (firstSample + i) / SAMPLE_RATE));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Gray picture of the frame's luma; turned a quarter clockwise (portrait) when isVertically. */
    private Bitmap snapshot(byte[] frame) {
        boolean vertical = isVertically;
        int width = vertical ? HEIGHT : WIDTH, height = vertical ? WIDTH : HEIGHT;
        int[] pixels = new int[WIDTH * HEIGHT];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = vertical ? frame[(HEIGHT - 1 - x) * WIDTH + y] & 0xFF : frame[y * WIDTH + x] & 0xFF;
                pixels[y * width + x] = 0xFF000000 | luma << 16 | luma << 8 | luma;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private void deliverSnapshot(final Bitmap bitmap, final boolean person, final boolean face) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (MediaDataVideoObserver observer : mVideoObservers) {
                if (person) observer.onPersonSnapShot(bitmap, true);
                if (face) observer.onSnapShot(bitmap, true);
            }
        });
    }
}
