package com.zbar.lib.camera;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.SurfaceHolder;

/**
 * Stand-in for the zbar library's CameraManager: not the real library, and no camera is opened.
 * Its "preview" shows whatever code text the host put in front of it with setCodeInView (null:
 * nothing in view); each requested preview frame is delivered, a moment later, to the given
 * handler as a message whose obj is that text.
 */
public class CameraManager {
    private static final int FRAME_INTERVAL_MS = 200;
    private static final Point CAMERA_RESOLUTION = new Point(1280, 720);

    private static CameraManager cameraManager;
    private static String codeInView;

    private boolean previewing;

    private CameraManager() {
    }

    public static synchronized void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static synchronized CameraManager get() {
        return cameraManager;
    }

    public static synchronized void setCodeInView(String text) {
        codeInView = text;
    }

    private static synchronized String getCodeInView() {
        return codeInView;
    }

    /**
     * The holder is ignored and nothing opens, so this never throws the IOException the real
     * openDriver can.
     */
    public synchronized void openDriver(SurfaceHolder holder) {
        previewing = true;
    }

    public synchronized void closeDriver() {
        previewing = false;
    }

    /**
     * The resolution is fixed here; the real one reports the opened camera's preview size.
     */
    public Point getCameraResolution() {
        return new Point(CAMERA_RESOLUTION);
    }

    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (previewing) {
            handler.sendMessageDelayed(handler.obtainMessage(message, getCodeInView()),
                    FRAME_INTERVAL_MS);
        }
    }
}
