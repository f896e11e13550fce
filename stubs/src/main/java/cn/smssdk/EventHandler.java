package cn.smssdk;

/**
 * Stand-in for SMSSDK's EventHandler (Mob): not the real SDK. Receives the outcome of an SMSSDK
 * request.
 */
public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
