/*
 * Uploads a file as a single multipart POST on an AsyncTask and hands the server's reply to a
 * callback. It also builds the app's folder and file paths on external storage. All three upload
 * entry points use uploadMultipart, which runs on the background thread and returns the last
 * response line, or an empty string on failure. They differ only in the dialog and callback used
 * on the main thread. The path helpers create missing directories as a side effect.
 * createBackupFile and getApkFilePath both overwrite the static apkDir and apkFile fields, so
 * those fields describe whichever of them ran last.
 */
package com.galberex.hp.core.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.dialog.HttpRequestDialog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUploadUtil {
    private static final String TAG = FileUploadUtil.class.getName();

    /**
     * Set only by createBackupFile: true once storage is mounted, and false again if the backup
     * file can't be created.
     */
    public static boolean storageAvailable = false;
    // APK下载目录
    public static File apkDir = null;
    // APK文件
    public static File apkFile = null;

    /**
     * 功能描述：重命名文件
     *
     * @param oldFilePath 旧文件路径
     * @param newFilePath 新文件路径
     */
    public static void renameFile(String oldFilePath, String newFilePath) {
        File file = new File(oldFilePath);
        if (file.exists() && !file.isDirectory()) {
            // renameTo returns false instead of throwing, so a failed rename is only logged and
            // the caller cannot tell.
            if (file.renameTo(new File(newFilePath))) {
                Logger.logError(TAG, "File has been renamed.");
                file.delete();
            } else {
                Logger.logError(TAG, "Error renmaing file");
            }
        } else {
            Logger.logError(TAG, "File does not exist: " + oldFilePath);
        }
    }

    /**
     * 功能描述：文件是否存在
     *
     * @param filePath 文件路径
     * @return true:文件存在，false：文件不存在
     */
    public static boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }


    /**
     * 功能描述：删除文件
     *
     * @param filePath 文件路径
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        // A missing file is ignored, and a failed delete is not reported.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Optionally shows a progress dialog that can't be cancelled, uploads on the background
     * thread, then dismisses the dialog and passes the reply to callback.onMessage on the main
     * thread.
     */
    public static void uploadFileWithDialog(final Activity activity,
                                            final String url,
                                            final File file,
                                            final boolean showDialog,
                                            final String message,
                                            final TimeoutCallback callback) {
        Logger.logError(TAG, "上传:" + url);
        new AsyncTask<String, Void, String>() {
            HttpRequestDialog dialog = null;

            @Override
            protected String doInBackground(String... params) {
                // The execute parameters are ignored; url and file come from the enclosing call.
                return uploadMultipart(url, file);
            }

            @Override
            protected void onPostExecute(String result) {
                finishUpload(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The dialog is built only when showDialog is true, and finishUpload checks the
                // same flag before dismissing, so the null dialog is never touched.
                if (showDialog) {
                    dialog = new HttpRequestDialog(activity).setMessage(message);
                    dialog.setCancelable(false);
                    dialog.showFullWidth();
                }
            }

            protected void finishUpload(String result) {
                super.onPostExecute(result);

                if (showDialog) {
                    dialog.dismiss();
                }

                Logger.logError(TAG, result);
                // result is "" after any failure, so the callback has to treat empty text as a
                // failed upload.
                callback.onMessage(result);
            }
        }.execute();
    }

    /**
     * Does the same upload with no dialog and no Activity, reporting through onMessage.
     */
    public static void uploadFile(final String url, final File file,
                                  final TimeoutCallback callback) {
        Logger.logError(TAG, "上传:" + url);
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return uploadMultipart(url, file);
            }

            @Override
            protected void onPostExecute(String result) {
                finishUpload(result);
            }

            protected void finishUpload(String result) {
                super.onPostExecute(result);
                Logger.logError(TAG, result);
                callback.onMessage(result);
            }
        }.execute();
    }

    /**
     * Calls onStart on the main thread before the upload begins and onFinish with the reply text
     * after it ends.
     */
    public static void uploadFileWithCallback(Activity activity, final String url,
                                              final File file, boolean showDialog,
                                              final String message, final UploadCallback callback) {
        Logger.logError(TAG, "上传:" + url);
        new AsyncTask<String, Void, String>() {
            HttpRequestDialog dialog = null;

            @Override
            protected String doInBackground(String... params) {
                return uploadMultipart(url, file);
            }

            @Override
            protected void onPostExecute(String result) {
                finishUpload(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                callback.onStart();
            }

            protected void finishUpload(String result) {
                super.onPostExecute(result);
                callback.onFinish(result);
            }
        }.execute();
    }

    /**
     * 发送MultipartEntity数据
     */
    private static String uploadMultipart(String targetUrl, File file) {
        // Writes the whole multipart body by hand over HttpURLConnection: a part header, the raw
        // file bytes, then the closing delimiter.
        HttpURLConnection conn = null;
        String result = "";
        try {
            URL uploadUrl = new URL(targetUrl);
            conn = (HttpURLConnection) uploadUrl.openConnection();
            conn.setRequestMethod("POST"); // 设定请求方式为POST
            conn.setDoInput(true); // 设定允许输入
            conn.setDoOutput(true); // 设定允许输出
            conn.setUseCaches(false); // POST请求不缓存
            // 设定http header
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            // The boundary is dashes plus the current milliseconds, so it changes with each
            // request. The server can split the part only if this text does not occur inside the
            // file bytes.
            final String BOUNDARY = "----------" + System.currentTimeMillis(); // 设定文件传输的分割线
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            StringBuilder content = new StringBuilder();
            String localFileName = "file"; // 文件表单名
            String fileName = file.getName();
            // The part header is --boundary and a CRLF, then Content-Disposition with the form
            // field "file" and the file's own name, a fixed octet-stream type, and a blank line
            // before the raw bytes.
            content.append("--").append(BOUNDARY).append("\r\n");
            content.append("Content-Disposition: form-data;name=\"");
            content.append(localFileName + "\";filename=\"");
            content.append(fileName + "\"\r\n");
            content.append("Content-Type:" + "application/octet-stream"); // 应该根据文件类型进行动态选择
            content.append("\r\n\r\n");
            // 发送文本形式请求数据
            byte[] str = content.toString().getBytes("utf-8");
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.write(str);

            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            int bytes = 0;
            byte[] bufferOut = new byte[1024];
            // Streams the file in 1024-byte chunks, so the file is never held in memory all at
            // once.
            while ((bytes = dis.read(bufferOut)) != -1) {
                dos.write(bufferOut, 0, bytes);
            }
            dis.close();

            // 结束输出
            byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("utf-8");
            // The closing delimiter is CRLF, --boundary--, CRLF, which ends the single part and
            // the body.
            dos.write(endData);   //发送数据
            dos.flush();
            // 获得响应状态
            int resultCode = conn.getResponseCode();
            Logger.logError(TAG, "response code :" + resultCode);
            // getInputStream throws for error status codes. The upload then falls into the catch
            // and returns "".
            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // Each line overwrites the one before, so only the last line of the body is returned.
            // A two-line reply, for example, yields just its second line.
            while ((line = br.readLine()) != null) {
                result = line;
            }
            Logger.logError(TAG, "response content :" + result);
            dos.close();
            conn.disconnect();
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so every failure shows up to callers as the
            // empty result.
            Logger.logThrowable(TAG, e);
        }

        return result;
    }

    /**
     * Returns the absolute path of HOISON_PET/apk/<deviceId>.bak under external storage, creating
     * the folder and an empty file if needed. Returns null when storage isn't mounted.
     */
    public static String createBackupFile(String deviceId) {
        String deviceIconFileName = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storageAvailable = true;
            apkDir = new File(Environment.getExternalStorageDirectory() + "/HOISON_PET/apk/");
            apkFile = new File(apkDir + "/" + deviceId + ".bak");
            if (!apkDir.exists()) {
                apkDir.mkdirs();
            }
            if (!apkFile.exists()) {
                try {
                    apkFile.createNewFile();
                } catch (IOException e1) {
                    // When the file can't be created, the flag turns false but the path is still
                    // returned below.
                    storageAvailable = false;
                    Logger.logThrowable(TAG, e1);
                }
            }
            deviceIconFileName = apkFile.getAbsolutePath();
        } else {
            storageAvailable = false;
        }
        return deviceIconFileName;
    }

    /**
     * Only works out the path of hoison_<versionName>.apk in the apk folder. Nothing is created,
     * and null comes back when storage isn't mounted.
     */
    public static String getApkFilePath(String versionName) {
        String deviceIconFileName = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            apkDir = new File(Environment.getExternalStorageDirectory() + "/HOISON_PET/apk/");
            apkFile = new File(apkDir + "/hoison_" + versionName + ".apk");
            deviceIconFileName = apkFile.getAbsolutePath();
        }
        return deviceIconFileName;
    }

    public static void installApk(String filePath) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an Activity.
        O2obApplication.getInstance().startActivity(install);
    }

    public static boolean isApkDownloaded(String remoteVersionName) {
        String state = Environment.getExternalStorageState();
        // The mount check comes first and && short-circuits, so a null path from getApkFilePath
        // never reaches the File constructor.
        return Environment.MEDIA_MOUNTED.equals(state) && new File(getApkFilePath(remoteVersionName)).exists();
    }

    public static String getDeviceIconFileName(String deviceId) {
        return "deviceIcon_" + deviceId + ".png";
    }

    public static String getTempDeviceIconFileName(String deviceId) {
        return "temp_deviceIcon_" + deviceId + ".png";
    }

    public static String getPhotoFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The timestamp goes down to the second, so two calls in the same second give the same
        // name.
        return "hoison_photo_" + dateFormat.format(new Date()) + ".png";
    }

    public static String getAppDirectory() {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "HOISON_PET");
        // mkdir creates only the last level, which works because the parent is the storage root.
        if (!f.exists())
            f.mkdir();
        return f.getAbsolutePath();
    }

    public static String getPictureCacheDir() {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "HOISON_PET/cache/picture");
        if (!f.exists()) {
            // mkdirs creates every missing level of the nested cache path.
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    public static String getAdvertCacheDir() {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "HOISON_PET/cache/aderts");
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    public static String getAlbumPicDir() {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "HOISON_PET/cache/albumpic/");
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    public static String getLastFrameDir() {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "HOISON_PET/cache/lastframe/");
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    public static String getPhotoDir() {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "HOISON_PET/hoison_photo/");
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    public static String getPictureCacheUri() {
        return "file://" + getPictureCacheDir();
    }

    public static String getAlbumPicUri() {
        return "file://" + getAlbumPicDir();
    }

    public static String getLastFrameUri() {
        return "file://" + getLastFrameDir();
    }

    public static String getCropDir() {
        // getAppDirectory creates HOISON_PET first, so the single-level mkdir for CROP always has
        // a parent.
        File f = new File(getAppDirectory(), "CROP");
        if (!f.exists())
            f.mkdir();
        return f.getAbsolutePath();
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Used only by uploadFileWithCallback. onStart runs before the request, and onFinish receives
     * the reply text, which is empty on failure.
     */
    public interface UploadCallback {
        void onStart();

        void onFinish(String message);
    }
}
