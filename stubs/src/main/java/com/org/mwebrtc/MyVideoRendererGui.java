package com.org.mwebrtc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.core.device.FileUploadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.khronos.egl.EGLContext;

import yx.wbr.VideoRenderer;

/**
 * Stand-in for the app's MyVideoRendererGui (a WebRTC GL renderer): not the real library. No
 * frames are drawn and there is no EGL context. The last frame and the snapshot are small
 * placeholder pictures of one solid colour, written on a new thread where the app reads them:
 * <lastframe dir>/<deviceId>_lastFrame.jpg, and a photo in the photo dir with its copy in the
 * album dir (the device's album icon).
 */
public class MyVideoRendererGui {
    private static final int FRAME_WIDTH = 320;
    private static final int FRAME_HEIGHT = 240;
    private static final int FRAME_COLOR = Color.DKGRAY;

    private static GLSurfaceView surface;

    public enum ScalingType {
        SCALE_ASPECT_FILL
    }

    public interface LastFrameCallback {
        void onFrameCaptured(Bitmap bitmap);

        void onCaptureFailed();

        void onCaptureFinished();
    }

    public interface SnapshotCallback {
        void onSnapshotTaken(String path);
    }

    public static synchronized void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
        surface = view;
        if (eglContextReadyCallback != null) {
            eglContextReadyCallback.run();
        }
    }

    public static EGLContext getEglContext() {
        return null;
    }

    public static void reset() {
    }

    public static VideoRenderer.Callbacks createRenderer(int x, int y, int width, int height,
            ScalingType scalingType, boolean mirror) {
        return new VideoRenderer.Callbacks() {
        };
    }

    public static synchronized int getSurfaceWidth() {
        return surface == null ? 0 : surface.getWidth();
    }

    public static synchronized int getSurfaceHeight() {
        return surface == null ? 0 : surface.getHeight();
    }

    public static void captureLastFrame(final Device device, final LastFrameCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = placeholderFrame();
                File file = new File(FileUploadUtil.getLastFrameDir(),
                        device.getDeviceId() + "_lastFrame.jpg");
                try {
                    write(frame, Bitmap.CompressFormat.JPEG, file);
                } catch (IOException e) {
                    callback.onCaptureFailed();
                    return;
                }
                device.setCaptureLastFrameTime(
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                callback.onFrameCaptured(frame);
                callback.onCaptureFinished();
            }
        }).start();
    }

    public static void takeSnapshot(final Device device, final SnapshotCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = placeholderFrame();
                String name = FileUploadUtil.getPhotoFileName();
                File photo = new File(FileUploadUtil.getPhotoDir(), name);
                try {
                    write(frame, Bitmap.CompressFormat.PNG, photo);
                    write(frame, Bitmap.CompressFormat.PNG,
                            new File(FileUploadUtil.getAlbumPicDir(), name));
                } catch (IOException e) {
                    return;
                }
                device.setDeviceAlbumIcon(name);
                callback.onSnapshotTaken(photo.getAbsolutePath());
            }
        }).start();
    }

    private static Bitmap placeholderFrame() {
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        return frame;
    }

    private static void write(Bitmap frame, Bitmap.CompressFormat format, File file)
            throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            frame.compress(format, 90, out);
        } finally {
            out.close();
        }
    }
}
