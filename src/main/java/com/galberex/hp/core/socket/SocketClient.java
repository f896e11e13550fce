/*
 * Keeps one TCP client over Apache MINA that connects on a background thread, sends strings as raw
 * bytes and turns received buffers into callbacks. connect() builds a new connector each time and
 * retries, up to ten attempts, when the connect future holds no session. disconnect() forces the
 * retry count to ten so that later failures stop retrying. Incoming data is either a plain text
 * message, or a header containing "picture" with a totalLength. After such a header, raw image
 * bytes are gathered across buffers into pictureBuffer and written to a cache file before the
 * trailing text is reported.
 */
package com.galberex.hp.core.socket;

import com.galberex.hp.core.constant.MessageKeys;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.util.Logger;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONObject;

public class SocketClient {

    /**
     * Counts connect attempts. connect() increments it, and once it reaches ten a failed
     * connection reports SETUP_CLIENT_FAIL instead of retrying.
     */
    private int retryCount = 0;

    /**
     * Non-null only while image bytes are being collected; it decides whether an incoming buffer
     * is decoded as text.
     */
    private ByteBuffer pictureBuffer = null;
    private int receivedLength = 0;
    private int totalLength = 0;

    private SocketCallback mSocketCallback;

    private String host;
    private int port;

    private IoSession session;
    private NioSocketConnector connector;

    private static SocketClient instance;

    private ConnectFuture connectFuture;

    private SocketClient(final String host, final int port, final SocketCallback socketCallback) {
        retryCount = 0;
        this.host = host;
        this.port = port;
        this.mSocketCallback = socketCallback;
    }

    public void connect() {
        retryCount++;

        new Thread(new Runnable() {
            @Override
            public void run() {

                //创建一个非阻塞的客户端连接器
                connector = new NioSocketConnector();
                connector.setConnectTimeoutMillis(60000);
                connector.setConnectTimeoutCheckInterval(10000);
                connector.getSessionConfig().setReuseAddress(true);
                LoggingFilter loggingFilter = new LoggingFilter();
                connector.getFilterChain().addLast("logger", loggingFilter);
                connector.getSessionConfig().setReadBufferSize(2048);
                connector.setHandler(new SocketIoHandler());

                //连接
                connectFuture = connector.connect(new InetSocketAddress(host, port));
                connectFuture.addListener(new IoFutureListener<IoFuture>() {
                    @Override
                    public void operationComplete(IoFuture future) {
                        Logger.logError("O2obSocketClient", "连接成功");
                        try {
                            // MINA's getSession() throws when the connect attempt failed, so the
                            // catch below is the failure path.
                            session = future.getSession();
                        } catch (Exception e) {
                            Logger.logThrowable("O2obSocketClient", e);
                            if (retryCount < 10) {
                                try {
                                    // Waits 100 ms, then builds a fresh connector through
                                    // connect(), which also increments retryCount.
                                    Thread.sleep(100);
                                } catch (InterruptedException ex) {
                                    Logger.logThrowable("O2obSocketClient", ex);
                                }
                                connect();
                            } else {
                                mSocketCallback.onFailure(MessageKeys.SETUP_CLIENT_FAIL);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    public static synchronized SocketClient createClient(String host, int port, SocketCallback socketCallback) {
        Logger.logDebug("O2obSocketClient", "newInstance");
        Logger.logDebug("O2obSocketClient", "newInstance, mSocketClient == null, new it");
        Logger.logDebug("O2obSocketClient", "newInstance, host == " + host);
        // Each call replaces the static instance with a new, unconnected client; the previous one
        // is not disconnected here.
        instance = new SocketClient(host, port, socketCallback);
        return instance;
    }

    //发送信息
    public void send(Object msg) {
        // session is assigned only in the connect future's listener, so this needs a finished
        // connection; msg.toString() is what gets sent.
        Logger.logError("O2obSocketClient", "client发送信息" + msg.toString());
        session.write(toIoBuffer(msg.toString()));
    }

    //转成IoBuffer缓存对象
    public static IoBuffer toIoBuffer(String data) {
        // getBytes() uses the platform default charset, which is UTF-8 on Android and matches the
        // UTF-8 decoding on receipt.
        byte[] array = data.getBytes();
        IoBuffer buffer = IoBuffer.allocate(array.length);
        buffer.put(array, 0, array.length);
        // flip() sets the limit to the bytes written and moves the position back to 0, so the
        // write sends the whole array.
        buffer.flip();
        return buffer;
    }

    public void disconnect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread. Setting retryCount to 10 makes any in-flight
                // failed connect report failure rather than reconnect.
                instance = null;
                retryCount = 10;
                if (connector != null) {
                    connector.dispose();
                }

                if (session != null) {
                    if (!session.isClosing()) {
                        // close(true) closes immediately without flushing queued writes; session
                        // is cleared only on this branch.
                        session.close(true);
                        session = null;
                    }
                }
                Logger.logError("O2obSocketClient", "connector 资源已释放");
            }
        }).start();
    }


    private class SocketIoHandler extends IoHandlerAdapter {
        public void sessionCreated(IoSession session) {
            Logger.logError("O2obSocketClient", "client与:" + session.getRemoteAddress().toString() + "建立连接");
        }

        public void sessionOpened(IoSession session) {
            mSocketCallback.onMessage(MessageKeys.SETUP_CLIENT_SUCCESS);
        }

        public void sessionClosed(IoSession session) {
            Logger.logError("O2obSocketClient", "client与:" + session.getRemoteAddress().toString() + "断开连接");
        }

        public void sessionIdle(IoSession session, IdleStatus status) {
            Logger.logError("O2obSocketClient", "IDLE " + session.getIdleCount(status));
        }

        public void messageReceived(IoSession session, Object message) {
            // Locks on the interned string literal, so calls into this handler run one at a time
            // while they update the shared reassembly fields.
            synchronized ("O2obSocketClient") {
                try {
                    if (message instanceof IoBuffer) {
                        String msg = "";
                        IoBuffer buffer = (IoBuffer) message;
                        byte[] data = new byte[buffer.limit()];
                        buffer.get(data);

                        // Bytes that belong to an image in progress are never decoded, so msg
                        // stays empty and control falls to the image branch.
                        if (pictureBuffer == null) {
                            msg = new String(data, "utf-8");
                        }

                        if (msg.contains("picture") && pictureBuffer == null) {
                            JSONObject jobj = new JSONObject(msg);
                            // A header without totalLength gives 0. That allocates an empty
                            // buffer, so the next buffer is taken whole as the trailing text.
                            totalLength = jobj.optInt("totalLength", 0);
                            pictureBuffer = ByteBuffer.allocate(totalLength);
                            Logger.logError("O2obSocketClient", "字节数组长度:" + pictureBuffer.limit());

                        } else if (pictureBuffer != null) {

                            if (receivedLength != totalLength) {
                                // Takes only what the image still needs. With totalLength 5000 and
                                // 4096 already received, a 1000-byte buffer adds 904 bytes and
                                // leaves 96 bytes in data.
                                int count = Math.min(data.length, totalLength - receivedLength);
                                receivedLength += count;
                                Logger.logError("O2obSocketClient", "总长度：" + totalLength + "收到服务机的信息length：" + receivedLength);
                                pictureBuffer.put(data, 0, count);
                                data = Arrays.copyOfRange(data, count, data.length);

                            }
                            // The bytes left after the image are the text to report. If the image
                            // ended exactly at a buffer boundary, data is empty, and completion
                            // waits for the next buffer, which is then decoded whole.
                            if (receivedLength == totalLength && data.length > 0) {
                                msg = new String(data, "utf-8");
                                Logger.logError("O2obSocketClient", "收到服务机的信息：" + msg);
                                String dir = FileUploadUtil.getPictureCacheDir();
                                String saveName = dir + "/photo.jpg";
                                FileOutputStream fos = new FileOutputStream(saveName);
                                // array() is the whole backing array of totalLength bytes, all of
                                // it filled once receivedLength reaches totalLength.
                                fos.write(pictureBuffer.array());
                                fos.flush();
                                fos.close();

                                // totalLength is left as is; a null pictureBuffer is what returns
                                // the handler to text mode.
                                pictureBuffer = null;
                                receivedLength = 0;
                                mSocketCallback.onPhotoReceived(msg, saveName);
                            }
                        } else {

                            mSocketCallback.onMessage(msg);
                            Logger.logError("O2obSocketClient", "收到服务机的信息：" + msg);
                        }

                    } else {
                        Logger.logError("O2obSocketClient", "收到服务机的信息：" + message.toString());
                    }
                } catch (Exception e) {
                    Logger.logThrowable("O2obSocketClient", e);
                    // Any parse or file error drops a partial image, so the next buffer is read as
                    // text again.
                    pictureBuffer = null;
                    receivedLength = 0;
                }

            }

        }

        public void exceptionCaught(IoSession session, Throwable t) {

            Logger.logThrowable("Exception", t);
            Logger.logError("O2obSocketClient", "session已关闭");

            //当有异常发生时关闭session并且释放掉所有的资源
            session.close(false);
            // Disposing the service also releases the connector, so this client needs a new
            // connect() call to talk again.
            session.getService().dispose();
            mSocketCallback.onFailure(MessageKeys.SETUP_CLIENT_FAIL);
        }
    }

    /**
     * These callbacks are invoked from MINA's threads or the connect thread.
     */
    public interface SocketCallback {
        void onMessage(String msg);

        void onPhotoReceived(String... msg);

        void onFailure(String error);
    }


}
