package com.org.appspot.apprtc;

import android.content.Context;

import com.galberex.hp.core.AppConfig;
import com.org.appspot.apprtc.util.LooperExecutor;

import javax.microedition.khronos.egl.EGLContext;

import yx.wbr.IceCandidate;
import yx.wbr.SessionDescription;
import yx.wbr.StatsReport;
import yx.wbr.VideoRenderer;

/**
 * Stand-in for AppRTC's PeerConnectionClient: not the real library, with no media and no network.
 * On its own executor it creates a placeholder offer or answer, and reports ICE connected once
 * both the local and the remote descriptions are set; close reports the connection closed and
 * marks the peer client released in AppConfig.
 */
public class PeerConnectionClient {
    private final LooperExecutor executor;
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    private SessionDescription localSdp;
    private SessionDescription remoteSdp;
    private boolean iceConnected;
    private boolean audioEnabled = true;

    public PeerConnectionClient() {
        executor = new LooperExecutor();
        executor.requestStart();
    }

    /**
     * Only stores the parameters and listener, where AppRTC's version creates the WebRTC peer
     * connection factory.
     */
    public void createPeerConnectionFactory(Context context, EGLContext renderEGLContext,
            PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
    }

    public void createPeerConnection(VideoRenderer.Callbacks localRender,
            VideoRenderer.Callbacks remoteRender, AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                localSdp = null;
                remoteSdp = null;
                iceConnected = false;
            }
        });
    }

    public void createOffer() {
        createLocalDescription(SessionDescription.Type.OFFER);
    }

    public void createAnswer() {
        createLocalDescription(SessionDescription.Type.ANSWER);
    }

    private void createLocalDescription(final SessionDescription.Type type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                localSdp = new SessionDescription(type, "v=0\r\n");
                events.onLocalDescription(localSdp);
                reportIceConnectedWhenReady();
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                remoteSdp = sdp;
                reportIceConnectedWhenReady();
            }
        });
    }

    /**
     * Fires once both descriptions are set, whereas AppRTC reports onIceConnected from WebRTC's
     * ICE connection state.
     */
    private void reportIceConnectedWhenReady() {
        if (localSdp != null && remoteSdp != null && !iceConnected) {
            iceConnected = true;
            events.onIceConnected();
        }
    }

    /**
     * Candidates are dropped here; AppRTC's client adds them to the peer connection, or queues
     * them until the remote description is set.
     */
    public void addRemoteIceCandidate(IceCandidate candidate) {
    }

    /**
     * No stats are gathered, so onPeerConnectionStatsReady never fires; AppRTC's version polls
     * stats on a timer while they are enabled.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
    }

    /**
     * Does nothing here, while AppRTC stops the camera capture.
     */
    public void stopVideoSource() {
    }

    public synchronized void setAudioEnable(boolean enable) {
        audioEnabled = enable;
    }

    public synchronized boolean getAudioStatus() {
        return audioEnabled;
    }

    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                iceConnected = false;
                if (events != null) {
                    events.onPeerConnectionClosed();
                }
                AppConfig.getInstance().setPeerClient(null);
            }
        });
        executor.requestStop();
    }

    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean cpuOveruseDetection;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback,
                int videoWidth, int videoHeight, int videoFps, int videoStartBitrate,
                String videoCodec, boolean videoCodecHwAcceleration, int audioStartBitrate,
                String audioCodec, boolean cpuOveruseDetection) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.cpuOveruseDetection = cpuOveruseDetection;
        }
    }

    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }
}
