package com.org.appspot.apprtc;

import com.galberex.hp.core.AppConfig;
import com.org.appspot.apprtc.util.LooperExecutor;

import java.util.ArrayList;

import yx.wbr.IceCandidate;
import yx.wbr.SessionDescription;

/**
 * Stand-in for AppRTC's WebSocketRTCClient: not the real library, and it reaches no room server.
 * On its executor it joins the room at once as the initiator, answers the offer it is sent with a
 * placeholder answer, and on disconnect marks the client released in AppConfig.
 */
public class WebSocketRTCClient implements AppRTCClient {
    private final SignalingEvents events;
    private final LooperExecutor executor;
    private boolean connected;

    public WebSocketRTCClient(SignalingEvents events, LooperExecutor executor) {
        this.events = events;
        this.executor = executor;
        executor.requestStart();
    }

    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {
        // Joins at once as initiator with no offer or candidates, where AppRTC first registers
        // with the room server.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connected = true;
                events.onConnectedToRoom(
                        new SignalingParameters(true, null, new ArrayList<IceCandidate>()));
            }
        });
    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    events.onRemoteDescription(new SessionDescription(
                            SessionDescription.Type.ANSWER, "v=0\r\n"));
                }
            }
        });
    }

    /**
     * Empty here, unlike AppRTC, which sends the answer to the room.
     */
    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
    }

    @Override
    public void disconnectFromRoom() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connected = false;
                AppConfig.getInstance().setRtcClient(null);
            }
        });
        executor.requestStop();
    }
}
