package com.zbar.lib.decode;

import android.os.Handler;
import android.os.Message;

import com.galberex.hp.fragment.QRCodeCaptureFragment;
import com.zbar.lib.camera.CameraManager;

/**
 * Stand-in for the zbar library's CaptureActivityHandler: not the real library, with no decoder.
 * It asks the camera for preview frames; a frame with code text in view is handed to the
 * fragment's handleDecode, a frame with nothing in view is followed by another request. Any
 * other message (the fragment's restart_preview) starts scanning again.
 */
public class CaptureActivityHandler extends Handler {
    private static final int DECODE = 1;

    private final QRCodeCaptureFragment fragment;
    private boolean scanning;

    public CaptureActivityHandler(QRCodeCaptureFragment fragment) {
        this.fragment = fragment;
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == DECODE) {
            if (!scanning) {
                return;
            }
            if (message.obj != null) {
                scanning = false;
                fragment.handleDecode((String) message.obj);
            } else {
                CameraManager.get().requestPreviewFrame(this, DECODE);
            }
        } else {
            restartPreviewAndDecode();
        }
    }

    private void restartPreviewAndDecode() {
        if (!scanning) {
            scanning = true;
            CameraManager.get().requestPreviewFrame(this, DECODE);
        }
    }

    /**
     * This only stops scanning; the real handler also stops the camera preview and ends its decode
     * thread.
     */
    public void quitSynchronously() {
        scanning = false;
        removeMessages(DECODE);
    }
}
