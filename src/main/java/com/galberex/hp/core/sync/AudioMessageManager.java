/*
 * Handles voice features. It records AMR files from the microphone into an intercom folder on
 * external storage, checks their length, downloads feed sounds over HTTP, and uploads voice clips
 * before announcing them to another user. All state is static: one MediaRecorder shared by every
 * recording call, one Timer for the short auto-stop probe, and one Handler that must be supplied
 * through setHandler before delayed finishing is used. A recording is started with startRecording
 * and ended by finishRecordingDelayed, which stops the recorder and rejects clips under two
 * seconds. The file path can then be passed to sendVoiceMessage.
 */
package com.galberex.hp.core.sync;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioMessageManager {
    private static String logTag = "MediaManager";

    public static String getSelfAudioFileName(String key) {
        return "selfdom_audio_" + key + ".amr";
    }

    public static String getTempAudioFileName(String key) {
        return "temp_selfdom_audio_" + key + ".amr";
    }

    public static String getAmrFileName(String key) {
        return key + ".amr";
    }

    public static String getFeedAudioDir(String feedId) {
        // Creates the folder and any parents on first use; the absolute path is returned whether
        // or not it already existed.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "HOISON_PET/AUDIO/FEED/" + feedId);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getIntercomAudioDir() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "HOISON_PET/AUDIO/INTERCOM");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static int getAudioDurationMs(String filename) {
        int duration = 0;
        File file = new File(filename);
        if (file.exists()) {
            // The integer division happens before the float conversion. A 1500-byte file gives
            // 1.0, and anything under 1024 bytes gives 0, which leaves the duration at 0.
            float len = file.length() / 1024L;
            Logger.logError(logTag, "文件大小:" + len);
            if (len < 1.0F) {
                Logger.logError(logTag, "录音时间过短! " + len + "kb");
            } else {
                // Only files of at least 1 KB are opened to read the real duration in
                // milliseconds.
                MediaPlayer mediaPlayer = MediaPlayer.create(O2obApplication.getInstance(), Uri.parse(filename));
                Logger.logError(logTag, "录音时间:" + mediaPlayer.getDuration() + "ms");
                duration = mediaPlayer.getDuration();
            }
        }
        return duration;
    }

    public static void downloadFeedAudio(final String feedId, final String audioName) {
        AsyncTask<String, Integer, String> downloadTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs on the AsyncTask worker thread. execute() passes no parameters, so params
                // is empty and only the captured feedId and audioName are used.
                return downloadInBackground(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onDownloaded(result);
            }

            protected String downloadInBackground(String... params) {
                try {
                    Logger.logError(logTag, "正在下载喂食声音");
                    String audioLink = ServerConfig.getInstance().getBaseUrl()
                            + "audio?method=downloadFeedAudio&audioFileName=" + audioName + ".amr" + O2obLoginManager.getInstance().buildAuthQuery();
                    Logger.logError(logTag, audioLink);
                    URL imageUrl = new URL(audioLink);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();

                    byte[] buffer = new byte[1024];
                    String amr = getFeedAudioDir(feedId) + "/" + getSelfAudioFileName(audioName);
                    OutputStream os = new FileOutputStream(amr);
                    int count = 0;

                    // Copies in 1 KB chunks until read() reports the end of the stream with -1.
                    while ((count = is.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                    os.close();
                    is.close();
                    Logger.logError(logTag, "结束下载喂食声音");
                } catch (Exception e) {
                    Logger.logThrowable(logTag, e);
                }

                return null;
            }

            protected void onDownloaded(String result) {
                super.onPostExecute(result);
            }
        };
        downloadTask.execute();
    }

    public static MediaRecorder recorder;

    public static String startRecording(Activity activity, String type) {
        String recordPath = getIntercomAudioDir();
        String fileName = getAmrFileName(type);
        File file = new File(recordPath, fileName);

        String recordFilePath = file.getAbsolutePath();
        try {
            // Any recorder left running is stopped and released first, since only one is held in
            // the static field.
            if (recorder != null) {
                stopRecorder();
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(file.getAbsolutePath());
            file.createNewFile();
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Logger.logThrowable(logTag, e);
            // A prepare or start failure is taken to mean a missing microphone permission and is
            // shown in a dialog; the path is still returned.
            showMicPermissionDialog(activity);
        }

        // For type "x" this is x.amr inside the INTERCOM folder on external storage.
        return recordFilePath;
    }

    /**
     * Probes whether the microphone can record. It starts recording into temp.amr and schedules a
     * timer that reports true after 300 ms, or it reports false at once if the recorder cannot
     * start.
     */
    public static void startTempRecording(TimeoutCallback timeoutCallback) {
        String audioPath = AudioMessageManager.getIntercomAudioDir();
        File file = new File(audioPath, getAmrFileName("temp"));

        stopRecorder();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(file.getAbsolutePath());
            file.createNewFile();
            recorder.prepare();
            recorder.start();

            scheduleAutoStop(timeoutCallback);
        } catch (Exception e) {
            Logger.logThrowable(logTag, e);

            cancelAutoStop();

            timeoutCallback.onStatus(false);
            return;
        } finally {
            // Runs on every path, so the recorder is stopped and released before this method
            // returns, while the timer still delivers its true result afterwards.
            stopRecorder();
        }
    }

    private static Timer stopTimer;

    private static void scheduleAutoStop(final TimeoutCallback timeoutCallback) {
        // Each call replaces stopTimer, and the task cancels its own timer after reporting.
        stopTimer = new Timer();
        stopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeoutCallback.onStatus(true);
                cancelAutoStop();
            }
        }, 300L);
    }

    private static void cancelAutoStop() {
        if (stopTimer != null) {
            // purge drops cancelled tasks and cancel ends the timer thread. stopTimer is then
            // cleared, so a later call does nothing.
            stopTimer.purge();
            stopTimer.cancel();
            stopTimer = null;
        }
    }

    private static void showMicPermissionDialog(Activity activity) {
        Map<String, String> messageMap = new HashMap<>();
        messageMap.put("title", activity.getString(R.string.message_dialog_access_permission));
        messageMap.put("content", activity.getString(R.string.message_dialog_mic_permission_denied));
        // The dialog result is ignored; the dialog only informs the user.
        TimeoutCallback callback = new TimeoutCallback() {
            @Override
            public void onStatus(boolean timeout) {
            }
        };

        DialogHelper.showConfirmDialog(activity, messageMap, false, callback);
    }

    public static void finishRecordingDelayed(final String audioFileName, final TimeoutCallback timeoutCallback) {
        // With no callback, the recording is finished at once. Otherwise finishing waits 1500 ms
        // on the handler set through setHandler, which must already be set.
        if (timeoutCallback == null) {
            finishRecording(null, audioFileName);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishRecording(timeoutCallback, audioFileName);
                }
            }, 1500L);
        }
    }

    private static void stopRecorder() {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (Exception e) {
            Logger.logThrowable(logTag, e);
        }

    }

    private static void finishRecording(final TimeoutCallback timeoutCallback, final String audioFileName) {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            // Clips shorter than 2000 ms show the too-short toast, including sub-1 KB files that
            // measure 0. The callback then gets false, and longer clips give it true.
            if (AudioMessageManager.getAudioDurationMs(audioFileName) < 2000 && timeoutCallback != null) {
                ToastUtils.showToast(O2obApplication.getInstance().getResources().getString(R.string.recordToShort));
                timeoutCallback.onStatus(false);

            } else if (AudioMessageManager.getAudioDurationMs(audioFileName) < 2000 && timeoutCallback == null) {
                ToastUtils.showToast(O2obApplication.getInstance().getResources().getString(R.string.recordToShort));
            } else if (timeoutCallback != null) {
                timeoutCallback.onStatus(true);
            }
        } catch (Exception e) {
            Logger.logThrowable(logTag, e);
        }
    }

    public static void sendVoiceMessage(final String filePath, final String toUser) {
        uploadVoiceAudio(filePath, toUser);
    }

    private static void uploadVoiceAudio(final String filePath, final String toUser) {
        File audio = new File(filePath);
        String audioLink = ServerConfig.getInstance().getBaseUrl()
                + "audio?method=uploadVoiceAudio&audioFileName=" + audio.getName() + O2obLoginManager.getInstance().buildAuthQuery();
        FileUploadUtil.uploadFileWithCallback(null, audioLink, audio, false, null, new FileUploadUtil.UploadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(String jsonData) {
                JSONObject jobj;
                try {
                    jobj = new JSONObject(jsonData);
                    // optInt returns 0 when statusCode is missing, so a response without it is
                    // also treated as success.
                    if (jobj.optInt("statusCode") == 0) {
                        Logger.logError("intercom", "send-jobj:" + jobj);
                        // Forwards the upload response JSON to the recipient as command 27 through
                        // OpenFireManager.
                        OpenFireManager.sendMessage(toUser, DeviceCommandDispatcher.buildCommand((byte) 27, jobj));
                    }
                } catch (JSONException e) {
                    Logger.logThrowable(logTag, e);
                }
            }
        });
    }

    public static void setHandler(Handler handler) {
        AudioMessageManager.handler = handler;
    }

    private static Handler handler;

    public static void playCameraClick() {
        AudioManager mgr = (AudioManager) O2obApplication.getInstance().getSystemService(Activity.AUDIO_SERVICE);
        int ringVolume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        // Plays the system camera click only when the notification stream is not muted.
        // MediaPlayer.create returns null if the sound cannot be opened, which the check below
        // handles.
        if (ringVolume != 0) {
            MediaPlayer clickPlayer = MediaPlayer.create(O2obApplication.getInstance(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            if (clickPlayer != null) {
                clickPlayer.start();
            }
        }
    }
}
